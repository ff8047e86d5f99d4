/*
 * Holds program-wide static state for a virtual controller: the SoftKeyboard that receives key
 * events, the list of on-screen tiles, the d-pad layout and the joystick keycodes. The Send
 * methods forward presses and releases to softKeyboard and drop them without error until
 * SetInputer has supplied one. Tiles accumulate through AddTile, are read back by index with
 * GetTile and are emptied by ClearTiles. AddTile and ClearTiles keep iTileCount equal to the list
 * size.
 */
package qualavex.btcontroller;

import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class Inputer
{

  public static final int DISPATCH_KEY_FROM_IME = 1011;

  protected static boolean bJoystick; // does the currently loaded controller have a joystick

  protected static String  sControllerName;

  protected static String  sControllerImageFilename;

  public static SoftKeyboard softKeyboard = null;

  /**
   * Kept equal to tiles.size() by AddTile and ClearTiles; GetTile bounds-checks against it.
   */
  public static int iTileCount = 0;

  public static List<Tile> tiles = new ArrayList<Tile>();

  public static boolean bEditExisting = false;

  public static float dpad_xpos = 0;
  public static float dpad_ypos = 0;
  public static float dpad_xscale = 0;
  public static float dpad_yscale = 0;
  public static boolean bJoystickTileExists = false; // is there a joystick tile in the controller
                                                    // view

  public static float xmlScreenWidth = 0;
  public static float xmlScreenHeight = 0;

  /**
   * These defaults are restored by ResetJoystickCodes, but the character fields below are not
   * reset by it.
   */
  public static int iJoyUpKeycode = 600;
  public static int iJoyDownKeycode = 700;
  public static int iJoyLeftKeycode = 800;
  public static int iJoyRightKeycode = 900;

  public static int iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
  public static int iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
  public static int iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
  public static int iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;
  
  public static String cJoyUpKeycodeStandard = "œ";
  public static String cJoyDownKeycodeStandard = "•";
  public static String cJoyLeftKeycodeStandard = "™";
  public static String cJoyRightKeycodeStandard = "š";

  public static void ResetJoystickCodes()
  {
    iJoyUpKeycode = 600;
    iJoyDownKeycode = 700;
    iJoyLeftKeycode = 800;
    iJoyRightKeycode = 900;
    iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
    iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
    iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
    iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;
  }

  public static void SetInputer(SoftKeyboard _softKeyboard)
  {
    softKeyboard = _softKeyboard;
  }

  public static void SendKeyDown(int keyEventCode)
  {

    // With no receiver set, the event is dropped without error.
    if (softKeyboard != null)
    {
      Log.e("SendKeyDown", "SendKeyDown: " + keyEventCode);
      softKeyboard.keyDown(keyEventCode);
    }
  }

  public static void SendKeyUp(int keyEventCode)
  {

    if (softKeyboard != null)
    {
      Log.e("SendKeyUp", "SendKeyUp: " + keyEventCode);
      softKeyboard.keyUp(keyEventCode);
    }
  }

  /**
   * Sends 17 press-and-release pairs of keycode 53 on a new thread, three seconds apart. The stop
   * flag is set when i reaches 16, but that pass still sends before the loop ends.
   */
  public static void StartThread()
  {

    new Thread(new Runnable()
    {

      public void run()
      {
        boolean bContinue = true;
        int i = 0;

        Log.e("BluetoothChat", "dowork()");
        while (bContinue)
        {
          if (i > 15)
          {
            bContinue = false;
          }

          SendKeyDown(53);

          SendKeyUp(53);
          i++;

          try
          {
            Thread.sleep(3000);
          } catch (InterruptedException e1)
          {
            e1.printStackTrace();
          }
        }
      }
    }).start();

  }

  /**
   * Presses both keys in argument order; SendMultiKeyUP releases them in the same order.
   */
  public static void SendMultiKeyDown(int iKeyCode, int iKeyCode2)
  {

    if (softKeyboard != null)
    {
      Log.e("SendMultiKeyDown", "SendMultiKeyDown: " + iKeyCode + ", 2: " + iKeyCode2);

      softKeyboard.keyDown(iKeyCode);
      softKeyboard.keyDown(iKeyCode2);

    }
  }

  public static void SendMultiKeyUP(int iKeyCode, int iKeyCode2)
  {
    
    
    if (softKeyboard != null)
    {
      
      Log.e("SendMultiKeyUp", "SendMultiKeyUp: " + iKeyCode+ ", 2: "+iKeyCode2);
      softKeyboard.keyUp(iKeyCode);
      softKeyboard.keyUp(iKeyCode2);
    }
  }

  /**
   * The width and height parameters shadow the static xmlScreenWidth and xmlScreenHeight, so
   * adding a tile leaves those fields unchanged.
   */
  public static void AddTile(int iKeycode, float fxpos, float fypos, float fxscale, float fyscale, float xmlScreenWidth,
      float xmlScreenHeight, int ScreenWidth, int ScreenHeight)
  {
    Tile t = new Tile(iKeycode, fxpos, fypos, fxscale, fyscale, xmlScreenWidth, xmlScreenHeight, ScreenWidth,
        ScreenHeight);

    tiles.add(t);
    iTileCount++;
  }

  public static Tile GetTile(int iPosition)
  {
    // need to be careful about overruns
    // if parameter is not below count returns null
    if (iTileCount > iPosition)
    {
      return tiles.get(iPosition);
    } else
    {
      return null;
    }
  }

  public static void ClearTiles()
  {
    tiles.clear();
    iTileCount = 0;
  }

  public static void SetDpad(int dpad_typeID, float dpad_x_pos, float dpad_y_pos, float dpad_x_scale, float dpad_y_scale)
  {
    // A type ID of 0 means no joystick and any other value enables it; bJoystickTileExists is set
    // either way.
    bJoystick=(dpad_typeID==0)?false:true;
    dpad_xpos = dpad_x_pos;
    dpad_ypos = dpad_y_pos;
    dpad_xscale = dpad_x_scale;
    dpad_yscale = dpad_y_scale;

    bJoystickTileExists = true;

  }

  public static void SendAnalogKeyDown(String sJHighCode)
  {

    if (softKeyboard != null)
    {
      int iKeyCode = 0;
      try
      {
        iKeyCode = Integer.parseInt(sJHighCode);
      } catch (Exception e)
      {
      }

      // A string that fails to parse leaves the code at 0, so it is dropped, as is any code of 100
      // or less; for example "5" is ignored while "600" is pressed.
      if (iKeyCode > 100)
      {
        Log.e("SendKeyDown", "SendAnalogKeyDown: " + iKeyCode);
        softKeyboard.keyDown(iKeyCode);
      }
    }
  }

  public static void SendAnalogKeyUp(String skeyCode)
  {
    if (softKeyboard != null)
    {
      int iJoyCode = 0;
      try
      {
        iJoyCode = Integer.parseInt(skeyCode);
      } catch (Exception ex)
      {
        // Unlike SendAnalogKeyDown, a parse failure is logged and the release skipped, and any
        // parsed value, however small, is sent.
        Tools.stat("SendAnalogKeyUp", "Exception ocurred: skeyCode: " + skeyCode + ":" + ex.getMessage());
        return;
      }
      softKeyboard.keyUp(iJoyCode);
    }
  }
}
