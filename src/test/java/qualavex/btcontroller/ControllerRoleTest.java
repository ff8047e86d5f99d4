/*
 * Checks the controller side of a link: after TestLink connects and the peer sends "HOST", touches
 * and hardware keys on BluetoothChat's controller screen must come out of the socket as a fixed
 * stream of symbols, each followed by D on press and U on release. Touch builds multi-pointer
 * motion events, and Screen sends them through the activity's window, while a few steps target the
 * controller image directly. Layouts come from the built-in fixed screen, from a named XML chosen
 * in preferences, or from a joystick XML the test writes. Sent collects everything written, so
 * each test compares the whole stream at once.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static qualavex.btcontroller.TestLink.Connect;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Receive;
import static qualavex.btcontroller.TestLink.Sent;
import static qualavex.btcontroller.TestLink.SetPref;
import static qualavex.btcontroller.TestLink.Socket;

import android.bluetooth.BluetoothSocket;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The controller role: once the peer says "HOST", BluetoothChat shows the controller screen and
 * touches and keys on it reach the peer as messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ControllerRoleTest
{
  private static final int DOWN = MotionEvent.ACTION_DOWN;
  private static final int UP = MotionEvent.ACTION_UP;
  private static final int MOVE = MotionEvent.ACTION_MOVE;
  /**
   * Pointer index 1 goes in the action's index bits, so these two constants report the second
   * finger going down or up.
   */
  private static final int DOWN2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  private static final int UP2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  /**
   * With no index bits the pointer is 0, so this is the first finger lifting.
   */
  private static final int UP1 = MotionEvent.ACTION_POINTER_UP;
  /** What the mupen setting sends whenever the stick is centred: a release of all four codes. */
  private static final String MUPEN_RESET = "JOY0600UJOY0700UJOY0800UJOY0900U";

  private BluetoothChat chat;
  private BluetoothSocket socket;

  @Before
  public void SetUp()
  {
    TestStorage.Pin();
  }

  /** Connects to a bonded device as the device list's result does, then the peer says "HOST". */
  private void BecomeController() throws Exception
  {
    chat = Connect();
    socket = Socket();
    Receive(socket, "HOST");
    Idle(); // lays the controller screen out
    assertNotNull(chat.findViewById(R.id.imageViewController));
  }

  /** A touch with one finger per x, y pair, finger i having pointer id i. */
  private static MotionEvent Touch(int iAction, float... fXY)
  {
    int iCount = fXY.length / 2;
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[iCount];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[iCount];
    for (int i = 0; i < iCount; i++)
    {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = fXY[2 * i];
      pc[i].y = fXY[2 * i + 1];
    }
    // The source is the touchscreen and each pointer is a finger, so the views treat the event as
    // a real touch.
    return MotionEvent.obtain(0, 0, iAction, iCount, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  /** Touches the screen: the window hands the event to whichever view is under it. */
  private void Screen(int iAction, float... fXY)
  {
    // Goes through the activity, so the view under the point receives the event as it would on a
    // device.
    chat.dispatchTouchEvent(Touch(iAction, fXY));
  }

  /**
   * A controller XML laid out for a 400 x 240 screen: the A tile and, below it, a joystick whose
   * box scales to 100..300 x 140..340 at 800 x 480, the tile's to 150..250 x 120..220.
   */
  private static void WriteJoystickXml() throws Exception
  {
    FileWriter fw = new FileWriter(new File(TestStorage.EXTERNAL, "btcontroller/joy.xml"));
    // At a ratio of 2, the tile's 100,85 becomes 200,170 with 100 px at scale 2, and the dpad's
    // 100,120 becomes 200,240 with 200 px at scale 4.
    fw.write("<btcontroller name=\"joy\" screen_width=\"400\" screen_height=\"240\">"
        + "<tile keycode=\"96\" x_position=\"100\" y_position=\"85\" x_scale=\"1\" y_scale=\"1\"/>"
        + "<dpad x_position=\"100\" y_position=\"120\" x_scale=\"2\" y_scale=\"2\""
        + " up_keycode=\"600\" down_keycode=\"700\" left_keycode=\"800\" right_keycode=\"900\""
        + " up_std_keycode=\"19\" down_std_keycode=\"20\" left_std_keycode=\"21\" right_std_keycode=\"22\"/>"
        + "</btcontroller>");
    fw.close();
    // The preference picks the layout by name, without the .xml.
    SetPref("sControllerXml", "joy");
  }

  @Test
  public void FixedLayoutSendsButtonsAndOneDpadDirection() throws Exception
  {
    BecomeController();
    Screen(DOWN, 717, 264); // A
    Screen(DOWN2, 717, 264, 611, 351); // second finger on B
    Screen(UP2, 717, 264, 611, 351);
    Screen(UP, 717, 264);
    Screen(DOWN, 70, 170); // d-pad left-up
    Screen(DOWN2, 70, 170, 80, 267); // d-pad left is refused while left-up is held
    Screen(UP2, 70, 170, 80, 267);
    Screen(UP, 70, 170);
    chat.ivController.dispatchTouchEvent(Touch(DOWN, 400, 450)); // on no button
    chat.ivController.dispatchTouchEvent(Touch(DOWN2, 400, 450, 717, 264)); // A
    chat.ivController.dispatchTouchEvent(Touch(UP1, 400, 450, 717, 264)); // A's finger becomes pointer 0
    chat.ivController.dispatchTouchEvent(Touch(UP, 717, 264));
    // Only the finger on A sends AD and AU here; the refused d-pad left and the miss at 400,450
    // send nothing.
    assertEquals("ADBDBUAU<^D<^UADAU", Sent(socket));
  }

  @Test
  public void TileLayoutSendsSymbolsFromTheKeycodeTable() throws Exception
  {
    // With an XML layout selected, the stream opens with USINGXML before any key.
    SetPref("sControllerXml", "snes");
    BecomeController();
    Screen(DOWN, 717, 264); // the 96 tile, '!' in aKeyCodesChars
    Screen(MOVE, 717, 150); // slides off it onto no tile
    Screen(UP, 717, 150);
    // The tile's press and its release each reach the peer only once.
    assertEquals("USINGXML!D!U", Sent(socket));
  }

  @Test
  public void JoystickSendsDirectionOnceAndPassesTouchesToTilesBelow() throws Exception
  {
    WriteJoystickXml();
    BecomeController();
    // The joystick view takes the scaled box, placed at 100,140 and 200 px wide.
    assertEquals(100, chat.joystick.getLeft());
    assertEquals(140, chat.joystick.getTop());
    assertEquals(200, chat.joystick.getWidth());
    Screen(DOWN, 200, 240); // centre of the joystick
    Screen(MOVE, 200, 190); // full up, onto the tile under the joystick's top
    Screen(MOVE, 200, 185);
    Screen(MOVE, 200, 240); // back to centre
    Screen(UP, 200, 240);
    // The direction's press and release are sent once each, even though the finger makes two moves
    // at full up; the tile under the joystick's top, reached at y 190, is pressed and released
    // alongside it.
    assertEquals("USINGXMLœD!DœU!U", Sent(socket));
  }

  @Test
  public void JoystickBelowApi11WithMupenSendsJoyCodes() throws Exception
  {
    WriteJoystickXml();
    SetPref("checkboxMupen", true);
    BecomeController();
    Tools.SDK = 10; // the controller image hands its touches to the joystick
    chat.ivController.dispatchTouchEvent(Touch(DOWN, 200, 240));
    chat.ivController.dispatchTouchEvent(Touch(MOVE, 260, 200)); // up 8 and right beyond the base, held at 10
    chat.ivController.dispatchTouchEvent(Touch(UP, 260, 200));
    // 600 + 8 * 6.4 = 651 and 900 + 10 * 6.4 = 964
    assertEquals("USINGXML" + MUPEN_RESET + "JOY0651DJOY0964D" + MUPEN_RESET, Sent(socket));
  }

  @Test
  public void HardwareKeysSendSymbolsAndBackCanBePrevented() throws Exception
  {
    BecomeController();
    // Each hardware key's down and up reach the peer as one symbol, followed by D or U.
    chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    // With this preference set, back is sent to the peer instead of leaving the screen, as the
    // last assertion checks.
    SetPref("checkboxPreventBackKey", true);
    chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals("}D}U0D0U", Sent(socket));
    assertNotNull(chat.findViewById(R.id.imageViewController)); // still on the controller screen
  }

  @Test
  public void TileIsScaledToTheScreenAroundItsCentre()
  {
    // An 800 x 480 layout on a 1600 x 480 screen: x doubles, y stays.
    Inputer.AddTile(96, 400, 120, 2, 2, 800, 480, 1600, 480);
    Tile tile = Inputer.GetTile(0);
    assertEquals(800, tile.fxpos, 0.001);
    assertEquals(120, tile.fypos, 0.001);
    assertEquals(4, tile.fxscale, 0.001);
    assertEquals(2, tile.fyscale, 0.001);
    assertEquals(700, tile.LEFT, 0.001); // 800 - 4 * 50 / 2
    assertEquals(900, tile.RIGHT, 0.001);
    assertEquals(70, tile.TOP, 0.001);
    assertEquals(170, tile.BOTTOM, 0.001);
  }
}
