/*
 * Callback pair for a joystick press and its release.
 */
package qualavex.btcontroller;

public interface JoystickClickedListener {
	void OnClicked();
	 
	void OnReleased();
}
