/*
 * Checks each setting by its effect. Main brings up BluetoothChat with Bluetooth on, and Settings
 * opens Preferences from the intent the Settings button starts. Click taps a preference row the
 * way a user would. The test then acts on the main screen and checks the outcome: vibration, a
 * started HUD, the log file, the mail intent or the helper screens. Choices persist in the default
 * shared preferences that SetUp fetches. The log tests pause and resume the activity after
 * clicking, so that a resume runs with the new setting and writes its log line.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Answer;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Purchase;
import static qualavex.btcontroller.TestLink.Started;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings jobs, through Preferences as the main screen's Settings button opens it: each check
 * box changes what BluetoothChat does, reset helper screens and send logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest
{
  private Application app;
  private SharedPreferences prefs;
  private File fDir;
  private ActivityController<BluetoothChat> acChat;
  private BluetoothChat chat;

  @Before
  public void SetUp()
  {
    TestStorage.Pin();
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // The folder under TestStorage.EXTERNAL where the log files are written.
    fDir = new File(TestStorage.EXTERNAL, "btcontroller");
  }

  /** The main screen with Bluetooth on. */
  private void Main()
  {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    acChat = Robolectric.buildActivity(BluetoothChat.class).setup();
    chat = acChat.get();
    // Runs queued main-looper work from start-up before the test continues.
    Idle();
  }

  /** The main screen's Settings button, then the settings screen it starts. */
  private Preferences Settings()
  {
    chat.findViewById(R.id.imageButtonSettings).performClick();
    // Preferences is built from the intent the click started, so any extras BluetoothChat sets are
    // seen.
    Preferences settings = Robolectric.buildActivity(Preferences.class, Started(chat, ".Preferences")).setup().get();
    Idle();
    return settings;
  }

  /** Taps the row of the item sKey in the settings list. */
  private static void Click(Preferences settings, String sKey)
  {
    ListView lv = settings.getListView();
    for (int i = 0; i < lv.getCount(); i++)
    {
      // Compares by identity with findPreference, so the row must hold the same Preference object.
      if (lv.getItemAtPosition(i) == settings.findPreference(sKey))
      {
        // A null view is enough for performItemClick to reach the list's item listener.
        lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
        return;
      }
    }
    // A missing key fails the test instead of silently tapping nothing.
    throw new AssertionError("no item " + sKey);
  }

  /** The main screen's Host or controller button and the dialog's choice. */
  private void Role(int iButton)
  {
    chat.findViewById(R.id.imageButtonHostOrController).performClick();
    // BUTTON_POSITIVE picks Host and BUTTON_NEGATIVE picks Controller, as the tests mark.
    Answer(iButton);
  }

  /** A tap on the controller image at (x, y) of the 800 x 480 layout. */
  private void Tap(int x, int y)
  {
    View vImage = chat.findViewById(R.id.imageViewController);
    // Scales from the 800 x 480 layout to the activity's width and height. At a width of 1600, x
    // 717 becomes 1434.
    float fX = x * chat.width / 800f;
    float fY = y * chat.height / 480f;
    // A down and an up at the same point and time count as one tap.
    vImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, fY, 0));
    vImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fX, fY, 0));
  }

  @Test
  public void VibrateBoxesChooseButtonAndDirectionVibration()
  {
    Main();
    Preferences settings = Settings();
    // Turns button vibration off and direction vibration on, so A stays silent while the d-pad
    // vibrates.
    Click(settings, "checkboxVibrateButton"); // default on
    Click(settings, "checkboxVibrateDirection"); // default off
    Role(AlertDialog.BUTTON_NEGATIVE); // Controller
    Vibrator vibrator = (Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE);
    Tap(717, 264); // A
    assertFalse(shadowOf(vibrator).isVibrating());
    Tap(80, 267); // d-pad left
    assertTrue(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void HostHelperBoxDecidesWhetherBecomingHostStartsHud()
  {
    Main();
    // With the box unchecked, choosing Host starts no service. Checking it again brings back the
    // HUD start.
    Click(Settings(), "checkboxHostHelper"); // default on
    Role(AlertDialog.BUTTON_POSITIVE); // Host
    assertNull(shadowOf(app).getNextStartedService());
    Click(Settings(), "checkboxHostHelper");
    Role(AlertDialog.BUTTON_POSITIVE);
    Intent iHud = shadowOf(app).getNextStartedService();
    assertEquals(HUD.class.getName(), app.getPackageManager().resolveService(iHud, 0).serviceInfo.name);
  }

  @Test
  public void LogToFileBoxWritesTheLogWhileOn() throws Exception
  {
    Main();
    Preferences settings = Settings();
    File fLog = new File(fDir, "btcontroller.log");
    // No log file exists until the box is checked.
    assertFalse(fLog.exists());
    Click(settings, "checkboxDebugtoFile");
    // The resume after the click writes its ON RESUME line to the file.
    acChat.pause().resume();
    String sLog = new String(Files.readAllBytes(fLog.toPath()));
    assertTrue(sLog.contains("BluetoothChat: + ON RESUME +"));
    Click(settings, "checkboxDebugtoFile");
    acChat.pause().resume();
    // Unchanged content after the second resume proves nothing is written once the box is off.
    assertEquals(sLog, new String(Files.readAllBytes(fLog.toPath())));
  }

  @Test
  public void SendLogsMailsEachLogFile() throws Exception
  {
    Main();
    Preferences settings = Settings();
    Click(settings, "checkboxDebugtoFile");
    acChat.pause().resume();
    // A file written by hand shows that every log in the folder is attached, not just the current
    // one.
    Files.write(new File(fDir, "old.log").toPath(), "old".getBytes());
    Click(settings, "sendlogs");

    Intent iChooser = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, iChooser.getAction());
    // The chooser wraps the real send intent under EXTRA_INTENT.
    Intent iMail = iChooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, iMail.getAction());
    assertArrayEquals(new String[] { "submissions@btcontroller.example" }, iMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    List<Uri> lFiles = iMail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // The files are compared as sets, so attachment order does not matter.
    assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(new File(fDir, "btcontroller.log")),
        Uri.fromFile(new File(fDir, "old.log")))), new HashSet<Uri>(lFiles));
  }

  @Test
  public void ResetHelperScreensShowsBothHelpersAgain() throws Exception
  {
    Purchase();
    // Marks both helpers as seen, so that only the reset can make them show again.
    prefs.edit().putBoolean("bControllerFirstRun", false).putBoolean("bBuilderFirstRun", false).commit(); // both helpers seen
    Main();
    Click(Settings(), "resethelp");
    assertEquals("Helper screens will show again", ShadowToast.getTextOfLatestToast());

    chat.findViewById(R.id.imageButtonControllers).performClick();
    Controllers controllers = Robolectric.buildActivity(Controllers.class, Started(chat, ".Controllers")).setup().get();
    // Opening Controllers shows its helper at once.
    assertNotNull(Started(controllers, ".ControllerHelper"));
    // Edit needs the scan's selection, so it is pressed until the scan has selected a row.
    Intent iBuilderHelper = null;
    // Makes up to 500 tries, 10 ms apart, which is about 5 seconds before giving up. Idle in each
    // round lets the scan's results reach the screen.
    for (int i = 0; i < 500 && iBuilderHelper == null; i++)
    {
      Thread.sleep(10);
      Idle();
      controllers.findViewById(R.id.btnEdit).performClick();
      iBuilderHelper = Started(controllers, ".ControllerBuilderHelper");
    }
    assertNotNull(iBuilderHelper);
  }
}
