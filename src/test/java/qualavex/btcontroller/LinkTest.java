/*
 * Exercises the link from BluetoothChat's side against Robolectric's Bluetooth shadows. SetUp
 * turns the adapter on and names a peer at TestLink's ADDRESS. PickPeer hands the activity the
 * same result the device list would give, and Connect waits until the connect image switches to
 * the disconnect picture, which these tests treat as the sign that the link is up. Service and
 * Listener reach private fields by reflection to read the service state and to simulate incoming
 * connections, so renaming those fields breaks these tests. The last two tests run
 * DeviceListActivity on its own.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.ADDRESS;
import static qualavex.btcontroller.TestLink.Await;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Main;
import static qualavex.btcontroller.TestLink.Receive;
import static qualavex.btcontroller.TestLink.Socket;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The link jobs: connect, accept, visible, roles, failures, and the device list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LinkTest
{
  private BluetoothAdapter adapter;
  private BluetoothDevice peer;

  @Before
  public void SetUp()
  {
    TestStorage.Pin();
    adapter = BluetoothAdapter.getDefaultAdapter();
    // The adapter is enabled before any activity starts, so BluetoothChat finds Bluetooth on.
    shadowOf(adapter).setEnabled(true);
    peer = adapter.getRemoteDevice(ADDRESS);
    // This name is what the connected toast must show.
    shadowOf(peer).setName("Peer");
  }

  private static BluetoothChatService Service(BluetoothChat activity)
  {
    // Reads the field by its name through reflection; the cast to BluetoothChatService is
    // unchecked.
    return ReflectionHelpers.getField(activity, "mChatService");
  }

  /** The socket the service listens on. */
  private static BluetoothServerSocket Listener(BluetoothChat activity)
  {
    // Goes through the accept thread's private server socket, so the service must already be
    // listening.
    return ReflectionHelpers.getField(ReflectionHelpers.getField(Service(activity), "mAcceptThread"), "mmServerSocket");
  }

  private static int ConnectImage(BluetoothChat activity)
  {
    ImageView iv = activity.findViewById(R.id.imageButtonConnect);
    // Returns the resource id the drawable was inflated from: states_btn_disconnect while linked,
    // states_btn_connect otherwise.
    return shadowOf(iv.getDrawable()).getCreatedFromResId();
  }

  /** The device list's answer for the bonded peer, as the app receives it. */
  private BluetoothChat PickPeer()
  {
    BluetoothChat activity = Main();
    // While unlinked, the click starts the device list. Its intent is then answered directly,
    // without running the list.
    activity.findViewById(R.id.imageButtonConnect).performClick();
    Intent data = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    return activity;
  }

  private BluetoothChat Connect()
  {
    BluetoothChat activity = PickPeer();
    Await(() -> ConnectImage(activity) == R.drawable.states_btn_disconnect);
    return activity;
  }

  private static AlertDialog RoleDialog()
  {
    // Only the most recent dialog is returned, which after a connect is the role choice.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void ConnectThroughDeviceListThenDisconnect() throws Exception
  {
    // The peer must be bonded so it appears as row 0 of the paired list.
    shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    BluetoothChat activity = Main();
    activity.findViewById(R.id.imageButtonConnect).performClick();
    Intent listIntent = shadowOf(activity).getNextStartedActivity();
    assertEquals(DeviceListActivity.class.getName(), listIntent.getComponent().getClassName());

    DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
    shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
    // Copies the list's own result code and intent back, so the address comes from the tapped row
    // rather than from the test.
    shadowOf(activity).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    Await(() -> ConnectImage(activity) == R.drawable.states_btn_disconnect);

    // The name arrives before the connected state, so no toast lacks it
    assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
    // Checks the order of events: a toast sent before the name was known would lack the peer's
    // name.
    assertFalse(ShadowToast.showedToast("Connected to null"));
    assertTrue(RoleDialog().isShowing());
    assertEquals(R.drawable.states_btn_disconnect, ConnectImage(activity));
    assertTrue(Socket().isConnected());

    // A second click on the same button while linked disconnects. Idle lets the main looper run
    // the state change before the checks.
    activity.findViewById(R.id.imageButtonConnect).performClick();
    Idle();
    assertFalse(Socket().isConnected());
    assertEquals(R.drawable.states_btn_connect, ConnectImage(activity));
  }

  @Test
  public void IncomingConnectionOnMainScreenBringsLinkUp()
  {
    BluetoothChat activity = Main();
    // The main screen alone puts the service in state 1, the same state later tests wait for after
    // a failed or lost link.
    assertEquals(1, Service(activity).getState());
    // deviceConnected simulates a peer connecting to the listening socket and returns the socket
    // this side accepts.
    BluetoothSocket socket = shadowOf(Listener(activity)).deviceConnected(peer);
    Await(() -> ConnectImage(activity) == R.drawable.states_btn_disconnect);

    assertEquals("Connected to Peer", ShadowToast.getTextOfLatestToast());
    assertTrue(RoleDialog().isShowing());
    assertEquals(R.drawable.states_btn_disconnect, ConnectImage(activity));
    assertTrue(socket.isConnected());
  }

  @Test
  public void VisibleAsksFor300SecondsUnlessDiscoverable()
  {
    BluetoothChat activity = Main();
    activity.findViewById(R.id.imageButtonVisible).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.getAction());
    // While the adapter is not discoverable, the button asks the system for discoverability for
    // 300 seconds.
    assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

    // Once the adapter reports connectable and discoverable, a second click starts nothing.
    shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    activity.findViewById(R.id.imageButtonVisible).performClick();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void PeerHostMakesThisTheController() throws Exception
  {
    BluetoothChat activity = Connect();
    AlertDialog dialog = RoleDialog();
    // Receiving HOST from the peer closes the role dialog and puts this side on the controller
    // screen.
    Receive(Socket(), "HOST");
    Await(() -> !dialog.isShowing());
    assertNotNull(activity.findViewById(R.id.imageViewController));
  }

  @Test
  public void PeerControllerMakesThisTheHost() throws Exception
  {
    Connect();
    AlertDialog dialog = RoleDialog();
    // Receiving CONTROLLER makes this side the host, which starts the HUD service by its action
    // string.
    Receive(Socket(), "CONTROLLER");
    Await(() -> !dialog.isShowing());
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("qualavex.btcontroller.HUD", service.getAction());
  }

  @Test
  public void FailedConnectShowsMessageAndListensAgain() throws Exception
  {
    // Closing the socket before the pick makes the connect attempt fail.
    Socket().close();
    BluetoothChat activity = PickPeer();
    // Returning to state 1 shows the service went back to its starting state after the failure.
    Await(() -> Service(activity).getState() == 1);
    assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.states_btn_connect, ConnectImage(activity));
  }

  @Test
  public void LostLinkShowsMessageAndListensAgain() throws Exception
  {
    BluetoothChat activity = Connect();
    // Closing the feeder ends the input stream the link reads, and the app treats that as a lost
    // link.
    shadowOf(Socket()).getInputStreamFeeder().close();
    Await(() -> ConnectImage(activity) == R.drawable.states_btn_connect);
    assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
    assertEquals(1, Service(activity).getState());
    // A second incoming connection being accepted proves the service is listening again.
    shadowOf(Listener(activity)).deviceConnected(peer);
    Await(() -> ConnectImage(activity) == R.drawable.states_btn_disconnect);
  }

  @Test
  public void DeviceListReturnsTappedDeviceAndCancelsOnBack()
  {
    shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    // A second, unbonded device that only the scan can find.
    BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(other).setName("Other");

    DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
    ListView paired = list.findViewById(R.id.paired_devices);
    // A paired row reads the name, a newline, then the address.
    assertEquals("Peer\n" + ADDRESS, paired.getAdapter().getItem(0));

    list.findViewById(R.id.button_scan).performClick();
    assertTrue(adapter.isDiscovering());
    // A found bonded device is already listed, so only the other one is added.
    for (BluetoothDevice device : new BluetoothDevice[] { peer, other })
    {
      // The bond state decides the outcome: the bonded peer is skipped and the other device is
      // added.
      shadowOf(device).setBondState(device == peer ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
      list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
    // Idle delivers the broadcasts to the list's receiver.
    Idle();
    ListView found = list.findViewById(R.id.new_devices);
    assertEquals(1, found.getAdapter().getCount());

    // Tapping a found device cancels discovery and finishes with RESULT_OK and that device's
    // address.
    shadowOf(found).performItemClick(0);
    assertFalse(adapter.isDiscovering());
    assertTrue(list.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    assertEquals("66:77:88:99:AA:BB",
        shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

    DeviceListActivity back = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    // Going back without a choice finishes with RESULT_CANCELED.
    back.onBackPressed();
    assertTrue(back.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
  }

  @Test
  public void DeviceListShowsNonePairedAndNoneFound()
  {
    DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    ListView paired = list.findViewById(R.id.paired_devices);
    // With nothing bonded, the paired list holds one placeholder row.
    assertEquals("No devices have been paired", paired.getAdapter().getItem(0));

    list.findViewById(R.id.button_scan).performClick();
    // When discovery finishes with nothing found, the new-device list gets its own placeholder.
    list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    Idle();
    ListView found = list.findViewById(R.id.new_devices);
    assertEquals("No devices found", found.getAdapter().getItem(0));
    // Neither row is a device: tapping one leaves the list open.
    shadowOf(paired).performItemClick(0);
    shadowOf(found).performItemClick(0);
    assertFalse(list.isFinishing());
  }
}
