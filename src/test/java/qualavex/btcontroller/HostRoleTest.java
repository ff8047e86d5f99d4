/*
 * Drives the host side end to end. StartKeyboard builds the SoftKeyboard service and binds it to a
 * fake input connection that records every key event in lKeys. Connect brings up a link through
 * TestLink. Each test then hands text to the socket and compares lKeys with the keys it should
 * produce. Choosing Host in the role dialog also starts the HUD service, and the HUD test follows
 * that service from its first keyboard poll to its close button. StartKeyboard must run before
 * Connect so the keyboard exists when messages arrive.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Answer;
import static qualavex.btcontroller.TestLink.Await;
import static qualavex.btcontroller.TestLink.Receive;
import static qualavex.btcontroller.TestLink.Sent;
import static qualavex.btcontroller.TestLink.Socket;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
  private Application app;
  /**
   * Both are set by Connect, so tests that never connect leave them null.
   */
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

  /** The input method as the system starts it, bound to the played app's input connection. */
  private ServiceController<SoftKeyboard> StartKeyboard()
  {
    // create() runs the service's onCreate, as the system would before binding it.
    ServiceController<SoftKeyboard> kb = Robolectric.buildService(SoftKeyboard.class).create();
    // With dummyMode false this is a real editor connection. Only sendKeyEvent is overridden, so
    // other editing calls keep the base behaviour.
    BaseInputConnection conn = new BaseInputConnection(new View(app), false)
    {
      @Override
      public boolean sendKeyEvent(KeyEvent event)
      {
        // Every event the keyboard sends lands here in arrival order, and returning true reports
        // it as delivered.
        lKeys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "D" : "U") + event.getKeyCode());
        return true;
      }
    };
    ((InputMethod) kb.get().onCreateInputMethodInterface()).bindInput(new InputBinding(conn, null, 0, 0));
    // The controller is returned so a test can destroy the service.
    return kb;
  }

  /** Connects to a bonded device as the device list's result does. */
  private void Connect() throws Exception
  {
    // The activity is kept for the HUD test, which reads the services it started.
    chat = TestLink.Connect();
    socket = Socket();
  }

  @Test
  public void FixedModeMessagesBecomeKeys() throws Exception
  {
    StartKeyboard();
    Connect();
    Answer(AlertDialog.BUTTON_POSITIVE); // Host
    // A message is a symbol followed by D for down or U for up, so "AD" presses A and "AU"
    // releases it.
    Receive(socket, "AD");
    Receive(socket, "AU<^D"); // two messages in one read
    Receive(socket, "0D"); // the back-key symbol has no key here
    // The expected order follows the reads: A down, then A up, then the single message "<^D"
    // pressing left and up together. "0D" adds nothing.
    assertEquals(Arrays.asList("D" + KeyEvent.KEYCODE_BUTTON_A, "U" + KeyEvent.KEYCODE_BUTTON_A,
        "D" + KeyEvent.KEYCODE_DPAD_LEFT, "D" + KeyEvent.KEYCODE_DPAD_UP), lKeys);
  }

  @Test
  public void TileModeMessagesUseTheKeycodeTable() throws Exception
  {
    StartKeyboard();
    Connect();
    // The peer announcing CONTROLLER makes this side the host, as LinkTest shows. USINGXML then
    // switches to the table lookup used below.
    Receive(socket, "CONTROLLER");
    Receive(socket, "USINGXML");
    Receive(socket, "#D"); // '#' sits beside 97 in aKeyCodesChars / aKeyCodesvalues
    Receive(socket, "xD"); // 'x' is not in the table
    // The digits after JOY are sent as the key code itself, with the leading zero dropped, which
    // is why the list ends with "D683".
    Receive(socket, "JOY0683D"); // mupen analog code
    assertEquals(Arrays.asList("D" + KeyEvent.KEYCODE_BUTTON_B, "D683"), lKeys);
  }

  @Test
  public void MessagesAreDroppedOnceTheInputMethodStops() throws Exception
  {
    // The keyboard is created, bound and destroyed before any link, so messages find no running
    // input method.
    StartKeyboard().destroy();
    Connect();
    Receive(socket, "CONTROLLER");
    Receive(socket, "AD");
    assertTrue(lKeys.isEmpty());
    // The first ReadMessage log line reports the missing keyboard, and no key is sent.
    assertEquals("Input softKeyboard is null", ShadowLog.getLogsForTag("ReadMessage").get(0).msg);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void HostStartsHudThatTracksTheKeyboardAndKeys() throws Exception
  {
    // NATIVE graphics mode lets Shows compare real decoded pixels. Listing SoftKeyboard as an
    // enabled input method is what lets the HUD's first poll tick cbKBEnabled.
    InputMethodInfo imi = new InputMethodInfo(app.getPackageName(), SoftKeyboard.class.getName(), "BT", null);
    shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
        .setEnabledInputMethodInfoList(Collections.singletonList(imi));
    StartKeyboard();
    Connect();
    Answer(AlertDialog.BUTTON_POSITIVE); // Host
    assertEquals("HOST", Sent(socket));

    Intent iHud = shadowOf(chat).getNextStartedService();
    // Resolving through the package manager compares target classes whether the intent names a
    // component or, as LinkTest sees, only an action.
    assertEquals(HUD.class.getName(), app.getPackageManager().resolveService(iHud, 0).serviceInfo.name);
    HUD hud = Robolectric.buildService(HUD.class, iHud).create().get();
    Await(() -> HUD.cbKBEnabled.isChecked()); // the first poll
    // cbKBActive stays unchecked because no running service is reported yet.
    assertFalse(HUD.cbKBActive.isChecked());
    // This relies on the input image being the fourth child of the HUD layout. The image stays
    // hidden until the keyboard counts as active.
    ImageView ivInput = (ImageView) hud.relativeLayout.getChildAt(3);
    assertEquals(View.INVISIBLE, ivInput.getVisibility());

    ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
    rsi.service = new ComponentName(app, SoftKeyboard.class);
    // Reporting SoftKeyboard as a running service meets the remaining condition. Calling
    // CheckKBConditions directly applies it without waiting for the next poll.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(rsi));
    assertTrue(HUD.CheckKBConditions());
    assertTrue(HUD.cbKBActive.isChecked());
    assertEquals(View.INVISIBLE, HUD.cbKBEnabled.getVisibility());
    // Once the keyboard is active, the enabled box is hidden and the input image is shown, first
    // with the idle icon and then with the image of the last key received.
    assertEquals(View.VISIBLE, ivInput.getVisibility());
    assertTrue(Shows(ivInput, R.drawable.btinputicon));
    Receive(socket, "AD");
    assertTrue(Shows(ivInput, R.drawable.btn_a));

    ShadowWindowManagerImpl shadowWm = Shadow.extract(hud.wm);
    List<View> lWindows = shadowWm.getViews();
    // Both HUD views are separate windows. The close button removes both, and the service is
    // stopped.
    assertTrue(lWindows.contains(hud.relativeLayout) && lWindows.contains(hud.tvTransparentBox));
    hud.tvCloseButton.performClick();
    lWindows = shadowWm.getViews();
    assertFalse(lWindows.contains(hud.relativeLayout) || lWindows.contains(hud.tvTransparentBox));
    Intent iStopped = shadowOf(app).getNextStoppedService();
    assertEquals(HUD.class.getName(), app.getPackageManager().resolveService(iStopped, 0).serviceInfo.name);
  }

  private boolean Shows(ImageView iv, int iDrawable)
  {
    // Compares pixels against a fresh decode of the resource. The cast fails if the image holds
    // anything but a BitmapDrawable.
    return ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), iDrawable));
  }
}
