/*
 * Input method service that registers itself with Inputer on create and clears that registration
 * on destroy. While it is registered, keyDown and keyUp turn each key code into a key event on the
 * focused app's current input connection.
 */
package qualavex.btcontroller;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;

/**
 * The app's input method. While it runs, Inputer hands it the keys received from the controller,
 * and it sends them on to the app the user is playing through the current input connection.
 */
public class SoftKeyboard extends InputMethodService
{

  @Override
  public void onCreate()
  {
    super.onCreate();
    Tools.stat("SoftKeyboard", "onCreate");
    Inputer.SetInputer(this);
  }

  @Override
  public void onDestroy()
  {
    Tools.stat("SoftKeyboard", "onDestroy");
    // Cleared before super.onDestroy, while the service still exists.
    Inputer.SetInputer(null);
    super.onDestroy();
  }

  public void keyDown(int iKeyCode)
  {
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, iKeyCode));
  }

  public void keyUp(int iKeyCode)
  {
    getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, iKeyCode));
  }
}
