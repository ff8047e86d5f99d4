/*
 * Drives the Controllers screen through its list, buttons and dialogs, using controller XML files
 * written into the pinned external btcontroller folder. Results are read back from that folder,
 * from default shared preferences, from toasts and from the latest dialog. Each test opens the
 * screen from the main screen's button and then calls Settle, so the background scans have
 * finished and their rows are posted before any row is read. Row, Tap, Detail and Copy work only
 * on list children already laid out, so every check assumes all rows fit on the landscape screen
 * the qualifiers set.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Main;
import static qualavex.btcontroller.TestLink.Purchase;
import static qualavex.btcontroller.TestLink.SetPref;
import static qualavex.btcontroller.TestLink.Started;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Controllers screen jobs, through Controllers as the main screen's Controllers button opens it.
 * A missing image decodes to null, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ControllersTest
{
  /**
   * Default shared preferences of the application, where a choice is stored under sControllerXml
   * and sControllerImageFile.
   */
  private SharedPreferences prefs;
  /**
   * Controllers folder under the pinned external storage; every helper reads and writes controller
   * files here.
   */
  private File fDir;

  @Before
  public void SetUp()
  {
    TestStorage.Pin();
    fDir = new File(TestStorage.EXTERNAL, "btcontroller");
    prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // Clears toasts left by earlier tests, so getTextOfLatestToast sees only this test's toasts.
    ShadowToast.reset();
    // With invalid data refused, Robolectric's decoder returns null for bytes it cannot read
    // instead of a placeholder bitmap.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
  }

  /** Writes <sFile>.xml with iTiles tiles and image <sFile>.png, a copy of the default one when bImage. */
  private void Controller(String sFile, String sName, String sAnalog, int iTiles, boolean bImage) throws Exception
  {
    // Example: Controller("joy", "JoyPad", "true", 3, true) writes joy.xml named JoyPad, with
    // analog true, three tiles and joy.png as its image.
    String sXml = "<btcontroller name=\"" + sName + "\" screen_width=\"800\" screen_height=\"480\" analog=\"" + sAnalog
        + "\" controller_image=\"" + sFile + ".png\">\n";
    for (int i = 0; i < iTiles; i++)
    {
      // Tiles get keycodes counting up from 96, so three tiles use 96, 97 and 98; all share one
      // position and scale because only their count is checked.
      sXml += "<tile keycode=\"" + (96 + i) + "\" x_position=\"10\" y_position=\"10\" x_scale=\"1\" y_scale=\"1\"/>\n";
    }
    Files.write(new File(fDir, sFile + ".xml").toPath(), (sXml + "</btcontroller>\n").getBytes("UTF-8"));
    if (bImage)
    {
      // Files.copy throws if the default image is not yet in fDir or if the target already exists,
      // so the default image must be present and each name used once.
      Files.copy(new File(fDir, "snescontroller_image.png").toPath(), new File(fDir, sFile + ".png").toPath());
    }
  }

  private String Read(String sFile) throws Exception
  {
    // Returns the whole XML of sFile as text, so tests can look for the name attribute that a copy
    // wrote.
    return new String(Files.readAllBytes(new File(fDir, sFile + ".xml").toPath()), "UTF-8");
  }

  /** Waits until no thread is inside Controllers (its scans), then runs what they posted. */
  private static void Settle() throws InterruptedException
  {
    // Polls every 10 ms and stops after two quiet polls in a row, or after 1000 polls (about ten
    // seconds) if a scan never ends; one quiet poll alone could fall in a gap between scans.
    for (int iQuiet = 0, i = 0; iQuiet < 2 && i < 1000; i++)
    {
      Thread.sleep(10);
      iQuiet = Scanning() ? 0 : iQuiet + 1;
    }
    // The posted work runs only once the threads are quiet, so every row a scan posted is in the
    // list before the test reads it.
    Idle();
  }

  private static boolean Scanning()
  {
    // Looks at every live thread's stack; a frame counts only when its class name equals
    // Controllers' exactly, so the test thread itself, inside ControllersTest, never counts.
    return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .anyMatch(element -> element.getClassName().equals(Controllers.class.getName()));
  }

  /** Its Controllers button, then Controllers as started, with the scans done. */
  private Controllers Open(BluetoothChat main) throws Exception
  {
    // Under Robolectric the click only records the started intent; Started takes it from the main
    // screen, so Controllers can be built from it with its extras.
    main.findViewById(R.id.imageButtonControllers).performClick();
    Intent intent = Started(main, ".Controllers");
    // setup runs create, start and resume, which start the scans that Settle then waits out.
    Controllers controllers = Robolectric.buildActivity(Controllers.class, intent).setup().get();
    Settle();
    return controllers;
  }

  private static View Row(Controllers controllers, String sTitle)
  {
    // Searches only the laid-out children and matches the title text exactly; returns null when no
    // visible row has that title.
    ListView lv = controllers.getListView();
    for (int i = 0; i < lv.getChildCount(); i++)
    {
      if (((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(sTitle))
      {
        return lv.getChildAt(i);
      }
    }
    return null;
  }

  private static String Detail(View row)
  {
    return ((TextView) row.findViewById(R.id.detail)).getText().toString();
  }

  private static void Tap(Controllers controllers, View row)
  {
    ListView lv = controllers.getListView();
    // The child index is passed as the adapter position and used for its id, which holds only
    // while the list shows from its first item.
    int i = lv.indexOfChild(row);
    lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
  }

  private static AlertDialog Alert()
  {
    // The latest dialog of any kind, cast to AlertDialog; a call made right after a non-alert
    // dialog opens would fail the cast.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Presses Copy, enters sName in the copy dialog and presses its Copy button. */
  private static void Copy(Controllers controllers, String sName) throws InterruptedException
  {
    controllers.findViewById(R.id.btnCopy).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog's save button is found by id 90, and its name field is taken as the first child
    // of the button's grandparent, so this depends on the dialog's view layout.
    View btnSave = dialog.findViewById(90);
    ((EditText) ((ViewGroup) btnSave.getParent().getParent()).getChildAt(0)).setText(sName);
    // Settle after the click, so any scan the copy sets off has finished before the test reads
    // rows or files.
    btnSave.performClick();
    Settle();
  }

  @Test
  public void ListShowsEachControllerHighlightsChosenAndHelperOnFirstVisitOnly() throws Exception
  {
    Purchase();
    BluetoothChat main = Main();
    Controller("joy", "JoyPad", "true", 3, true);
    // These files cover unreadable cases: broken is not XML, plain has no analog attribute and no
    // tiles, and other has a different root element.
    Files.write(new File(fDir, "broken.xml").toPath(), "not a controller".getBytes("UTF-8"));
    Files.write(new File(fDir, "plain.xml").toPath(), "<btcontroller name=\"plain\" controller_image=\"snescontroller_image.png\"/>".getBytes("UTF-8"));
    Files.write(new File(fDir, "other.xml").toPath(), "<other/>".getBytes("UTF-8"));
    Controllers controllers = Open(main);

    // Five rows: the default snes plus the four written here, each titled by its name attribute
    // or, for the unreadable files, by the file name.
    View rowSnes = Row(controllers, "snes");
    assertEquals("[DPad] - 12 tiles", Detail(rowSnes));
    Bitmap bmThumb = ((BitmapDrawable) ((ImageView) rowSnes.findViewById(R.id.img)).getDrawable()).getBitmap();
    assertEquals(110, bmThumb.getWidth());
    assertEquals(80, bmThumb.getHeight());
    assertEquals("[Joystick] - 3 tiles", Detail(Row(controllers, "JoyPad")));
    assertEquals("Error", Detail(Row(controllers, "broken")));
    assertEquals("[DPad] - 0 tiles", Detail(Row(controllers, "plain"))); // no analog attribute
    assertEquals("Error", Detail(Row(controllers, "other"))); // no btcontroller element
    assertEquals(5, controllers.getListView().getCount());
    // With nothing stored, snes is the chosen row and alone gets the gradient background; the
    // other rows keep a plain color.
    assertEquals(R.drawable.aquagradient, shadowOf(rowSnes.getBackground()).getCreatedFromResId());
    assertTrue(Row(controllers, "JoyPad").getBackground() instanceof ColorDrawable);

    // On the first visit Controllers starts ControllerHelper, and a click anywhere on its layout
    // finishes it.
    Intent iHelper = Started(controllers, ".ControllerHelper");
    ControllerHelper helper = Robolectric.buildActivity(ControllerHelper.class, iHelper).setup().get();
    helper.findViewById(R.id.chelperll).performClick();
    assertTrue(helper.isFinishing());

    // A second visit in the same test starts no helper, so the first-visit mark is kept between
    // visits.
    Controllers again = Open(main);
    assertNull(Started(again, ".ControllerHelper"));

    // Leaving and coming back while the scan runs lists them all again.
    main.findViewById(R.id.imageButtonControllers).performClick();
    ActivityController<Controllers> acBack;
    synchronized (Looper.getMainLooper().getQueue()) // the scan waits to post its first row
    {
      // Holding the main queue's lock blocks the scan thread when it posts, so the pause and
      // resume happen before any row arrives; a count of exactly 5 shows the restarted scan
      // neither drops nor doubles rows.
      acBack = Robolectric.buildActivity(Controllers.class, Started(main, ".Controllers")).setup();
      acBack.pause().resume();
    }
    Settle();
    assertEquals(5, acBack.get().getListView().getCount());
  }

  @Test
  public void SelectStoresChoiceOnlyWhenUnlockedAndLockedButtonsOpenUnlock() throws Exception
  {
    // Not purchased: tapping a custom row only shows a toast and stores nothing.
    BluetoothChat main = Main();
    Controller("joy", "joy", "false", 2, true);
    Controllers controllers = Open(main);
    Tap(controllers, Row(controllers, "joy"));
    assertEquals("Unlock to activate custom controllers", ShadowToast.getTextOfLatestToast());
    assertFalse(prefs.contains("sControllerXml"));
    // While locked, every editing button opens Unlock; Download alone stays open.
    for (int iButton : new int[] { R.id.btnNew, R.id.btnEdit, R.id.btnCopy, R.id.btnDelete, R.id.btnSubmit })
    {
      Started(controllers, "");
      controllers.findViewById(iButton).performClick();
      assertNotNull(Started(controllers, ".Unlock"));
    }
    controllers.findViewById(R.id.btnDownload).performClick();
    assertNotNull(Started(controllers, ".DownloadController"));

    // After Purchase, a new main screen and Controllers are opened so they are built with the
    // unlock in effect.
    Purchase();
    controllers = Open(Main());
    Tap(controllers, Row(controllers, "joy"));
    assertEquals("joy will now be used", ShadowToast.getTextOfLatestToast());
    assertEquals("joy", prefs.getString("sControllerXml", ""));
    // The stored image path is the file that the XML's controller_image names, inside fDir.
    assertEquals(new File(fDir, "joy.png").getPath(), prefs.getString("sControllerImageFile", ""));
    Started(controllers, "");
    controllers.findViewById(R.id.btnDownload).performClick();
    assertNotNull(Started(controllers, ".DownloadController"));
  }

  @Test
  public void CopyRenamesRefusesSpacesDefaultsBlankAndAsksBeforeOverwrite() throws Exception
  {
    Purchase();
    Controllers controllers = Open(Main());

    // With nothing stored, the copy's source is snes, so the copy keeps its 12 tiles but carries
    // its own name in the name attribute.
    Copy(controllers, "MyPad2");
    assertTrue(Read("MyPad2").contains("name=\"MyPad2\""));
    assertEquals("[DPad] - 12 tiles", Detail(Row(controllers, "MyPad2")));

    // A space makes the name invalid; an alert says so and nothing is written.
    Copy(controllers, "My Pad");
    assertEquals("Controller name must contain only letters and numbers", shadowOf(Alert()).getMessage().toString());
    assertFalse(new File(fDir, "My Pad.xml").exists());

    // A blank name falls back to the source name with New appended, here snesNew.
    Copy(controllers, "");
    assertTrue(new File(fDir, "snesNew.xml").exists());

    // Emptying the file lets the test tell whether the copy rewrote it: the file stays at 0 bytes
    // until the overwrite is confirmed.
    Files.write(new File(fDir, "MyPad2.xml").toPath(), new byte[0]);
    Copy(controllers, "MyPad2");
    assertEquals("MyPad2 already exists, are you sure you want to overwrite it?",
        shadowOf(Alert()).getMessage().toString());
    assertEquals(0, new File(fDir, "MyPad2.xml").length());
    Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Settle();
    assertTrue(Read("MyPad2").contains("name=\"MyPad2\""));

    // With snes chosen and copied to its own name, the existing-file question is passed over and
    // the file is rewritten under the same name.
    Tap(controllers, Row(controllers, "snes"));
    Copy(controllers, "snes"); // onto itself
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no overwrite question
    assertTrue(Read("snes").contains("name=\"snes\""));
  }

  @Test
  public void DeleteAfterConfirmationUpdatesListAndStoredChoiceCancelKeeps() throws Exception
  {
    Purchase();
    BluetoothChat main = Main();
    Controller("pad", "pad", "false", 2, true);
    Controllers controllers = Open(main);
    ListView lv = controllers.getListView();
    // The first row is deleted, so the stored choice has to move to the other one.
    View rowFirst = lv.getChildAt(0);
    String sFirst = ((TextView) rowFirst.findViewById(R.id.title)).getText().toString();
    // The remaining row and its image path depend on which file was listed first: pad's image is
    // pad.png, and snes's is snescontroller_image.png.
    String sOther = sFirst.equals("pad") ? "snes" : "pad";
    String sOtherImage = new File(fDir, sFirst.equals("pad") ? "snescontroller_image.png" : "pad.png").getPath();
    Tap(controllers, rowFirst);

    controllers.findViewById(R.id.btnDelete).performClick();
    assertEquals("Are you sure you want to delete " + sFirst, shadowOf(Alert()).getMessage().toString());
    // The negative button closes the question without deleting.
    Alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertTrue(new File(fDir, sFirst + ".xml").exists());

    controllers.findViewById(R.id.btnDelete).performClick();
    Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Settle();
    assertFalse(new File(fDir, sFirst + ".xml").exists());
    assertEquals(1, lv.getCount());
    // Deleting the chosen controller moves the choice, with its image path, to the one that
    // remains.
    assertEquals(sOther, prefs.getString("sControllerXml", ""));
    assertEquals(sOtherImage, prefs.getString("sControllerImageFile", ""));

    controllers.findViewById(R.id.btnDelete).performClick();
    Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Settle();
    assertEquals(0, lv.getCount());
    // With no controller left, both keys are stored as empty strings rather than removed, which
    // the default x tells apart.
    assertEquals("", prefs.getString("sControllerXml", "x"));
    assertEquals("", prefs.getString("sControllerImageFile", "x"));
  }

  @Test
  public void SubmitOpensMailChooserWithXmlAndImageAttached() throws Exception
  {
    Purchase();
    Controllers controllers = Open(Main());
    Started(controllers, "");
    controllers.findViewById(R.id.btnSubmit).performClick();

    // The chooser wraps the mail intent, which carries the chosen controller's XML and image, here
    // the default snes files, as file URIs in that order.
    Intent iChooser = shadowOf(controllers).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, iChooser.getAction());
    Intent iMail = iChooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, iMail.getAction());
    assertEquals("BTController Submission", iMail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(iMail.getStringExtra(Intent.EXTRA_TEXT).contains("Device info:"));
    assertEquals(Arrays.asList(Uri.fromFile(new File(fDir, "snes.xml")),
        Uri.fromFile(new File(fDir, "snescontroller_image.png"))), iMail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void MissingImageOffersDeleteAndOkDeletesXml() throws Exception
  {
    Purchase();
    BluetoothChat main = Main();
    Controller("pad", "pad", "false", 2, true);
    // The chosen controller is listed first and its image is missing.
    String sFirst = fDir.listFiles(new XMLFilter())[0].getName().replace(".xml", "");
    String sOther = sFirst.equals("pad") ? "snes" : "pad";
    new File(fDir, sFirst.equals("pad") ? "pad.png" : "snescontroller_image.png").delete();
    SetPref("sControllerXml", sFirst);
    Controllers controllers = Open(main);

    // The message begins with the controller name and a line break; only that start is checked.
    assertTrue(shadowOf(Alert()).getMessage().toString().startsWith("There was a problem loading controller: " + sFirst + "\n"));
    Alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Settle();
    // OK deletes only the broken controller's XML, and the stored choice moves to the other one.
    assertFalse(new File(fDir, sFirst + ".xml").exists());
    assertTrue(new File(fDir, sOther + ".xml").exists());
    assertEquals(sOther, prefs.getString("sControllerXml", ""));
  }
}
