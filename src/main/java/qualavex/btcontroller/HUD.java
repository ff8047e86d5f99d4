/*
 * A started Service that floats a small 160dp control window over other apps at the top-right of
 * the screen, with a translucent clickable box in its own window underneath. onCreate builds the
 * views and both windows, decodes every button bitmap into static fields, then calls StartThread,
 * whose background loop posts CheckKBConditions to the main handler every 3 s. CheckKBConditions
 * ticks two checkboxes for whether the SoftKeyboard input method is enabled and whether its
 * service is running. Once both hold, it stops polling, hides the checkboxes and shows the input
 * icon that the static SetHUD methods repaint. A long press on any control, or a tap on the box,
 * opens BluetoothChat; the X removes the windows and stops the service.
 */
package qualavex.btcontroller;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class HUD extends Service {

	/**
	 * Application context set in onCreate; the static keyboard checks read system services through
	 * it, so they need onCreate to have run first.
	 */
	static Context context;
	/**
	 * Created when the class loads, on the looper of the loading thread; the polling thread posts
	 * CheckKBConditions through it so the checkbox and icon changes run on that thread rather than
	 * the worker.
	 */
	static Handler mHandler = new Handler();
	/**
	 * Loop flag for the polling thread: set true when a loop starts, and false by
	 * CheckKBConditions on success, by the loop's own 101-check limit, by onDestroy and by
	 * KillServiceAndView.
	 */
	static boolean bContinue = true;
	
	RelativeLayout relativeLayout;
	TextView tvTitle;
	TextView tvCloseButton;
	/**
	 * Black at alpha 100 of 255 (about 39% opaque), shown in its own window sized to sit exactly
	 * under the controls window.
	 */
	TextView tvTransparentBox; 
	
	/**
	 * Static so the static CheckKBConditions can tick, untick and hide them.
	 */
	static CheckBox cbKBEnabled;
	static CheckBox cbKBActive;
    
    /**
     * Hidden until both keyboard conditions hold; from then on only its bitmap changes, via
     * SetHUDInputButtonTile and SetHUDInputButton.
     */
    private static ImageView ivInput;
    
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		Log.e("Hud", "HUD Started");
		
		 // Pixels per dp, used to size the windows and widths in dp; for example a density of 2.0
		 // makes the 160dp square 320 px wide.
		 float fdpiScale = getBaseContext().getResources().getDisplayMetrics().density;
		 
		 Log.e("onCreate", "fdpiScale:"+fdpiScale);
	    
	    relativeLayout = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams ltransparencyboxlayout = new RelativeLayout.LayoutParams((int) (160*fdpiScale), RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lokbuttonlayout = new RelativeLayout.LayoutParams((int) (160*fdpiScale), RelativeLayout.LayoutParams.WRAP_CONTENT); 
		RelativeLayout.LayoutParams lclosebuttonlayout = new RelativeLayout.LayoutParams((int) (160*fdpiScale), RelativeLayout.LayoutParams.WRAP_CONTENT); 
		RelativeLayout.LayoutParams ltitleparams = new RelativeLayout.LayoutParams((int) (160*fdpiScale), RelativeLayout.LayoutParams.WRAP_CONTENT); 
		
		context = getApplicationContext();
		
		tvTransparentBox = new TextView(this);
		tvTransparentBox.setBackgroundColor(Color.argb(100, 0,0,0));
		tvTransparentBox.setId(93);
		tvTransparentBox.setClickable(true);
		
		tvTitle = new TextView(this);
	    tvTitle.setTextColor(Color.WHITE);
	    tvTitle.setBackgroundColor(Color.argb(0, 0,0,0));
	    
	    tvTitle.setText(" Controller");
	    tvTitle.setTextSize(22);
	    // Id 1 is the anchor for the ALIGN_LEFT and BELOW rules further down, so the checkboxes
	    // and icon hang beneath the title.
	    tvTitle.setId(1);
	    
	    cbKBActive = new CheckBox(this);
	    
	    cbKBActive.setText("KB Active");
	    cbKBActive.setPadding(60, 0, 10, 0);
	    cbKBActive.setHeight(38);
	    cbKBActive.setBackgroundColor(Color.argb(0, 0,0,0));
	    cbKBActive.setId(105);	
	    
	    cbKBEnabled = new CheckBox(this);
	    
	    cbKBEnabled.setText("KB Enabled");
		// Id 103 is the anchor that places cbKBActive directly below this checkbox.
		cbKBEnabled.setId(103);
		cbKBEnabled.setPadding(60, 0, 10, 0);
		cbKBEnabled.setHeight(38);
		cbKBEnabled.setBackgroundColor(Color.argb(0, 0,0,0));
	    
	    tvCloseButton = new TextView(this);
	    
	    tvCloseButton.setText(" X  ");
	    tvCloseButton.setTypeface(Typeface.DEFAULT_BOLD);
	    tvCloseButton.setTextColor(Color.WHITE);
	    tvCloseButton.setTextSize(20);
	    tvCloseButton.setId(0);
	    
	    ivInput = new ImageView(this);
	    // Left padding scales with density (55dp) while the top padding is a raw 30 px, which
	    // keeps the icon roughly under the title text.
	    ivInput.setPadding((int) (55*fdpiScale), 30, 0, 0);
	    ivInput.setVisibility(View.INVISIBLE);
	    ivInput.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.btinputicon));
		
	    // Plain clicks: the X closes everything, and each checkbox opens a system screen for the
	    // user to change that condition.
	    tvCloseButton.setOnClickListener(mbtnCloseListener);
	    cbKBActive.setOnClickListener(mcbKBActiveListener);
	    cbKBEnabled.setOnClickListener(mcbKBEnabledListener);
	    
	    // A tap on the translucent box brings up BluetoothChat; FLAG_ACTIVITY_NEW_TASK is needed
	    // because a Service context has no activity task to start into.
	    tvTransparentBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Log.e("TextViewClick", "ONCLICK");
				
				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
			
			}
		});
	    
	    // Every long press below does the same as a tap on the box; returning true consumes the
	    // gesture so no ordinary click (such as closing or toggling) follows it.
	    ivInput.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {

				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				
				return true;
			}
		});
	    
	    tvCloseButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {

				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				
				return true;
			}
		});
	    
	    cbKBEnabled.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {

				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				
				return true;
			}
		});
	    
	    cbKBActive.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {

				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				
				return true;
			}
		});
	    
	    tvTitle.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {

				Intent mainIntent = new Intent(getApplicationContext(),BluetoothChat.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainIntent);
				
				return true;
			}
		});
	     		
		// register title textview w/in relative layout
		
		ltitleparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The title sits at the top-right corner of the layout, which matches the window's own
		// top-right gravity.
		ltitleparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lokbuttonlayout = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lokbuttonlayout.addRule(RelativeLayout.ALIGN_LEFT,  tvTitle.getId());
		lokbuttonlayout.addRule(RelativeLayout.BELOW,  tvTitle.getId());
				
		// cbKBEnabled goes directly under the title, left-aligned with it.
		lparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.ALIGN_LEFT,  tvTitle.getId());
		lparams.addRule(RelativeLayout.BELOW,  tvTitle.getId());
		       
		RelativeLayout.LayoutParams lkbactiveparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lkbactiveparams.addRule(RelativeLayout.ALIGN_LEFT,  tvTitle.getId());
		// cbKBActive stacks under cbKBEnabled rather than under the title.
		lkbactiveparams.addRule(RelativeLayout.BELOW,  cbKBEnabled.getId());
        
		RelativeLayout.LayoutParams lbtinputparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lbtinputparams.addRule(RelativeLayout.ALIGN_LEFT,  tvTitle.getId());
		// The icon takes the same spot under the title as cbKBEnabled; the two never show
		// together, because CheckKBConditions hides the checkboxes when it reveals the icon.
		lbtinputparams.addRule(RelativeLayout.BELOW,  tvTitle.getId());
		
		lclosebuttonlayout = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lclosebuttonlayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The X shares the title's top-right corner; it is added to the layout after the title, so
		// it is drawn over the title's right end.
		lclosebuttonlayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      
        // TYPE_SYSTEM_ALERT draws this window above other apps, which needs the system alert
        // window permission; WRAP_CONTENT is overridden by the fixed size set below.
        wmRelTouch_Params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
        		WindowManager.LayoutParams.WRAP_CONTENT, 
        		WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
                PixelFormat.TRANSLUCENT); 
        
        // Not focusable, so key events keep going to whatever app is underneath; NO_LIMITS lets
        // the window extend past the screen edges.
        wmRelTouch_Params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmRelTouch_Params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        wmRelTouch_Params.gravity = Gravity.RIGHT |  Gravity.TOP;
        wmRelTouch_Params.setTitle("sControllerNameArray");
        // A fixed 160dp square, so the layout's contents are clipped to this size whatever they
        // measure.
        wmRelTouch_Params.height = (int) (160*fdpiScale);
        wmRelTouch_Params.width = (int) (160*fdpiScale);
	
        
    // The FILL_PARENT sizes are replaced below by
    // the same 160dp square, so this box lies exactly under the control window.
    wmpTransparencyOverlay_Params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
    wmpTransparencyOverlay_Params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    wmpTransparencyOverlay_Params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    wmpTransparencyOverlay_Params.gravity = Gravity.RIGHT |Gravity.TOP;
    wmpTransparencyOverlay_Params.setTitle("sControllerNameArray");
    wmpTransparencyOverlay_Params.height = (int) (160*fdpiScale);
    wmpTransparencyOverlay_Params.width = (int) (160*fdpiScale);
    
    
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The box window is added first so the controls window, added afterwards, stacks on top of
        // it and receives taps where they overlap.
        wm.addView(tvTransparentBox, wmpTransparencyOverlay_Params);
        
        relativeLayout.addView(tvTitle, ltitleparams);
        
        relativeLayout.addView(cbKBEnabled, lparams);
        relativeLayout.addView(cbKBActive, lkbactiveparams);
        relativeLayout.addView(ivInput, lbtinputparams);
        // Added last so the X is drawn above the title it overlaps.
        relativeLayout.addView(tvCloseButton, lclosebuttonlayout);
        
        //      add button and textview to window
        wm.addView(relativeLayout,wmRelTouch_Params);
        
        // Decoded once and kept in static fields; both SetHUD methods only swap references to
        // these, so nothing is decoded per key press.
        bMap_btn_a = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_a);
        bMap_btn_b = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_b);
		bMap_btn_x = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_x);
		bMap_btn_y = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_y);
		bMap_btn_select = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_select);
		bMap_btn_start = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_start);
		bMap_dpad_up = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_up);
		bMap_dpad_down = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_down);
		bMap_dpad_left = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_left);
		bMap_dpad_right = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_right);
		bMap_dpad_leftup = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_leftup);
		bMap_dpad_rightup = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_rightup);
		bMap_dpad_leftdown = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_leftdown);
		bMap_dpad_rightdown = BitmapFactory.decodeResource(context.getResources(),R.drawable.dpad_rightdown);
		bMap_btn_lshoulder = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_lshoulder);
		bMap_btn_rshoulder = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_rshoulder);
		bMap_btn_l2shoulder = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_l2shoulder);
		bMap_btn_r2shoulder = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_r2shoulder);
		bMap_btn_0 = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_0);
		bMap_btn_1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_1);
		bMap_btn_2 = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_2);
		bMap_btn_3 = BitmapFactory.decodeResource(context.getResources(),R.drawable.btn_3);

        // Polling starts only after the checkboxes and icon exist, since CheckKBConditions touches
        // them on its first run.
        StartThread();
        
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This ends the polling loop, after its current 3 s sleep, and removes the overlay windows
		// unless KillServiceAndView already did.
		bContinue = false;
		if (wm != null) {
			wm.removeView(tvTransparentBox);
			wm.removeView(relativeLayout);
		}
	}
	
	/**
	 * Scans the enabled input methods for a service name ending in "btcontroller.SoftKeyboard" and
	 * stops at the first match; an empty list yields false.
	 */
	private static boolean IsKeyboardEnabled() {
        
    	Log.e("HUD.IsKeyboardEnabled","Checking if kb enabled");
    	
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	List<InputMethodInfo> imList = imm.getEnabledInputMethodList();

    	for (int i = 0; i < imList.size(); i++)
    	{   
    		String sImeServiceName = imList.get(i).getServiceName().toString();
    		
    		Log.e("HUD.IsKeyboardEnabled","Service: "+sImeServiceName);
    		
    		if (sImeServiceName.endsWith("btcontroller.SoftKeyboard") == true) {
    			Log.e("HUD.IsKeyboardEnabled","kb enabled");
    			return true;
    		}
    		
    	}
    		
    	Log.e("HUD.IsKeyboardEnabled","kb NOT enabled");
    	    		
    	return false;
    	
    }
        	    
    /**
     * Opens the system input-method settings, where the user can enable the keyboard; any
     * exception from starting the activity is logged instead of thrown.
     */
    private void LaunchKeyboardSettingsScreen() {
    	

		Log.e("LaunchKeyboardSettingsScreen","Launching kb settings");
		
		try {
			Intent enableIntent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS); 
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableIntent); 
		} catch (Exception e1) 
		{
			Log.e("LaunchKeyboardSettingsScreen","Exception: "+e1.getMessage().toString());
		}
			
	}
    
    /**
     * Shows the system input-method picker so the user can switch the active keyboard to this one.
     */
    private void LaunchInputMethodScreen() {
     	

		Log.e("LaunchInputMethodScreen","Launching Input selection");
		
		try {
			InputMethodManager im =  (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
	    	 
	    	im.showInputMethodPicker();
		} catch (Exception e1) 
		{
			Log.e("LaunchInputMethodScreen","Exception: "+e1.getMessage().toString());
		}
			
	}
    
    /**
     * Looks through at most 50 running services for the exact class name, ignoring case; a
     * keyboard service beyond the first 50 reported would read as not running.
     */
    public static boolean IsKeyboardRunningServices() {
        
    
    	Log.e("HUD.IsKeyboardRunningServices","Checking if kb active");
    	
    	ActivityManager manager; 
    	
        manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
        List<ActivityManager.RunningServiceInfo> lServices = manager.getRunningServices(50);
        Iterator<ActivityManager.RunningServiceInfo> itServices = lServices.iterator(); 
            
        while(itServices.hasNext()){ 
            ActivityManager.RunningServiceInfo runningServiceInfo = itServices.next();
            
            // An exception on one entry is logged and the scan moves on to the next service
            // instead of failing the whole check.
            try {
            	String sClassName = runningServiceInfo.service.getClassName();
                Log.e("HUD.getRunningServices3",sClassName);
                if (sClassName.equalsIgnoreCase("qualavex.btcontroller.SoftKeyboard")) {
                	Log.e("HUD.IsKeyboardRunningServices","kb active");
                	return true;
                }
            } catch (Exception e1) {
            	Log.e("HUD.IsKeyboardRunningServices","Exception: "+e1.getMessage().toString());
            }
          } 
        
		Log.e("HUD.IsKeyboardRunningServices","kb NOT active"); 
		return false;
    	    
    }
    
    /**
     * Runs on the handler's thread because it changes views. Both checks run every time and their
     * results are copied into the checkboxes; it returns true only when both hold. Example:
     * keyboard enabled but its service not running leaves cbKBEnabled ticked, cbKBActive unticked,
     * returns false, and polling continues.
     */
    public static boolean CheckKBConditions() {

    	boolean bReturn = true;
    	Log.e("CheckKBConditions","Checking kb conditions threaded");
    	boolean bIsKBEnabled = IsKeyboardEnabled();
    	boolean bIsKBActive = IsKeyboardRunningServices();
    	
    	if (bIsKBEnabled)
    		cbKBEnabled.setChecked(true);
    	else
    		cbKBEnabled.setChecked(false);
	    	
	    if (bIsKBActive)
	    	cbKBActive.setChecked(true);
	    else
	    	cbKBActive.setChecked(false);
		
    	if (bIsKBEnabled == true && bIsKBActive == true) {
			bReturn = true;
			// Success ends polling after the loop's current sleep; nothing here shows the
			// checkboxes again, so the switch to the input icon happens only once per loop.
			bContinue = false;
			
			cbKBEnabled.setVisibility(View.INVISIBLE);
			cbKBActive.setVisibility(View.INVISIBLE);
			
			ivInput.setVisibility(View.VISIBLE);
			
		}
			
		else
			bReturn = false;
    		
    	return bReturn;
    
    }
    
    /**
     * Filled in onCreate; until then they are null, and setting a null bitmap simply clears the
     * icon.
     */
    private static Bitmap bMap_btn_a;
    private static Bitmap bMap_btn_b;
    private static Bitmap bMap_btn_x;
    private static Bitmap bMap_btn_y;
    private static Bitmap bMap_btn_select;
    private static Bitmap bMap_btn_start;
    private static Bitmap bMap_dpad_up;
    private static Bitmap bMap_dpad_down;
    private static Bitmap bMap_dpad_left;
    private static Bitmap bMap_dpad_right;
    private static Bitmap bMap_dpad_leftup;
    private static Bitmap bMap_dpad_rightup;
    private static Bitmap bMap_dpad_leftdown;
    private static Bitmap bMap_dpad_rightdown;
    private static Bitmap bMap_btn_lshoulder;
    private static Bitmap bMap_btn_rshoulder;
    private static Bitmap bMap_btn_l2shoulder;
    private static Bitmap bMap_btn_r2shoulder;
    private static Bitmap bMap_btn_0;
    private static Bitmap bMap_btn_1;
    private static Bitmap bMap_btn_2;
   	private static Bitmap bMap_btn_3;
   
    /**
     * Maps Android key codes to the matching tile; diagonal d-pad tiles have no key code here.
     * Before onCreate has run, ivInput is null and the NullPointerException is swallowed.
     */
    public static void SetHUDInputButtonTile(int iKeyCode) {
    	
    	try {
    	
    	if (iKeyCode == KeyEvent.KEYCODE_BUTTON_A) {
		 ivInput.setImageBitmap(bMap_btn_a); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_B) {
			ivInput.setImageBitmap(bMap_btn_b); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_X) {
			
			ivInput.setImageBitmap(bMap_btn_x); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_Y) {
			ivInput.setImageBitmap(bMap_btn_y); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			ivInput.setImageBitmap(bMap_btn_select); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_START) {
			ivInput.setImageBitmap(bMap_btn_start); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
			ivInput.setImageBitmap(bMap_dpad_up);
		}
		else if (iKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			ivInput.setImageBitmap(bMap_dpad_down); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			ivInput.setImageBitmap(bMap_dpad_left); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			ivInput.setImageBitmap(bMap_dpad_right); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_L1) {
			ivInput.setImageBitmap(bMap_btn_lshoulder); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_R1) {
			ivInput.setImageBitmap(bMap_btn_rshoulder); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_L2) {
			ivInput.setImageBitmap(bMap_btn_l2shoulder); 
		}
		else if (iKeyCode == KeyEvent.KEYCODE_BUTTON_R2) {
			ivInput.setImageBitmap(bMap_btn_r2shoulder); 
		}
		else { // otherwise set a random hud input icon
			// Any other key code gets one of four tiles at random: nextFloat is in [0,1), so times
			// 4 lies in [0,4) and the int cast gives 0 to 3; for example 0.6 gives 2.4, which
			// truncates to 2 and picks btn_2.
			Random rand = new Random();

		float fCase = rand.nextFloat() * 4;

		if ((int)fCase == 0)
			ivInput.setImageBitmap(bMap_btn_0); 
		else if ((int)fCase == 1)
			ivInput.setImageBitmap(bMap_btn_1); 
		else if ((int)fCase == 2)
			ivInput.setImageBitmap(bMap_btn_2); 
		else 
			ivInput.setImageBitmap(bMap_btn_3); 
		}
		
    	}
    	catch (NullPointerException e) { }
    	
    }

    /**
     * Matches exact, case-sensitive image names, including the four diagonals; an unknown name
     * leaves the icon unchanged, and a null name or a missing icon view raises a
     * NullPointerException that is swallowed.
     */
    public static void SetHUDInputButton(String sImage) {
    	
    	try {
    	
    	if (sImage.equals("btn_a"))
			ivInput.setImageBitmap(bMap_btn_a); 
		else if (sImage.equals("btn_b"))
			ivInput.setImageBitmap(bMap_btn_b); 
		else if (sImage.equals("btn_x"))
			ivInput.setImageBitmap(bMap_btn_x); 
		else if (sImage.equals("btn_y"))
			ivInput.setImageBitmap(bMap_btn_y); 
		else if (sImage.equals("btn_select"))
			ivInput.setImageBitmap(bMap_btn_select); 
		else if (sImage.equals("btn_start"))
			ivInput.setImageBitmap(bMap_btn_start);
		else if (sImage.equals("dpad_up"))
			ivInput.setImageBitmap(bMap_dpad_up);
		else if (sImage.equals("dpad_down"))
			ivInput.setImageBitmap(bMap_dpad_down); 
		else if (sImage.equals("dpad_left"))
			ivInput.setImageBitmap(bMap_dpad_left); 
		else if (sImage.equals("dpad_right"))
			ivInput.setImageBitmap(bMap_dpad_right); 
		else if (sImage.equals("dpad_leftup"))
			ivInput.setImageBitmap(bMap_dpad_leftup); 
		else if (sImage.equals("dpad_rightup"))
			ivInput.setImageBitmap(bMap_dpad_rightup); 
		else if (sImage.equals("dpad_leftdown"))
			ivInput.setImageBitmap(bMap_dpad_leftdown); 
		else if (sImage.equals("dpad_rightdown"))
			ivInput.setImageBitmap(bMap_dpad_rightdown); 
		else if (sImage.equals("btn_lshoulder"))
			ivInput.setImageBitmap(bMap_btn_lshoulder); 
		else if (sImage.equals("btn_rshoulder"))
			ivInput.setImageBitmap(bMap_btn_rshoulder); 
		else if (sImage.equals("btn_l2shoulder"))
			ivInput.setImageBitmap(bMap_btn_l2shoulder); 
		else if (sImage.equals("btn_r2shoulder"))
			ivInput.setImageBitmap(bMap_btn_r2shoulder); 
			
    	}
    	catch (NullPointerException e) { }
    	
    }
   
    /**
     * Each call starts a new background thread that resets bContinue to true; a second call while
     * a loop is running starts another loop sharing that same flag.
     */
    public static void StartThread() 
    {
    	Thread thread = new Thread(new Runnable(){
    		public void run() {
    		
    		Log.e("BluetoothChat","dowork()");
    		
    		bContinue = true;

    		int iCount = 0;

    		while (bContinue == true) {

				// The limit is tested before the post, so the iteration that trips it still posts.
				// With iCount running from 0 to 101 that makes 102 checks, about 306 s of polling
				// at 3 s apart, unless CheckKBConditions stops it sooner.
				if (iCount > 100) bContinue = false;
				
				// Only the post happens on this thread; the check itself runs later on the
				// handler's looper.
				mHandler.post(new Runnable() {
					
				public void run() {
				
					CheckKBConditions();

				}
				});
				
				iCount++;
				
				try {
					// A 3 s pause between checks; the flag is only read again after this sleep, so
					// stopping can take up to 3 s to take effect.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				};
				
			}

    		}});
    	
    	thread.start();
    	
    }
    
    /**
     * Stops polling, removes both overlay windows, then asks the system to stop this service by
     * action and package name. Nulling wm makes onDestroy skip the window removal.
     */
    private void KillServiceAndView() {
   	 
   	 //		- kill thread
   	 
   	 bContinue = false;
   	 
   	 // - hide overlay
   	 
   	 if(wm != null){
	    	 wm.removeView(tvTransparentBox);
	        wm.removeView(relativeLayout);
	        wm = null;
   	 }

   	 
   	 Intent serviceIntent = new Intent();
   	 serviceIntent.setAction("qualavex.btcontroller.HUD");
   	 serviceIntent.setPackage(getPackageName());
   	 
   	 // A failure to stop the service is only printed, so the windows are already gone even if the
   	 // service keeps running.
   	 try {
   	 getApplicationContext().stopService(serviceIntent);
   	 } catch (Exception e) {
			e.printStackTrace();
		}

		
   	 
	}

	/**
	 * Null after KillServiceAndView; both removal paths check it so the windows are removed at
	 * most once.
	 */
	WindowManager wm;

	WindowManager.LayoutParams wmRelTouch_Params;
	WindowManager.LayoutParams wmpTransparencyOverlay_Params;
	
 	/**
   	 * Handles the button click for the close (X) button.  
   	 */
   	 private OnClickListener mbtnCloseListener = new OnClickListener() {
   		 public void onClick(View v) {  			 
   			 Log.e("HUD", "X mbtnCloseListener clicked");
   			 // Closing removes the windows first and then stops the service, which in turn runs
   			 // onDestroy.
   			 KillServiceAndView();
   		 }
   	 };

   	/**
   	 * The framework has already toggled the box by the time this runs; flipping it back keeps the
   	 * tick tied to the polled state, not to the user's tap, before the settings screen opens.
   	 */
   	private OnClickListener mcbKBEnabledListener = new OnClickListener() {
  		 public void onClick(View v) {  			 
  			 
  			 Log.e("HUD", "mcbKBEnabledListener clicked"+cbKBEnabled.isChecked());
  			 
  			 if (cbKBEnabled.isChecked() == true) {
 				cbKBEnabled.setChecked(false);
 			}
 			else if  (cbKBEnabled.isChecked() == false) {
 				cbKBEnabled.setChecked(true);
 			}
  			 
  			LaunchKeyboardSettingsScreen();
  		 }
  	 };
  	 
  	/**
  	 * Undoes the tap's toggle in the same way, so only CheckKBConditions sets this tick, then
  	 * opens the keyboard picker.
  	 */
  	private OnClickListener mcbKBActiveListener = new OnClickListener() {
  	  		 public void onClick(View v) {  			 
  	  			 
  	  			 Log.e("HUD", "mcbKBActiveListener clicked: "+cbKBActive.isChecked());
  	  			 
  	  			 if (cbKBActive.isChecked() == true) {
  	 				cbKBActive.setChecked(false);
  	 			}
  	 			else if  (cbKBActive.isChecked() == false) {
  	 				cbKBActive.setChecked(true);
  	 			}
  	  			 
  	  			 
  	  			LaunchInputMethodScreen();
  	  		 }
  	  	 };
    
}
