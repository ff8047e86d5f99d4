package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host role: what the controller sends arrives through BluetoothChat and leaves as key events
 * from the SoftKeyboard input method into the app being played; becoming host starts the HUD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HostRoleTest
{
  private static final String ADDRESS = "00:11:22:33:44:55";

  private Application app;
  private BluetoothChat chat;
  private BluetoothSocket socket;
  /** Keys the app being played received, as "D96" (down) or "U96" (up). */
  private final List<String> lKeys = new ArrayList<String>();

  @Before
  public void SetUp()
  {
    TestStorage.Pin();
    app = RuntimeEnvironment.getApplication();
  }

  private static void Await(BooleanSupplier bsDone) throws InterruptedException
  {
    for (int i = 0; i < 500 && !bsDone.getAsBoolean(); i++)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(bsDone.getAsBoolean());
  }

  /** The input method as the system starts it, bound to the played app's input connection. */
  private ServiceController<SoftKeyboard> StartKeyboard()
  {
    ServiceController<SoftKeyboard> kb = Robolectric.buildService(SoftKeyboard.class).create();
    BaseInputConnection conn = new BaseInputConnection(new View(app), false)
    {
      @Override
      public boolean sendKeyEvent(KeyEvent event)
      {
        lKeys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "D" : "U") + event.getKeyCode());
        return true;
      }
    };
    ((InputMethod) kb.get().onCreateInputMethodInterface()).bindInput(new InputBinding(conn, null, 0, 0));
    return kb;
  }

  /** Connects to a bonded device as the device list's result does. */
  private void Connect() throws Exception
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
    chat.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
    // Robolectric hands every caller the same socket, so this is the one the app connected.
    socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    Await(() -> chat.bConnected);
  }

  /** The peer sends sMessage; waits until BluetoothChat has handled it as one read. */
  private void Receive(String sMessage) throws Exception
  {
    int iReads = ShadowLog.getLogsForTag("readMessage").size();
    shadowOf(socket).getInputStreamFeeder().write(sMessage.getBytes());
    Await(() -> ShadowLog.getLogsForTag("readMessage").size() > iReads);
    assertEquals("msg: " + sMessage, ShadowLog.getLogsForTag("readMessage").get(iReads).msg);
  }

  @Test
  public void FixedModeMessagesBecomeKeys() throws Exception
  {
    StartKeyboard();
    Connect();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Host
    shadowOf(Looper.getMainLooper()).idle();
    Receive("AD");
    Receive("AU<^D"); // two messages in one read
    assertEquals(Arrays.asList("D" + KeyEvent.KEYCODE_BUTTON_A, "U" + KeyEvent.KEYCODE_BUTTON_A,
        "D" + KeyEvent.KEYCODE_DPAD_LEFT, "D" + KeyEvent.KEYCODE_DPAD_UP), lKeys);
  }

  @Test
  public void TileModeMessagesUseTheKeycodeTable() throws Exception
  {
    StartKeyboard();
    Connect();
    Receive("CONTROLLER");
    Receive("USINGXML");
    Receive("#D"); // '#' sits beside 97 in aKeyCodesChars / aKeyCodesvalues
    Receive("JOY0683D"); // mupen analog code
    assertEquals(Arrays.asList("D" + KeyEvent.KEYCODE_BUTTON_B, "D683"), lKeys);
  }

  @Test
  public void MessagesAreDroppedOnceTheInputMethodStops() throws Exception
  {
    StartKeyboard().destroy();
    Connect();
    Receive("CONTROLLER");
    Receive("AD");
    assertTrue(lKeys.isEmpty());
    assertEquals("Input softKeyboard is null", ShadowLog.getLogsForTag("ReadMessage").get(0).msg);
  }

  @Test
  public void HostHelperSettingOffStartsNoHud() throws Exception
  {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxHostHelper", false).commit();
    Connect();
    Receive("CONTROLLER");
    assertNull(shadowOf(chat).getNextStartedService());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void HostStartsHudThatTracksTheKeyboardAndKeys() throws Exception
  {
    InputMethodInfo imi = new InputMethodInfo(app.getPackageName(), SoftKeyboard.class.getName(), "BT", null);
    shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
        .setEnabledInputMethodInfoList(Collections.singletonList(imi));
    StartKeyboard();
    Connect();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Host
    shadowOf(Looper.getMainLooper()).idle();
    PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
    byte[] bSent = new byte[sink.available()];
    sink.read(bSent);
    assertEquals("HOST", new String(bSent));

    Intent iHud = shadowOf(chat).getNextStartedService();
    assertEquals(HUD.class.getName(), app.getPackageManager().resolveService(iHud, 0).serviceInfo.name);
    HUD hud = Robolectric.buildService(HUD.class, iHud).create().get();
    Await(() -> HUD.cbKBEnabled.isChecked()); // the first poll
    assertFalse(HUD.cbKBActive.isChecked());
    ImageView ivInput = (ImageView) hud.relativeLayout.getChildAt(3);
    assertEquals(View.INVISIBLE, ivInput.getVisibility());

    ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
    rsi.service = new ComponentName(app, SoftKeyboard.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(rsi));
    assertTrue(HUD.CheckKBConditions());
    assertTrue(HUD.cbKBActive.isChecked());
    assertEquals(View.INVISIBLE, HUD.cbKBEnabled.getVisibility());
    assertEquals(View.VISIBLE, ivInput.getVisibility());
    assertTrue(Shows(ivInput, R.drawable.btinputicon));
    Receive("AD");
    assertTrue(Shows(ivInput, R.drawable.btn_a));

    List<View> lWindows = ((ShadowWindowManagerImpl) Shadow.extract(hud.wm)).getViews();
    assertTrue(lWindows.contains(hud.relativeLayout) && lWindows.contains(hud.tvTransparentBox));
    hud.tvCloseButton.performClick();
    lWindows = ((ShadowWindowManagerImpl) Shadow.extract(hud.wm)).getViews();
    assertFalse(lWindows.contains(hud.relativeLayout) || lWindows.contains(hud.tvTransparentBox));
    Intent iStopped = shadowOf(app).getNextStoppedService();
    assertEquals(HUD.class.getName(), app.getPackageManager().resolveService(iStopped, 0).serviceInfo.name);
  }

  private boolean Shows(ImageView iv, int iDrawable)
  {
    return ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), iDrawable));
  }
}
