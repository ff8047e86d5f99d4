/*
 * Callbacks for joystick movement as pan and tilt, release, recentering and raw events.
 */
package qualavex.btcontroller;

import android.view.MotionEvent;

public interface JoystickMovedListener {
	void OnMoved(int pan, int tilt);

	void OnReleased();

	void OnReturnedToCenter();

	void ProcessEvent(MotionEvent event, int x , int y);
}
