package qualavex.btcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full screen host of the builder surface. MainGamePanel reads the controller to build or edit
 * from Inputer, which ControlSetup or Controllers' Edit fill in before starting this.
 */
public class ControllerBuilder extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		Tools.stat("ControllerBuilder", "width: " + display.getWidth() + ", height: " + display.getHeight());
		setContentView(new MainGamePanel(this, display.getWidth(), display.getHeight()));
	}
}
