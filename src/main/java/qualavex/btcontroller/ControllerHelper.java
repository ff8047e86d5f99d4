package qualavex.btcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The help screen Controllers shows on its first visit. A tap anywhere on it closes it.
 */
public class ControllerHelper extends Activity {

	LinearLayout chelperll;

	private View.OnClickListener mllHelperListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			finish();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controllerhelper);
		chelperll = (LinearLayout) findViewById(R.id.chelperll);
		chelperll.setOnClickListener(mllHelperListener);
	}
}
