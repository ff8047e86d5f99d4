package qualavex.btcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The builder help screen Controllers shows instead of the builder on the first edit. A tap
 * anywhere on it closes it.
 */
public class ControllerBuilderHelper extends Activity {

	LinearLayout buildhelperll;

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
		setContentView(R.layout.controlbuilderhelper);
		buildhelperll = (LinearLayout) findViewById(R.id.buildhelperll);
		buildhelperll.setOnClickListener(mllHelperListener);
	}
}
