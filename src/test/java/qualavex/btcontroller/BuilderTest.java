/*
 * Drives the controller builder end to end under Robolectric on an 800 x 480 landscape screen. A
 * test opens Controllers from the main activity, names the controller and picks an image in
 * ControlSetup, then edits tiles on MainGamePanel with synthetic touches and dialog button clicks.
 * The helpers chain in that order: Open follows the started-activity intents, Next feeds in a
 * picked gallery image, and Touch, Tap and DoubleTap turn lists of coordinates into motion events.
 * The panel's private tile array and joystick tile are read by reflection. Saved files land in
 * pinned test storage, so a later step can list and reopen them.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Answer;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Purchase;
import static qualavex.btcontroller.TestLink.SetPref;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The new and edit controller jobs: Controllers' New / Edit, ControlSetup and the builder screen,
 * its MainGamePanel driven with touches as a finger sends them. The screen is 800x480.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuilderTest
{
  private static final int W = 800, H = 480;
  private BluetoothChat chat;

  @Before
  public void SetUp()
  {
    // Runs before the activity is built, so BluetoothChat starts against the pinned storage and an
    // enabled adapter.
    TestStorage.Pin();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Purchase();
    chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
  }

  /** Starts the next started activity of class cActivity, passing over the others. */
  private static <T extends Activity> T Open(Activity from, Class<T> cActivity)
  {
    Intent intent;
    do
    {
      // Drains the started-activity queue one intent at a time and drops intents for other
      // classes; the match is by class name.
      intent = shadowOf(from).getNextStartedActivity();
    } while (!intent.getComponent().getClassName().equals(cActivity.getName()));
    // setup() takes the activity through create, start and resume, and Idle then lets its posted
    // work run.
    T activity = Robolectric.buildActivity(cActivity, intent).setup().get();
    Idle();
    return activity;
  }

  private Controllers OpenControllers()
  {
    chat.findViewById(R.id.imageButtonControllers).performClick();
    return Open(chat, Controllers.class);
  }

  /** Waits for the list's background pass to end, taps sName's row and returns its detail. */
  private static String Select(Controllers controllers, String sName) throws InterruptedException
  {
    // Polls up to 1000 times with a 10 ms sleep, about ten seconds, and returns null if the row
    // never appears.
    for (int i = 0; i < 1000; i++, Thread.sleep(10))
    {
      Idle();
      ListAdapter adapter = controllers.getListAdapter();
      // No row is used while bReadingXml is set, so a match only counts after the background pass.
      for (int j = 0; adapter != null && j < adapter.getCount() && !controllers.bReadingXml; j++)
      {
        View row = adapter.getView(j, null, controllers.getListView());
        String sDetail = ((TextView) row.findViewById(R.id.detail)).getText().toString();
        // A detail of "Loading" means that row's XML has not been read yet.
        if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(sName) && !sDetail.equals("Loading"))
        {
          Thread.sleep(300); // the pass posts its own selection last
          Idle();
          controllers.getListView().performItemClick(row, j, j);
          return sDetail;
        }
      }
    }
    return null;
  }

  private ControlSetup OpenSetup()
  {
    Controllers controllers = OpenControllers();
    controllers.findViewById(R.id.btnNew).performClick();
    return Open(controllers, ControlSetup.class);
  }

  private static void Name(Activity setup, String sName)
  {
    ((EditText) setup.findViewById(R.id.etControllerName)).setText(sName);
    setup.findViewById(R.id.btnNext).performClick();
  }

  /** Analog, a 400x300 gallery image the test wrote, then Next with sName: it stores the image at 800x480. */
  private static MainGamePanel Next(ControlSetup setup, String sName) throws Exception
  {
    File fImage = new File(TestStorage.EXTERNAL, "DCIM/pad.png");
    fImage.getParentFile().mkdirs();
    // Since the 400 x 300 source differs from the screen, the size checks below show that the
    // stored copy was rescaled to 800 x 480.
    ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", fImage);
    setup.findViewById(R.id.radioButtonAnalog).performClick();
    setup.findViewById(R.id.btnSelectImage).performClick();
    Intent iPick = shadowOf(setup).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, iPick.getAction());
    // Answers the pick request as a gallery would, with the file's Uri as the data.
    shadowOf(setup).receiveResult(iPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fImage)));
    assertNotNull(((ImageView) setup.findViewById(R.id.ivControlImage)).getDrawable());
    Name(setup, sName);
    // The image is stored in the app folder under its own file name.
    BufferedImage biStored = ImageIO.read(new File(Tools.strBTControllerDir, "pad.png"));
    assertEquals(W, biStored.getWidth());
    assertEquals(H, biStored.getHeight());
    return Panel(Open(setup, ControllerBuilder.class));
  }

  private static MainGamePanel Panel(Activity builder)
  {
    // The panel is the only child of the content view, so index 0 is the panel.
    return (MainGamePanel) ((ViewGroup) builder.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static Square[] Squares(MainGamePanel panel)
  {
    return ReflectionHelpers.getField(panel, "square");
  }

  private static Square Joystick(MainGamePanel panel)
  {
    return ReflectionHelpers.getField(panel, "joystickTile");
  }

  private static Dialog Tap(View panel, int x, int y)
  {
    Touch(panel, x, y);
    // Returns whatever dialog showed last, which can be an older one if this tap opened none.
    return ShadowDialog.getLatestDialog();
  }

  /** A finger down on the first point, moved through the others and lifted on the last. */
  private static void Touch(View panel, int... aXY)
  {
    // The loop runs up to aXY.length inclusive, giving one event more than there are points: DOWN
    // on the first pair, MOVE on each later pair and UP on the last. For example, 400,240,600,300
    // gives DOWN at 400,240, MOVE at 600,300 and UP at 600,300, and a single pair gives DOWN and
    // UP on the same point.
    for (int i = 0; i <= aXY.length; i += 2)
    {
      int iAction = i == 0 ? MotionEvent.ACTION_DOWN : i == aXY.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // Clamping to the last pair keeps the UP step, where i equals the length, inside the array.
      int iAt = Math.min(i, aXY.length - 2);
      long lNow = SystemClock.uptimeMillis();
      panel.onTouchEvent(MotionEvent.obtain(lNow, lNow, iAction, aXY[iAt], aXY[iAt + 1], 0));
    }
  }

  private static Dialog Settings(View panel)
  {
    // A tap in the panel's bottom-right corner opens the settings menu.
    return Tap(panel, W - 10, H - 10);
  }

  /** Double-taps a tile and returns the menu it opened. */
  private static Dialog DoubleTap(View panel, int x, int y)
  {
    Touch(panel, x, y);
    // Two taps in a row on the same point; the second tap's dialog is returned.
    return Tap(panel, x, y);
  }

  private static void Click(Dialog dialog, String sText)
  {
    assertTrue(dialog.isShowing());
    assertTrue(Click(dialog.getWindow().getDecorView(), sText));
    Idle();
  }

  private static boolean Click(View view, String sText)
  {
    // Searches the view tree depth first and clicks the first Button whose text matches exactly.
    if (view instanceof Button && ((Button) view).getText().toString().equals(sText))
    {
      return view.performClick();
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
    {
      if (Click(((ViewGroup) view).getChildAt(i), sText))
      {
        return true;
      }
    }
    return false;
  }

  private static String Describe(Square square)
  {
    // Keycode, spinner position, centre and scale go into one string, so a saved tile and a
    // reloaded tile compare with one assertEquals.
    return square.getKeyCode() + "@" + square.getKeyCodePosition() + " " + square.getX() + "," + square.getY() + " "
        + square.getScaleX() + "x" + square.getScaleY();
  }

  private static void SaveKey(MainGamePanel panel, int x, int y, int iPosition)
  {
    Dialog dTile = DoubleTap(panel, x, y);
    ((Spinner) ReflectionHelpers.getField(panel, "spKeys")).setSelection(iPosition);
    Click(dTile, "Save Key");
  }

  private static String Warning()
  {
    // Reads the message of the newest alert dialog, which is where setup and builder put their
    // warnings.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void NewControllerIsBuiltSavedListedAndLoaded() throws Exception
  {
    ControlSetup setup = OpenSetup();
    Name(setup, "My Pad");
    // The space breaks the letters-and-numbers rule.
    assertEquals("Controller name must contain only letters and numbers", Warning());
    Name(setup, "MyPad");
    // With a valid name, the missing image is the next check, and the setup screen stays open.
    assertEquals("Please select an image for your controller", Warning());
    assertFalse(setup.isFinishing());

    MainGamePanel panel = Next(setup, "MyPad");
    Square[] squares = Squares(panel);
    assertEquals(4, squares.length);
    for (Square square : squares)
    {
      assertEquals(Color.BLUE, square.iColor);
      assertEquals(W / 2, square.getX());
    }
    // The joystick starts at x 100, to the left of the tiles.
    assertEquals(100, Joystick(panel).getX());

    // The top tile gets "Button A" (96) and moves aside; the tile under it may not reuse 96.
    SaveKey(panel, 400, 240, 1);
    // The tile on top is the last one in the array.
    assertEquals(96, squares[3].getKeyCode());
    assertEquals(Color.GREEN, squares[3].iColor);
    // Drags that tile from the centre to 600,300, which uncovers squares[2] at the centre.
    Touch(panel, 400, 240, 600, 300);
    SaveKey(panel, 400, 240, 1);
    assertEquals("This keycode is already in use, please select a different one", Warning());
    assertEquals(0, squares[2].getKeyCode());

    File fBlocked = new File(Tools.strBTControllerDir, "MyPad.xml");
    // A directory with the file's name makes the write fail.
    assertTrue(fBlocked.mkdir()); // the file can't be written
    Click(Settings(panel), "Save Controller");
    Answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals("An error occurred while saving this controller", ShadowToast.getTextOfLatestToast());
    // After a failed save the builder stays open.
    assertFalse(((Activity) panel.getContext()).isFinishing());
    fBlocked.delete();
    Click(Settings(panel), "Save Controller");
    // The save now warns because three tiles still lack a mapping.
    assertEquals("Tiles without key mappings will be ignored", Warning());
    Answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(((Activity) panel.getContext()).isFinishing());

    // Only the mapped tile is counted in the list detail.
    assertEquals("[Joystick] - 1 tiles", Select(OpenControllers(), "MyPad"));
    // The controller role puts the tile's box and the joystick's where the builder drew them.
    chat.findViewById(R.id.imageButtonHostOrController).performClick();
    Answer(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(1, Inputer.iTileCount);
    Tile tile = Inputer.tiles.get(0);
    assertEquals(96, tile.iKeycode);
    // The tile sits at 600,300 and spans 150 px, 50 px at scale 3, so LEFT is 600 - 75 = 525 and
    // BOTTOM is 300 + 75 = 375.
    assertEquals(525, tile.LEFT, 0.01);
    assertEquals(375, tile.BOTTOM, 0.01);
    RelativeLayout.LayoutParams lpJoystick = (RelativeLayout.LayoutParams) chat.findViewById(R.id.joystickView).getLayoutParams();
    // The 150 px joystick box is centred on 100,150, so its top margin is 150 - 75 = 75.
    assertEquals(75, lpJoystick.topMargin);
    assertEquals(150, lpJoystick.width);
  }

  @Test
  public void EditOpensHelperFirstThenEditsTheFile() throws Exception
  {
    // Made on a 400x240 screen, so here every place and size is doubled.
    Tools.WriteToSDNew(Tools.strBTControllerDir, "Pad.xml", "<btcontroller name=\"Pad\" screen_width=\"400\" "
        + "screen_height=\"240\" analog=\"true\" controller_image=\"snescontroller_image.png\">\n"
        + "<tile keycode=\"96\" x_position=\"150\" y_position=\"60\" x_scale=\"1.0\" y_scale=\"1.0\"/>\n"
        + "<tile keycode=\"97\" x_position=\"300\" y_position=\"180\" x_scale=\"1.5\" y_scale=\"1.0\"/>\n"
        + "<dpad type=\"1\" x_position=\"50\" y_position=\"75\" x_scale=\"1.5\" y_scale=\"1.5\"/>\n</btcontroller>");
    Controllers controllers = OpenControllers();
    assertEquals("[Joystick] - 2 tiles", Select(controllers, "Pad"));
    controllers.findViewById(R.id.btnEdit).performClick();
    ControllerBuilderHelper helper = Open(controllers, ControllerBuilderHelper.class);
    // The first Edit opens the helper because the builder's first-run flag is still true; tapping
    // the helper's layout closes it, so the second Edit reaches the builder.
    helper.findViewById(R.id.buildhelperll).performClick();
    assertTrue(helper.isFinishing());
    controllers.findViewById(R.id.btnEdit).performClick();
    MainGamePanel panel = Panel(Open(controllers, ControllerBuilder.class));
    Bitmap bmController = ReflectionHelpers.getField(panel, "bmController");
    assertEquals(W, bmController.getWidth()); // the default picture fills the screen under the tiles
    assertEquals(H, bmController.getHeight());
    // To the background and back: the surface goes and comes again, and the tiles stay.
    panel.surfaceCreated(panel.getHolder());
    panel.surfaceDestroyed(panel.getHolder());
    panel.surfaceCreated(panel.getHolder());
    panel.surfaceDestroyed(panel.getHolder());

    Square[] squares = Squares(panel);
    assertEquals(2, squares.length);
    // Tile 0's 150,60 doubles to 300,120, and its scale of 1.0 doubles to 2.
    assertEquals(300, squares[0].getX());
    assertEquals(120, squares[0].getY());
    assertEquals(2, squares[0].getScaleX(), 0.001);
    assertEquals(97, squares[1].getKeyCode());
    // The dpad's x of 50 doubles to 100.
    assertEquals(100, Joystick(panel).getX());

    // 280,110 lies inside tile 0's 250..350 x 70..170 but short of its corner, which starts at
    // 325,145, so the drag moves the tile 50 px to the right.
    Touch(panel, 280, 110, 330, 140);
    assertEquals(350, squares[0].getX());
    // Tile 1 covers 525..675 x 310..410: 24 px right and 26 px down on its corner add 1 to each scale.
    Touch(panel, 670, 405, 694, 431);
    assertEquals(4, squares[1].getScaleX(), 0.001);
    assertEquals(3, squares[1].getScaleY(), 0.001);

    // A tap in the bottom-left corner adds a tile; the array is read again because the panel
    // replaces it.
    Touch(panel, 10, H - 10);
    squares = Squares(panel);
    assertEquals(3, squares.length);
    Click(Settings(panel), "Assign unset tiles");
    // Assign unset tiles gives the new tile a code, 99 here, that is not already taken by 96 or
    // 97.
    assertEquals(99, squares[2].getKeyCode());
    // The new tile lies at the centre, where the double-tap finds it.
    Click(DoubleTap(panel, 400, 240), "Delete Tile");
    assertEquals(2, Squares(panel).length);

    Click(DoubleTap(panel, 100, 150), "Edit Keycodes");
    Dialog dCodes = ShadowDialog.getLatestDialog();
    ((EditText) dCodes.findViewById(R.id.etUp)).setText("850");
    Click(dCodes, "Save");
    assertEquals("Full mode keycodes must be divisible by 100, Eg: 800, 900, 1000, 1100 etc.", Warning());
    ((EditText) dCodes.findViewById(R.id.etUp)).setText("");
    Click(dCodes, "Save");
    assertEquals("An error occurred while saving codes", ShadowToast.getTextOfLatestToast());
    assertEquals(600, Inputer.iJoyUpKeycode);

    Click(Settings(panel), "Clear All Tiles");
    assertEquals(1, Squares(panel).length);
    Click(Settings(panel), "Save Controller");
    // Clearing leaves no mapped tile, so saving is refused.
    assertEquals("No keycodes have been set, please assign at least one key mapping", Warning());

    // Back goes to the panel's own onKeyDown, which asks before it discards changes.
    panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals("Are you sure you want to exit and discard changes?", Warning());
    Answer(DialogInterface.BUTTON_POSITIVE);
    assertTrue(((Activity) panel.getContext()).isFinishing());
  }

  @Test
  public void SavedJoystickControllerReopensAsItWasBuilt() throws Exception
  {
    // Skips the helper screen, so both Next and Edit go straight to the builder.
    SetPref("bBuilderFirstRun", false);
    MainGamePanel panel = Next(OpenSetup(), "Trip");
    Click(Settings(panel), "Assign unset tiles");
    // Moves the top tile aside so that tile 2 at the centre can be resized.
    Touch(panel, 400, 240, 600, 300);
    // Tile 2 spans 325..475 x 165..315 at scale 3, and its corner starts at 437.5,277.5, so a
    // press at 470,310 grabs the corner.
    Touch(panel, 470, 310, 494, 336); // resizes tile 2 from its corner
    Touch(panel, 100, 150, 200, 300); // moves the joystick
    Click(DoubleTap(panel, 200, 300), "Edit Keycodes");
    Dialog dCodes = ShadowDialog.getLatestDialog();
    ((EditText) dCodes.findViewById(R.id.etUp)).setText("1000");
    ((Spinner) dCodes.findViewById(R.id.spJLeft)).setSelection(2);
    Click(dCodes, "Save");
    Square[] saved = Squares(panel);
    Click(Settings(panel), "Save Controller");
    // Every tile now has a code, so the save goes through with no warning and the builder closes.
    assertTrue(((Activity) panel.getContext()).isFinishing());

    // Resets the static joystick codes, so the values checked after reopening must come from the
    // file.
    Inputer.ResetJoystickCodes();
    Controllers controllers = OpenControllers();
    assertEquals("[Joystick] - 4 tiles", Select(controllers, "Trip"));
    controllers.findViewById(R.id.btnEdit).performClick();
    MainGamePanel reopened = Panel(Open(controllers, ControllerBuilder.class));
    Square[] loaded = Squares(reopened);
    assertEquals(4, loaded.length);
    for (int i = 0; i < 4; i++)
    {
      // Tiles reload in the saved order with the same keycode, spinner position, centre and scale.
      assertEquals(Describe(saved[i]), Describe(loaded[i]));
    }
    assertEquals(4, loaded[2].getScaleX(), 0.001);
    // The joystick reloads at 200,300, where it was dragged.
    assertEquals(200, Joystick(reopened).getX());
    assertEquals(300, Joystick(reopened).getY());
    assertEquals(1000, Inputer.iJoyUpKeycode);
    assertEquals(97, Inputer.iJoyLeftKeycodeStandard);

    // A tile without a keycode ends the load: the builder has the tile before it.
    Tools.WriteToSDNew(Tools.strBTControllerDir, "Bad.xml", "<btcontroller name=\"Bad\" screen_width=\"800\" "
        + "screen_height=\"480\" analog=\"false\" controller_image=\"snescontroller_image.png\">\n"
        + "<tile keycode=\"96\" x_position=\"100\" y_position=\"100\" x_scale=\"1.0\" y_scale=\"1.0\"/>\n"
        + "<tile x_position=\"300\" y_position=\"100\" x_scale=\"1.0\" y_scale=\"1.0\"/>\n</btcontroller>");
    controllers = OpenControllers();
    Select(controllers, "Bad");
    controllers.findViewById(R.id.btnEdit).performClick();
    MainGamePanel bad = Panel(Open(controllers, ControllerBuilder.class));
    // Only the tile that comes before the keycode-less tile is loaded.
    assertEquals(1, Squares(bad).length);
    // A tap that hits no tile must not fail.
    Touch(bad, 400, 300); // on no tile
  }

  @Test
  public void SquareHitTestMovesInsideAndResizesAtItsCorner()
  {
    Square square = new Square(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 100, 100);
    square.setScale(2, 1); // 100 x 50 around the centre: 50..150 x 75..125
    assertEquals(1, square.handleActionDown(55, 80));
    assertTrue(square.isTouched());
    // 145,120 is past both corner lines, x 125 and y 112.5, so it resizes; 145,100 is above y
    // 112.5, so it moves.
    assertEquals(2, square.handleActionDown(145, 120));
    assertEquals(1, square.handleActionDown(145, 100));
    assertEquals(0, square.handleActionDown(155, 100));
    assertFalse(square.isTouched());
    // y 70 is above the top edge at 75.
    assertEquals(0, square.handleActionDown(100, 70));
  }
}
