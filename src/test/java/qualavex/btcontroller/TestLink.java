/*
 * Static helpers that let Robolectric tests act as both the user and the Bluetooth peer of the
 * app. Work done on background threads shows up only after the main looper is idled, so Await
 * polls a condition while sleeping and idling in turns, and most helpers end with an idle. Connect
 * builds on Main and must run before Socket, Sent or Receive, which work on the peer's end of that
 * link. Receive relies on BluetoothChat logging each read under the tag readMessage. Sent and
 * Started consume what they read, so each call sees only what came after the previous one.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import qualavex.btcontroller.Consts.PurchaseState;

/**
 * What several tests share: idling and waiting on the main looper, the main screen, a link to a
 * bonded peer and what goes over it, the unlock, preferences and started activities.
 */
public class TestLink
{
  /**
   * The same string feeds the bonded device in Connect, the result intent and Socket, so all three
   * refer to one peer.
   */
  public static final String ADDRESS = "00:11:22:33:44:55";

  /** Runs what background threads posted to the main looper. */
  public static void Idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles until bsDone holds (2000 x 10 ms at most), then once more for what was posted alongside. */
  public static void Await(BooleanSupplier bsDone)
  {
    // The condition is tested before each sleep, so one that already holds costs no waiting;
    // otherwise the limit is roughly 2000 x 10 ms = 20 s plus idling time.
    for (int i = 0; i < 2000 && !bsDone.getAsBoolean(); i++)
    {
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        // Await declares no checked exceptions, so an interrupt becomes a test failure.
        throw new AssertionError(e);
      }
      // Background threads post their results to the main looper, and only idling runs those
      // posts, which lets bsDone become true.
      Idle();
    }
    // A timeout fails here with "timed out" instead of letting the test go on against a
    // half-finished state.
    assertTrue("timed out", bsDone.getAsBoolean());
    Idle();
  }

  /** The main screen as the launcher starts it. */
  public static BluetoothChat Main()
  {
    // setup() takes the activity through its creation lifecycle; the idle then runs whatever that
    // lifecycle posted.
    BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
    Idle();
    return chat;
  }

  /** The main screen with Bluetooth on, linked to the bonded peer ADDRESS as the device list's result does. */
  public static BluetoothChat Connect()
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    // getRemoteDevice(ADDRESS) makes the bonded device match the address that the result intent
    // below carries.
    shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
    BluetoothChat chat = Main();
    chat.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
    // The connection completes on another thread, so the test waits for BluetoothChat to set
    // bConnected.
    Await(() -> chat.bConnected);
    return chat;
  }

  /** The socket the app connects out on: Robolectric hands every caller for a device the same one. */
  public static BluetoothSocket Socket() throws IOException
  {
    BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    return peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  /** Everything the peer has received on socket since the last call. */
  public static String Sent(BluetoothSocket socket) throws IOException
  {
    // available() counts bytes the app wrote that were not yet read, and reading exactly that many
    // drains the sink; with nothing sent the result is "".
    byte[] buf = new byte[shadowOf(socket).getOutputStreamSink().available()];
    shadowOf(socket).getOutputStreamSink().read(buf);
    return new String(buf);
  }

  /** The peer sends sMessage on socket; waits until BluetoothChat has handled it as one read. */
  public static void Receive(BluetoothSocket socket, String sMessage) throws IOException
  {
    // The count is taken before writing so the new entry lands at index iReads: with 2 earlier
    // reads, it waits for size 3 and checks entry 2.
    int iReads = ShadowLog.getLogsForTag("readMessage").size();
    shadowOf(socket).getInputStreamFeeder().write(sMessage.getBytes());
    // Flushing pushes the bytes to the app's reading thread before the wait starts.
    shadowOf(socket).getInputStreamFeeder().flush();
    Await(() -> ShadowLog.getLogsForTag("readMessage").size() > iReads);
    // Comparing against the whole message also proves it arrived as one read; a split read would
    // log a shorter first entry.
    assertEquals("msg: " + sMessage, ShadowLog.getLogsForTag("readMessage").get(iReads).msg);
  }

  /** Presses iButton of the latest alert dialog. */
  public static void Answer(int iButton)
  {
    // If no dialog has been shown, getLatestAlertDialog gives null and this line throws a
    // NullPointerException.
    ShadowAlertDialog.getLatestAlertDialog().getButton(iButton).performClick();
    Idle();
  }

  /** Unlocks as README says: with Unlock open, the store stand-in's test call reports the purchase. */
  public static void Purchase()
  {
    // Unlock has to be open so that an observer is registered; ResponseHandler drops the report
    // when none is.
    ActivityController<Unlock> acUnlock = Robolectric.buildActivity(Unlock.class).setup();
    ResponseHandler.purchaseStateChanged(PurchaseState.PURCHASED, "unlock", 1, System.currentTimeMillis(), null);
    // The report is posted to the observer's handler, and the idle delivers it.
    Idle();
    acUnlock.pause().stop().destroy();
  }

  /**
   * Only String values are stored as strings; anything else is cast to Boolean, so another type
   * throws ClassCastException and null fails when it is unboxed. commit() writes at once, so a
   * read right after sees the value.
   */
  public static void SetPref(String sKey, Object oValue)
  {
    if (oValue instanceof String)
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString(sKey, (String) oValue).commit();
    else
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putBoolean(sKey, (Boolean) oValue).commit();
  }

  /** Takes every activity started so far by activity and returns the last one of class .sShort (null if none). */
  public static Intent Started(Activity activity, String sShort)
  {
    Intent iFound = null;
    // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
    // later calls see only new starts.
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;)
    {
      // Implicit intents have no component and are skipped; a short class name such as
      // ".Controllers" must match exactly.
      if (intent.getComponent() != null && intent.getComponent().getShortClassName().equals(sShort))
      {
        // A later match overwrites an earlier one, so the last start of that class wins.
        iFound = intent;
      }
    }
    return iFound;
  }
}
