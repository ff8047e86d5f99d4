/*
 * Runs a Bluetooth game-controller link with two roles: the controller turns touches on a pad
 * image, hardware keys and a joystick view into short text messages, and the host turns received
 * messages into key events through Inputer. Touches go from onTouch or the joystick listener into
 * dumpEvent. From there they follow either the fixed-rectangle path (DetermineButtonPress and
 * DetermineMove, with held symbols in lPointerList) or, once a layout XML is loaded, the tile path
 * (DetermineButtonPressTile and DetermineMoveTile, with Pointer objects in pointerlist); both
 * paths end in sendMessage, which writes through BluetoothChatService. On the host, mHandler
 * receives MESSAGE_READ, removes control words and decodes the rest with DoKeyPress or
 * DoKeyPressTile, chosen by bXMLLoaded. Key messages are a symbol followed by D for press or U for
 * release, and the role dialog sends HOST or CONTROLLER so the peer takes the other role.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Main activity: connects over Bluetooth and acts either as host or as touch controller.
 */
public class BluetoothChat extends Activity implements View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	// Debugging
	private static final String TAG = "BluetoothChat";
	/**
	 * Gates the Log.i call for each state change in mHandler; the other diagnostics go through
	 * Tools.stat whatever its value.
	 */
	private static final boolean D = true;

	/**
	 * Set and started by BecomeHost only when the bHud preference is on; it carries the HUD action
	 * and this app's package name, so the service is resolved inside this app.
	 */
	public Intent serviceIntent;
	/**
	 * Looked up only in SetControllerImage when a controller XML preference is set, so it stays
	 * null until then; onTouch checks for null before forwarding events.
	 */
	JoystickView joystick;
	ImageView ivController;
	/**
	 * Result of XMLfromString in ProcessTiles; null when the text could not be parsed, in which
	 * case no tiles are added.
	 */
	Document dControllerXML;
	/**
	 * Chooses the tile-based paths over the fixed-rectangle ones: on the controller side in
	 * dumpEvent and DetermineMove, and on the host side in the MESSAGE_READ handler. ProcessTiles
	 * sets it after reading the layout file, and the host sets it when the USINGXML control word
	 * arrives.
	 */
	boolean bXMLLoaded = false;
	/**
	 * Parallel arrays loaded from resources: the symbol at index j in sKeyCodeArrayChars pairs
	 * with the Android key code string at the same index in sKeyCodeArrayValues. Lookups call
	 * Integer.parseInt on the values, so every entry must be a decimal integer or the lookup
	 * throws.
	 */
	String sKeyCodeArrayChars[];
	String sKeyCodeArrayValues[];
	/**
	 * Scratch values for DoKeyPress and DoKeyPressTile: iKeyCode holds the single or first key,
	 * iKeyCode2 holds the second key of a diagonal, and bMultiKey says whether both are sent.
	 */
	int iKeyCode = 0;
	int iKeyCode2 = 0;
	boolean bMultiKey = false;
	/**
	 * Loaded from preferences. When set, onKeyDown and onKeyUp remap the back key, and
	 * SendKeyToHost forwards only the back key, as symbol 0.
	 */
	boolean bPreventBackKey = false;
	/**
	 * Static vibration switches refreshed by onSharedPreferenceChanged; direction symbols follow
	 * bVibrateOnDirectionPress and everything else follows bVibrateOnButtonPress.
	 */
	private static boolean bVibrateOnButtonPress = true;
	private static boolean bVibrateOnDirectionPress = false;
	/**
	 * True only while the loaded layout has a dpad element. SetControllerImage clears it before
	 * ProcessTiles may set it again, and it decides whether the joystick view is shown and fed
	 * events.
	 */
	private static boolean bJoystick = false;
	/**
	 * Selects the joystick protocol: when set, moves send JOY messages with an encoded intensity;
	 * otherwise direction symbols are pressed and released like buttons.
	 */
	boolean bMupen = false;
	/**
	 * Tracks whether the link is up; it drives the connect and exit button icons and what those
	 * two buttons do when tapped.
	 */
	boolean bConnected = false;
	boolean bHasBluetooth = true;
	/**
	 * Vibration length passed to Vibrator.vibrate, which takes milliseconds.
	 */
	private int VIBRATE_LENGTH = 25;
	/**
	 * Preference that decides whether becoming host starts the HUD service.
	 */
	private boolean bHud = true;
	private SharedPreferences mPrefs;
	/**
	 * Which standard-mode joystick directions are held now, so each press is sent once and a
	 * release is sent only for a direction that was held.
	 */
	boolean bAnalogUp = false;
	boolean bAnalogDown = false;
	boolean bAnalogLeft = false;
	boolean bAnalogRight = false;
	/**
	 * Pan and tilt values strictly between -3 and 3 on both axes count as centred and release
	 * everything. The per-axis release test is inclusive. So with tilt 3 and pan 10 the stick is
	 * not centred, yet up and down are released while right is pressed.
	 */
	private int DEADZONE = 3;
	/**
	 * Read from preferences in onCreate; while true, the default layout XML and image are copied
	 * to external storage.
	 */
	boolean bFirstBoot = true;
	/**
	 * Base size in pixels of the joystick area; SetControllerImage multiplies it by the scaled
	 * dpad x and y scale to size the view.
	 */
	private int bmBaseHeight = 50;
	private int bmBaseWidth = 50;

	/**
	 * Indexed by the masked action code from MotionEvent, where the platform values run DOWN 0, UP
	 * 1, MOVE 2, CANCEL 3, OUTSIDE 4, POINTER_DOWN 5 and POINTER_UP 6; dumpEvent dispatches on
	 * these strings.
	 */
	private String[] names = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
			"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };

	/**
	 * Last position that triggered move handling, shared by every pointer; a MOVE sample is
	 * handled only when it lies more than DETECT_CHANGE_DISTANCE pixels from it on either axis.
	 */
	private int iPrevX = 0;
	private int iPrevY = 0;
	private final int DETECT_CHANGE_DISTANCE = 10; // 10 px

	/**
	 * Button rectangles in an 800 by 480 reference layout. ApplyRatioX and ApplyRatioY scale touch
	 * points into that space before testing, and bounds are inclusive on all sides. Where
	 * rectangles touch, such as x 128 shared by DPAD_U and DPAD_LU, the earlier test in
	 * DetermineButtonPress wins.
	 */
	private int BUTTON_X_LEFT = 564;
	private int BUTTON_X_RIGHT = 657;
	private int BUTTON_X_TOP = 131;
	private int BUTTON_X_BOTTOM = 231;

	private int BUTTON_Y_LEFT = 454;
	private int BUTTON_Y_RIGHT = 559;
	private int BUTTON_Y_TOP = 216;
	private int BUTTON_Y_BOTTOM = 318;

	private int BUTTON_A_LEFT = 665;
	private int BUTTON_A_RIGHT = 769;
	private int BUTTON_A_TOP = 211;
	private int BUTTON_A_BOTTOM = 318;

	private int BUTTON_B_LEFT = 564;
	private int BUTTON_B_RIGHT = 659;
	private int BUTTON_B_TOP = 299;
	private int BUTTON_B_BOTTOM = 403;

	private int BUTTON_START_LEFT = 359;
	private int BUTTON_START_RIGHT = 435;
	private int BUTTON_START_TOP = 18;
	private int BUTTON_START_BOTTOM = 102;

	private int BUTTON_SELECT_LEFT = 359;
	private int BUTTON_SELECT_RIGHT = 435;
	private int BUTTON_SELECT_TOP = 108;
	private int BUTTON_SELECT_BOTTOM = 187;

	private int BUTTON_L1_LEFT = 15;
	private int BUTTON_L1_RIGHT = 172;
	private int BUTTON_L1_TOP = 23;
	private int BUTTON_L1_BOTTOM = 79;

	private int BUTTON_L2_LEFT = 180;
	private int BUTTON_L2_RIGHT = 332;
	private int BUTTON_L2_TOP = 26;
	private int BUTTON_L2_BOTTOM = 79;

	private int BUTTON_R1_LEFT = 461;
	private int BUTTON_R1_RIGHT = 611;
	private int BUTTON_R1_TOP = 23;
	private int BUTTON_R1_BOTTOM = 81;

	private int BUTTON_R2_LEFT = 615;
	private int BUTTON_R2_RIGHT = 783;
	private int BUTTON_R2_TOP = 23;
	private int BUTTON_R2_BOTTOM = 81;

	/**
	 * D-pad rectangles in the same reference layout: four straight directions and four corner
	 * diagonals, each sent as a one- or two-character direction symbol.
	 */
	private int DPAD_L_LEFT = 33;
	private int DPAD_L_RIGHT = 128;
	private int DPAD_L_TOP = 224;
	private int DPAD_L_BOTTOM = 311;

	private int DPAD_R_LEFT = 215;
	private int DPAD_R_RIGHT = 315;
	private int DPAD_R_TOP = 224;
	private int DPAD_R_BOTTOM = 318;

	private int DPAD_U_LEFT = 128;
	private int DPAD_U_RIGHT = 214;
	private int DPAD_U_TOP = 118;
	private int DPAD_U_BOTTOM = 223;

	private int DPAD_D_LEFT = 130;
	private int DPAD_D_RIGHT = 214;
	private int DPAD_D_TOP = 313;
	private int DPAD_D_BOTTOM = 411;

	private int DPAD_LU_LEFT = 25;
	private int DPAD_LU_RIGHT = 128;
	private int DPAD_LU_TOP = 115;
	private int DPAD_LU_BOTTOM = 223;

	private int DPAD_RU_LEFT = 217;
	private int DPAD_RU_RIGHT = 314;
	private int DPAD_RU_TOP = 120;
	private int DPAD_RU_BOTTOM = 220;

	private int DPAD_LD_LEFT = 28;
	private int DPAD_LD_RIGHT = 125;
	private int DPAD_LD_TOP = 316;
	private int DPAD_LD_BOTTOM = 413;

	private int DPAD_RD_LEFT = 215;
	private int DPAD_RD_RIGHT = 320;
	private int DPAD_RD_TOP = 315;
	private int DPAD_RD_BOTTOM = 416;

	/**
	 * Tile-mode record of held keys per pointer slot; one Pointer can hold several symbols because
	 * overlapping tiles may all be pressed by one touch.
	 */
	ArrayList<Pointer> pointerlist;
	/**
	 * Fixed-mode record with one symbol per pointer slot, where an empty string means the slot
	 * holds no button. Removing a slot on release shifts later slots down by one.
	 */
	private List<String> lPointerList;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler switches on these values in msg.what; a what value with no matching case is
	 * ignored.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle key holding the text shown for a MESSAGE_TOAST.
	 */
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes that onActivityResult uses to tell the device picker result from the
	 * enable-Bluetooth result.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;

	/**
	 * Application context used for toasts raised from the handler and for preference lookups.
	 */
	Context context;
	/**
	 * Display size in pixels read in onCreate. ApplyRatioX and ApplyRatioY divide by it, and
	 * ProcessTiles and SetControllerImage use it to scale a layout from its XML screen size.
	 */
	int width = 0;
	int height = 0;
	Display display;
	/**
	 * True while the controller layout is shown; onTouch, key forwarding and the back key all
	 * check it.
	 */
	private boolean bControllerView = false;

	private Vibrator vibrator;
	/**
	 * Created in onCreate before any setupChat call, because setupChat hands it to every new
	 * BluetoothChatService. It is built on the UI thread, so its callbacks run there and may
	 * update views.
	 */
	private Handler mHandler;

	ImageView ivBTLogo;

	ImageView imageButtonConnect;
	ImageView imageButtonVisible;
	ImageView imageButtonHostOrController;
	ImageView imageButtonControllers;
	ImageView imageButtonSettings;
	ImageView imageButtonExit;

	/**
	 * The role dialog. ad is kept so that a HOST or CONTROLLER word from the peer can dismiss it.
	 */
	private AlertDialog.Builder alertbox;
	// AlertDialog
	private AlertDialog ad;

	// Intent
	Intent serverIntent;

	/**
	 * Host choice: HOST is sent first, which makes the peer become the controller, and then this
	 * device starts its HUD service.
	 */
	public DialogInterface.OnClickListener mHostListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sendMessage("HOST");
			BecomeHost();
		}
	};

	/**
	 * When connected, the button disconnects: the service is reset and replaced by a fresh one
	 * from setupChat. Otherwise it opens the device picker, whose address comes back through
	 * onActivityResult with REQUEST_CONNECT_DEVICE.
	 */
	private View.OnClickListener mbtnConnect = new View.OnClickListener() {
		public void onClick(View v) {
			if (bConnected) {
				bConnected = false;
				mChatService.Reset();
				setupChat();
				SetConnectAndExitButtons();
			} else {
				// Launch the DeviceListActivity to
				// see devices and do scan
				Intent serverIntent = new Intent(getApplicationContext(),
						DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
		}
	};

	private View.OnClickListener mbtnVisible = new View.OnClickListener() {
		public void onClick(View v) {
			ensureDiscoverable();
		}
	};

	private View.OnClickListener mbtnControllers = new View.OnClickListener() {
		public void onClick(View v) {
			Intent controllersActivity = new Intent(getBaseContext(),
					Controllers.class);
			startActivity(controllersActivity);

		}
	};

	private View.OnClickListener mbtnHostOrController = new View.OnClickListener() {
		public void onClick(View v) {
			HostOrControllerDialog();
		}
	};

	private View.OnClickListener mbtnSettings = new View.OnClickListener() {
		public void onClick(View v) {
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);

		}
	};

	/**
	 * While connected, exit only moves to the home screen, so the link stays up. Otherwise
	 * onDestroy stops the service and the process is killed.
	 */
	private View.OnClickListener mbtnExit = new View.OnClickListener() {
		public void onClick(View v) {
			if (bConnected) {
				LaunchHomeScreen();
			} else {
				BluetoothChat.this.onDestroy();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	/**
	 * Active only while Tools.bUnlocked is false: each touch sample is logged with its
	 * coordinates, and the Unlock screen opens on ACTION_UP, so one tap opens it once. Returning
	 * true claims the gesture, which the UP event needs in order to arrive here.
	 */
	private View.OnTouchListener mivBTLogo = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (!Tools.bUnlocked) {
				Tools.stat("BTLogoClick", "x:" + event.getX() + ", y:"
						+ event.getY());
				if (event.getAction() == MotionEvent.ACTION_UP)
					LaunchUnlock();
			}
			return true;
		}
	};

	/**
	 * Callbacks from the joystick view. Movement values go to DetermineJoystickMove. Raw touches
	 * go to dumpEvent with the view's offset, so their coordinates match the activity's. Release
	 * sends the analog key releases.
	 */
	private JoystickMovedListener _listener = new JoystickMovedListener() {

		public void OnMoved(int pan, int tilt) {
			DetermineJoystickMove(pan, tilt);
		}

		public void ProcessEvent(MotionEvent event, int jvLeft, int jvTop) {
			dumpEvent(event, jvLeft, jvTop);
		}

		@Override
		public void OnReleased() {
			ResetAnalog();
		}

		public void OnReturnedToCenter() {
		}
	};

	/**
	 * Builds the main screen and loads state in a set order. Window features go before
	 * setContentView, as the platform requires. The storage directory exists before the first-boot
	 * copies write into it. The handler exists before onStart or onResume can create the chat
	 * service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tools.stat(TAG, "+++ ON CREATE +++");
		Tools.SDK = Build.VERSION.SDK_INT;
		Tools.stat("OnCreate", "sdk:" + Tools.SDK);

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// KEEPS SCREEN ON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.btselect);

		CreateRequiredDirectories();

		sKeyCodeArrayChars = getResources().getStringArray(R.array.aKeyCodesChars);
		sKeyCodeArrayValues = getResources().getStringArray(R.array.aKeyCodesvalues);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// Called once by hand with a null key because the listener fires only on later changes;
		// the callback reloads every value whatever the key.
		onSharedPreferenceChanged(mPrefs, null);
		bConnected = false;

		CreateHandler();
		imageButtonConnect = (ImageView) findViewById(R.id.imageButtonConnect);
		imageButtonVisible = (ImageView) findViewById(R.id.imageButtonVisible);
		imageButtonHostOrController = (ImageView) findViewById(R.id.imageButtonHostOrController);
		imageButtonControllers = (ImageView) findViewById(R.id.imageButtonControllers);
		imageButtonSettings = (ImageView) findViewById(R.id.imageButtonSettings);
		imageButtonExit = (ImageView) findViewById(R.id.imageButtonExit);

		imageButtonHostOrController.setOnClickListener(mbtnHostOrController);
		imageButtonControllers.setOnClickListener(mbtnControllers);
		imageButtonSettings.setOnClickListener(mbtnSettings);
		imageButtonExit.setOnClickListener(mbtnExit);

		context = getApplicationContext();
		vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
		lPointerList = new ArrayList<String>();
		pointerlist = new ArrayList<Pointer>();

		ivBTLogo = (ImageView) findViewById(R.id.ivlogo);
		ivBTLogo.setOnTouchListener(mivBTLogo);

		// Get local Bluetooth adapter
		try {
			// getDefaultAdapter returns null on devices without Bluetooth; that case is handled
			// just below.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (NullPointerException npe) {
			Tools.stat("OnCreate", "npe: " + npe.getLocalizedMessage().toString());
		}

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			// Without an adapter, the connect and visible buttons get no listeners and are shown
			// greyed out and disabled.
			bHasBluetooth = false;
			DisableButtonIfNoBT();
		} else {
			imageButtonConnect.setOnClickListener(mbtnConnect);
			imageButtonVisible.setOnClickListener(mbtnVisible);
		}

		display = getWindowManager().getDefaultDisplay();
		// These sizes feed every coordinate scaling in this class: the reference-layout ratios,
		// the tile scaling and the joystick placement.
		width = display.getWidth();
		height = display.getHeight();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Tools.bUnlocked is loaded from the bRotateX preference. It decides the logo image, the
		// logo touch behaviour and whether first-boot defaults are saved.
		bFirstBoot = settings.getBoolean("bFirstBoot", true);
		Tools.bUnlocked = settings.getBoolean("bRotateX", false);

		// The default files are copied whenever the stored flag is true. This method writes the
		// flag and the default layout and image preferences back only when unlocked.
		if (bFirstBoot) {
			CopyDefaultControllerToSDCARD();
			CopyDefaultControllerImageToSDCARD();
			bFirstBoot = false;
			if (Tools.bUnlocked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("bFirstBoot", bFirstBoot);
				editor.putString("sControllerXml", "snes");
				editor.putString("sControllerImageFile", Environment.getExternalStorageDirectory()
								+ "/btcontroller/snescontroller_image.png");
				editor.commit();
			}
		}
		SetBackgroundImage();
		WhatsNew wn = new WhatsNew(this);
		wn.show();
		Tools.stat("OnCreate", "width: " + width + ", height: " + height);
	}

	/**
	 * Only swaps in the alternate logo when unlocked; otherwise the layout's own logo background
	 * is left as it is.
	 */
	private void SetBackgroundImage() {
		if (Tools.bUnlocked) {
			ivBTLogo.setBackgroundResource(R.drawable.btcontrollerlogo1);
		}
	}

	private void LaunchUnlock() {
		Intent iUnlock = new Intent(BluetoothChat.this, Unlock.class);
		startActivity(iUnlock);
	}

	/**
	 * Builds the handler for BluetoothChatService callbacks. State changes update the buttons and
	 * prompt for a role, read data is split into control words and key input, and name and toast
	 * messages are shown to the user.
	 */
	private void CreateHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					if (D)
						Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
					// Once connected, the user is asked for a role right away; the peer's HOST or
					// CONTROLLER word may close this dialog before the user answers.
					case BluetoothChatService.STATE_CONNECTED:
						Tools.stat(TAG, "------------STATE_CONNECTED------------");
						Toast.makeText(context, "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
						Tools.stat(TAG, "msg:" + mConnectedDeviceName);
						bConnected = true;
						SetConnectAndExitButtons();
						HostOrControllerDialog();
						break;
					case BluetoothChatService.STATE_CONNECTING:
						Tools.stat(TAG, "------------STATE_CONNECTING------------");
						break;
					// There is no break here: STATE_LISTEN falls through, so it also clears
					// bConnected and resets the buttons as STATE_NONE does.
					case BluetoothChatService.STATE_LISTEN:
						Tools.stat(TAG, "------------STATE_LISTEN------------");
					case BluetoothChatService.STATE_NONE:
						Tools.stat(TAG, "------------STATE_NONE------------");
						bConnected = false;
						SetConnectAndExitButtons();
						break;
					default:
						Tools.stat(TAG, "------------UNKNOWN_STATE------------");
						Tools.stat(TAG, "State:" + msg.arg1);
					}
					break;
				case MESSAGE_READ:
					// arg1 is the number of valid bytes in the buffer. The string is built with
					// the platform default charset, as getBytes in sendMessage uses on the sending
					// side.
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					Tools.stat("readMessage", "msg: " + readMessage);
					// Control words are handled and dropped first. Other text is key input, which
					// is replayed only when Inputer has a soft keyboard and is otherwise just
					// logged.
					if (!CheckForControlMessages(readMessage)) {
						if (Inputer.softKeyboard != null) {
							if (!bXMLLoaded) {
								DoKeyPress(readMessage);
							} else {
								DoKeyPressTile(readMessage);
							}
						} else {
							Tools.stat("ReadMessage", "Input softKeyboard is null");
						}
					}
					break;
				case MESSAGE_DEVICE_NAME:
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(
							context,
							"Connected to " + mConnectedDeviceName,
							Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(context, msg.getData().getString(TOAST),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

			// Matches only a whole message equal to a control word. HOST from the peer makes this
			// device the controller and CONTROLLER makes it the host, each closing an open role
			// dialog. USINGXML switches the host to tile decoding. Anything else returns false, so
			// the caller treats it as keys.
			private boolean CheckForControlMessages(String sControlMessage) {
				boolean returnVal = false;
				if (sControlMessage.equals("HOST")) {
					if (ad != null) {
						ad.dismiss();
					}
					returnVal = true;
					BecomeController();
				} else if (sControlMessage.equals("CONTROLLER")) {
					if (ad != null) {
						ad.dismiss();
					}
					returnVal = true;
					BecomeHost();
				} else if (sControlMessage.equals("USINGXML")) {
					bXMLLoaded = true;
					returnVal = true;
				}
				return returnVal;
			}
		};
	}

	/**
	 * Makes the btcontroller folder on external storage, which ProcessTiles and the first-boot
	 * copies use; the result of mkdirs is not checked.
	 */
	private void CreateRequiredDirectories() {
		String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
		File fImageDir = new File(strExternalDataDir, "btcontroller");
		if (fImageDir.exists() == false) {
			Tools.stat("CreateRequiredDirectories", "Creating sdcard dirs");
			fImageDir.mkdirs();
		}
	}

	/**
	 * If Bluetooth is off, the enable request is launched and setupChat waits for
	 * onActivityResult. Otherwise a service is created only when none exists, so a restart reuses
	 * the existing one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Tools.stat(TAG, "++ ON START ++");
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// Otherwise, setup the chat session
			} else {
				Tools.stat("onStart", "Bluetooth is enabled, setupChat()");
				if (mChatService == null)
					setupChat();
			}
		} else {
			Tools.stat("onStart", "no bluetooth");
		}
	}

	/**
	 * Refreshes the buttons, rebinds their listeners, and makes sure a service exists and is
	 * listening; this also covers returning from the enable-Bluetooth screen.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		Tools.stat(TAG, "+ ON RESUME +");
		SetConnectAndExitButtons();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			bHasBluetooth = false;
			DisableButtonIfNoBT();
		} else {
			imageButtonConnect.setOnClickListener(mbtnConnect);
			imageButtonVisible.setOnClickListener(mbtnVisible);
			// Performing this check in onResume() covers the case in which BT
			// was
			// not enabled during onStart(), so we were paused to enable it...
			// onResume() will be called when ACTION_REQUEST_ENABLE activity
			// returns.
			if (mChatService == null)
				setupChat();
			// mChatService is non-null here because setupChat has just run if it was null. start
			// is called from nowhere else in this class, so a new service begins listening only
			// here.
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				// Start the Bluetooth chat service
				mChatService.start();
			}
		}
		SetBackgroundImage();
	}

	/**
	 * Acts only when bHasBluetooth is false: it swaps in the disabled icons for connect and
	 * visible and disables both buttons.
	 */
	private void DisableButtonIfNoBT() {
		if (!bHasBluetooth) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			imageButtonConnect.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_connect_bad));
			imageButtonVisible.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_visible_bad));
			imageButtonConnect.setEnabled(false);
			imageButtonVisible.setEnabled(false);
		}
	}

	/**
	 * Icons follow bConnected: disconnect and hide while connected, otherwise connect and exit,
	 * matching what mbtnConnect and mbtnExit do in each state.
	 */
	private void SetConnectAndExitButtons() {
		if (bConnected) {
			imageButtonExit.setImageResource(R.drawable.states_btn_hide);
			imageButtonConnect.setImageResource(R.drawable.states_btn_disconnect);
		} else {
			imageButtonExit.setImageResource(R.drawable.states_btn_exit);
			imageButtonConnect.setImageResource(R.drawable.states_btn_connect);
		}
	}

	/**
	 * Replaces mChatService with a new instance bound to mHandler. It does not stop an old one, so
	 * callers that may hold one reset or stop it first; start runs later from onResume.
	 */
	private void setupChat() {
		Tools.stat("setupChat", "Starting chat service");
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Tools.stat(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		Tools.stat(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		// Cleared so that onStart and onResume build a new service if the activity is used again.
		// The exit button and the menu also call this method directly, and the null checks let it
		// run twice.
		mChatService = null;

		if (vibrator != null) {
			vibrator.cancel();
		}
		vibrator = null;
		mConnectedDeviceName = null;
		mBluetoothAdapter = null;
		Tools.stat(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Requests 300 seconds of discoverability through the system dialog; the request is skipped
	 * when the adapter is already connectable and discoverable.
	 */
	private void ensureDiscoverable() {
		Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Last touch coordinates computed in dumpEvent, offset by the joystick view's position when
	 * the event came from that view.
	 */
	private int lx, ly;

	/**
	 * Touches on the controller image itself need no offset.
	 */
	private void dumpEvent(MotionEvent event) {
		dumpEvent(event, 0, 0);
	}

	/** Routes a touch event to the button or tile handlers */
	private void dumpEvent(MotionEvent event, int jvLeft, int jvTop) {
		// Builds a text description of every pointer, then dispatches the event: MOVE checks every
		// pointer, while press and release use the pointer that caused the action.
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		// ACTION_MASK strips the pointer index bits; for example, action 0x0105 gives code 5,
		// POINTER_DOWN.
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_").append(names[actionCode]);

		// For POINTER_DOWN and POINTER_UP the index sits above ACTION_POINTER_ID_SHIFT, so 0x0105
		// gives pid 1. For DOWN and UP, pid stays 0, the first pointer.
		int pid = 0;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			pid = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			sb.append("(pid ").append(
					action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")");
		}
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#").append(i);
			sb.append("(pid ").append(event.getPointerId(i));

			lx = (int) event.getX(i) + jvLeft;
			ly = (int) event.getY(i) + jvTop;

			sb.append(")=").append(lx);
			sb.append(",").append(ly);
			if (i + 1 < event.getPointerCount())
				sb.append(";");
		}

		// Position of the acting pointer, used below for DOWN and UP; pid serves as an index into
		// this event's pointers.
		lx = (int) event.getX(pid) + jvLeft;
		ly = (int) event.getY(pid) + jvTop;

		// Each pointer is compared with one shared last position. With iPrev at (100,100), a
		// pointer at (105,112) passes because 112 exceeds 110, and it then becomes the reference
		// for the pointers after it.
		if (names[actionCode].equals("MOVE")) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				lx = (int) event.getX(i) + jvLeft;
				ly = (int) event.getY(i) + jvTop;
				if (lx > iPrevX + DETECT_CHANGE_DISTANCE
						|| lx < iPrevX - DETECT_CHANGE_DISTANCE
						|| ly > iPrevY + DETECT_CHANGE_DISTANCE
						|| ly < iPrevY - DETECT_CHANGE_DISTANCE) {
					iPrevX = lx;
					iPrevY = ly;
					if (bXMLLoaded) {
						DetermineMoveTile(i, lx, ly);
					} else {
						DetermineMove(i, lx, ly);
					}
				}
			}
		} else if ("DOWN".equals(names[actionCode])
				|| "UP".equals(names[actionCode])
				|| "POINTER_DOWN".equals(names[actionCode])
				|| "POINTER_UP".equals(names[actionCode])) {
			if (bXMLLoaded) {
				DetermineButtonPressTile(pid, names[actionCode], lx, ly);
			} else {
				DetermineButtonPress(pid, names[actionCode], lx, ly);
			}
		}
	}

	/**
	 * Tile-mode press or release. POINTER variants are treated like the plain ones. One empty
	 * Pointer slot is appended when iPointer is not yet covered, so a call adds at most one slot.
	 */
	private void DetermineButtonPressTile(int iPointer, String sAction, int x, int y) {
		String sSymbol;
		if (sAction.equals("POINTER_UP"))
			sAction = "UP";
		else if (sAction.equals("POINTER_DOWN"))
			sAction = "DOWN";
		if (iPointer >= pointerlist.size())
			pointerlist.add(new Pointer());

		// A release sends U for every key this pointer holds and then removes its slot, which
		// shifts later slots down.
		if (sAction.equals("UP")) {
			ReleasePointerKeys(iPointer);
		} else if (sAction.equals("DOWN")) {
			// Every tile containing the point, edges included, is tested, so overlapping tiles
			// each press their own key. The tile's key code is mapped to a symbol through the
			// parallel arrays, with the first match winning; a code with no symbol sends nothing.
			for (int i = 0; i < Inputer.iTileCount; i++) {
				if (x >= Inputer.tiles.get(i).LEFT
						&& x <= Inputer.tiles.get(i).RIGHT
						&& y >= Inputer.tiles.get(i).TOP
						&& y <= Inputer.tiles.get(i).BOTTOM) {
					int iKeycodeTile = Inputer.tiles.get(i).iKeycode;
					sSymbol = "";
					for (int j = 0; j < sKeyCodeArrayValues.length; j++) {
						if (iKeycodeTile == Integer.parseInt(sKeyCodeArrayValues[j])) {
							sSymbol = sKeyCodeArrayChars[j];
							break;
						}
					}
					if (sSymbol != "") {
						Tools.stat("DetermineButtonPressTile", "strSymbol: " + sSymbol);
						// Symbols starting with a are logged here and again in sendMessage, which
						// does not transmit them.
						if (sSymbol.startsWith("a"))
							Tools.stat("BTChat", "a send detected");
						PressIfNotDownTile(sSymbol.toString(), iPointer);
					}
				}
			}
		}
	}

	/**
	 * Walks the held keys from last to first, sending each symbol with U and clearing it, then
	 * drops the slot. pointerlist.get throws for an index beyond the list.
	 */
	private void ReleasePointerKeys(int iPointer) {
		Pointer tmpPointer = pointerlist.get(iPointer);
		for (int j = tmpPointer.GetSize() - 1; j >= 0; j--) {
			sendMessage(tmpPointer.GetKeyDown(j) + "U");
			tmpPointer.ClearKeyDown(j);
		}
		RemovePointerFromListTile(iPointer);
	}

	/**
	 * Tile-mode move. Each key this pointer holds is released once the point leaves that key's
	 * tile, and then a DOWN at the new point presses whatever tile lies there. PressIfNotDownTile
	 * skips a symbol that any pointer still holds, so moving within a tile sends nothing new.
	 */
	private void DetermineMoveTile(int iPointer, int x, int y) {
		if (iPointer < pointerlist.size()) {
			Pointer tmpPointer = pointerlist.get(iPointer);
			if (tmpPointer.GetSize() > 0) {
				for (int j = 0; j < tmpPointer.GetSize(); j++) {
					// Only the first character of the held symbol is compared when mapping it back
					// to a key code, and the first tile with that key code supplies the bounds.
					char sKeycode = tmpPointer.GetKeyDown(j).charAt(0);
					String sKeyCodeTMP;
					int iKeyCodeTile;
					int iPosition = -1;
					iKeyCodeTile = -1;
					try {
						for (int k = 0; k < sKeyCodeArrayChars.length; k++) {
							sKeyCodeTMP = sKeyCodeArrayChars[k].toString();
							if (sKeyCodeTMP.charAt(0) == sKeycode) {
								iKeyCodeTile = Integer.parseInt(sKeyCodeArrayValues[k]);
								break;
							}
						}
					} catch (Exception e) {
						Tools.stat("MoveTile",
								"charat0 error sKeycode:" + sKeycode + ", " + e.getMessage().toString());
					}

					// The bounds stay 0 when no tile is found, so any point other than (0,0)
					// counts as outside and the key is released.
					float iLEFT = 0;
					float iRIGHT = 0;
					float iTOP = 0;
					float iBOTTOM = 0;

					if (iKeyCodeTile != -1) {
						for (int k = 0; k < Inputer.iTileCount; k++) {
							if (Inputer.tiles.get(k).iKeycode == iKeyCodeTile) {
								iPosition = k;
								break;
							}
						}
					}
					if (iPosition != -1) {
						iLEFT = Inputer.tiles.get(iPosition).LEFT;
						iRIGHT = Inputer.tiles.get(iPosition).RIGHT;
						iTOP = Inputer.tiles.get(iPosition).TOP;
						iBOTTOM = Inputer.tiles.get(iPosition).BOTTOM;
					}

					// Release the key once the pointer has left its tile
					if (!(x >= iLEFT && x <= iRIGHT && y >= iTOP && y <= iBOTTOM)) {
						sendMessage(sKeycode + "U");
						tmpPointer.ClearKeyDown(j);
					}
				}
				DetermineButtonPressTile(iPointer, "DOWN", x, y);
			} else {
				DetermineButtonPressTile(iPointer, "DOWN", x, y);
			}
		} else {
			DetermineButtonPressTile(iPointer, "DOWN", x, y);
		}
	}

	/**
	 * Fixed-mode move. A pointer holding a button sends its release when the scaled point leaves
	 * that button's rectangle, and its slot becomes empty. The new spot is not pressed in the same
	 * call; the next move beyond 10 pixels finds the empty slot and goes to DetermineButtonPress.
	 * A pointer with an empty slot presses at once.
	 */
	private void DetermineMove(int iPointer, int x, int y) {
		int rx;
		int ry;
		String sLastButtonDown = "";
		if (lPointerList.size() > iPointer)
			sLastButtonDown = lPointerList.get(iPointer);
		// Slots are compared by identity. This matches because they only ever hold string literals
		// from this class, and equal literals are one interned object.
		if (sLastButtonDown != "") {
			rx = ApplyRatioX(x);
			ry = ApplyRatioY(y);
			if (sLastButtonDown == "X") {
				if (rx < BUTTON_X_LEFT || rx > BUTTON_X_RIGHT || ry < BUTTON_X_TOP
						|| ry > BUTTON_X_BOTTOM) {
					sendMessage("XU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "Y") {
				if (rx < BUTTON_Y_LEFT || rx > BUTTON_Y_RIGHT || ry < BUTTON_Y_TOP
						|| ry > BUTTON_Y_BOTTOM) {
					sendMessage("YU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "A") {
				if (rx < BUTTON_A_LEFT || rx > BUTTON_A_RIGHT || ry < BUTTON_A_TOP
						|| ry > BUTTON_A_BOTTOM) {
					sendMessage("AU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "B") {
				if (rx < BUTTON_B_LEFT || rx > BUTTON_B_RIGHT || ry < BUTTON_B_TOP
						|| ry > BUTTON_B_BOTTOM) {
					sendMessage("BU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "S") {
				if (rx < BUTTON_START_LEFT || rx > BUTTON_START_RIGHT
						|| ry < BUTTON_START_TOP || ry > BUTTON_START_BOTTOM) {
					sendMessage("SU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "L") {
				if (rx < BUTTON_SELECT_LEFT || rx > BUTTON_SELECT_RIGHT
						|| ry < BUTTON_SELECT_TOP || ry > BUTTON_SELECT_BOTTOM) {
					sendMessage("LU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "<") {
				if (rx < DPAD_L_LEFT || rx > DPAD_L_RIGHT || ry < DPAD_L_TOP
						|| ry > DPAD_L_BOTTOM) {
					sendMessage("<U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == ">") {
				if (rx < DPAD_R_LEFT || rx > DPAD_R_RIGHT || ry < DPAD_R_TOP
						|| ry > DPAD_R_BOTTOM) {
					sendMessage(">U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "^") {
				if (rx < DPAD_U_LEFT || rx > DPAD_U_RIGHT || ry < DPAD_U_TOP
						|| ry > DPAD_U_BOTTOM) {
					sendMessage("^U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "V") {
				if (rx < DPAD_D_LEFT || rx > DPAD_D_RIGHT || ry < DPAD_D_TOP
						|| ry > DPAD_D_BOTTOM) {
					sendMessage("VU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "<^") {
				if (rx < DPAD_LU_LEFT || rx > DPAD_LU_RIGHT || ry < DPAD_LU_TOP
						|| ry > DPAD_LU_BOTTOM) {
					sendMessage("<^U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "<V") {
				if (rx < DPAD_LD_LEFT || rx > DPAD_LD_RIGHT || ry < DPAD_LD_TOP
						|| ry > DPAD_LD_BOTTOM) {
					sendMessage("<VU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == ">^") {
				if (rx < DPAD_RU_LEFT || rx > DPAD_RU_RIGHT || ry < DPAD_RU_TOP
						|| ry > DPAD_RU_BOTTOM) {
					sendMessage(">^U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == ">V") {
				if (rx < DPAD_RD_LEFT || rx > DPAD_RD_RIGHT || ry < DPAD_RD_TOP
						|| ry > DPAD_RD_BOTTOM) {
					sendMessage(">VU");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "[") {
				if (rx < BUTTON_L1_LEFT || rx > BUTTON_L1_RIGHT || ry < BUTTON_L1_TOP
						|| ry > BUTTON_L1_BOTTOM) {
					sendMessage("[U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "(") {
				if (rx < BUTTON_L2_LEFT || rx > BUTTON_L2_RIGHT || ry < BUTTON_L2_TOP
						|| ry > BUTTON_L2_BOTTOM) {
					sendMessage("(U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == "]") {
				if (rx < BUTTON_R1_LEFT || rx > BUTTON_R1_RIGHT || ry < BUTTON_R1_TOP
						|| ry > BUTTON_R1_BOTTOM) {
					sendMessage("]U");
					lPointerList.set(iPointer, "");
				}
			} else if (sLastButtonDown == ")") {
				if (rx < BUTTON_R2_LEFT || rx > BUTTON_R2_RIGHT || ry < BUTTON_R2_TOP
						|| ry > BUTTON_R2_BOTTOM) {
					sendMessage(")U");
					lPointerList.set(iPointer, "");
				}
			}
		} else {
			if (bXMLLoaded) {
				DetermineButtonPressTile(iPointer, "DOWN", x, y);
			} else {
				DetermineButtonPress(iPointer, "DOWN", x, y);
			}
		}
	}

	/**
	 * An index past the end is ignored; a removal shifts every later slot down by one.
	 */
	private void RemovePointerFromList(int iPosition) {
		if (lPointerList.size() > iPosition) {
			lPointerList.remove(iPosition);
		}
	}

	/**
	 * Same rule for the tile-mode list.
	 */
	private void RemovePointerFromListTile(int iPosition) {
		if (iPosition < pointerlist.size())
			pointerlist.remove(iPosition);
	}

	/**
	 * Fixed-mode press or release. A missing slot is first appended as empty, one per call. DOWN
	 * on an empty slot scales the point and presses the first matching rectangle: on a 1600 by 960
	 * screen, a touch at (1230,360) scales to (615,180), inside the X rectangle, so XD is sent.
	 * DOWN while the slot holds a button does nothing.
	 */
	private void DetermineButtonPress(int iPointer, String sAction, int x, int y) {
		int rx;
		int ry;
		if (sAction.equals("POINTER_UP"))
			sAction = "UP";
		else if (sAction.equals("POINTER_DOWN"))
			sAction = "DOWN";
		String sLastButtonDown = "";
		if (lPointerList.size() > iPointer) {
			sLastButtonDown = lPointerList.get(iPointer);
		} else {
			lPointerList.add("");
		}

		// A release sends the held symbol plus "U" and removes the slot, shifting later pointers'
		// slots down. A release of an empty slot only removes it.
		if ((sAction.equals("UP") && sLastButtonDown != "")) {
			sendMessage(sLastButtonDown + "U");
			RemovePointerFromList(iPointer);
		} else if (sAction.equals("UP")) {
			RemovePointerFromList(iPointer);
		} else if (sLastButtonDown == "" && sAction.equals("DOWN")) {
			rx = ApplyRatioX(x);
			ry = ApplyRatioY(y);
			if (rx >= BUTTON_X_LEFT && rx <= BUTTON_X_RIGHT && ry >= BUTTON_X_TOP
					&& ry <= BUTTON_X_BOTTOM) {
				PressIfNotDown("X", iPointer);
			} else if (rx >= BUTTON_Y_LEFT && rx <= BUTTON_Y_RIGHT
					&& ry >= BUTTON_Y_TOP && ry <= BUTTON_Y_BOTTOM) {
				PressIfNotDown("Y", iPointer);
			} else if (rx >= BUTTON_A_LEFT && rx <= BUTTON_A_RIGHT
					&& ry >= BUTTON_A_TOP && ry <= BUTTON_A_BOTTOM) {
				PressIfNotDown("A", iPointer);
			} else if (rx >= BUTTON_B_LEFT && rx <= BUTTON_B_RIGHT
					&& ry >= BUTTON_B_TOP && ry <= BUTTON_B_BOTTOM) {
				PressIfNotDown("B", iPointer);
			} else if (rx >= BUTTON_START_LEFT && rx <= BUTTON_START_RIGHT
					&& ry >= BUTTON_START_TOP && ry <= BUTTON_START_BOTTOM) {
				PressIfNotDown("S", iPointer);
			} else if (rx >= BUTTON_SELECT_LEFT && rx <= BUTTON_SELECT_RIGHT
					&& ry >= BUTTON_SELECT_TOP && ry <= BUTTON_SELECT_BOTTOM) {
				PressIfNotDown("L", iPointer);
			} else if (rx >= DPAD_L_LEFT && rx <= DPAD_L_RIGHT && ry >= DPAD_L_TOP
					&& ry <= DPAD_L_BOTTOM) {
				// Directions go through PressDpadIfNoDirsInUse, which allows only one held
				// direction across all pointers.
				PressDpadIfNoDirsInUse("<", iPointer);
			} else if (rx >= DPAD_R_LEFT && rx <= DPAD_R_RIGHT && ry >= DPAD_R_TOP
					&& ry <= DPAD_R_BOTTOM) {
				PressDpadIfNoDirsInUse(">", iPointer);
			} else if (rx >= DPAD_U_LEFT && rx <= DPAD_U_RIGHT && ry >= DPAD_U_TOP
					&& ry <= DPAD_U_BOTTOM) {
				PressDpadIfNoDirsInUse("^", iPointer);
			} else if (rx >= DPAD_D_LEFT && rx <= DPAD_D_RIGHT && ry >= DPAD_D_TOP
					&& ry <= DPAD_D_BOTTOM) {
				PressDpadIfNoDirsInUse("V", iPointer);
			} else if (rx >= DPAD_RD_LEFT && rx <= DPAD_RD_RIGHT
					&& ry >= DPAD_RD_TOP && ry <= DPAD_RD_BOTTOM) {
				PressDpadIfNoDirsInUse(">V", iPointer);
			} else if (rx >= DPAD_RU_LEFT && rx <= DPAD_RU_RIGHT
					&& ry >= DPAD_RU_TOP && ry <= DPAD_RU_BOTTOM) {
				PressDpadIfNoDirsInUse(">^", iPointer);
			} else if (rx >= DPAD_LD_LEFT && rx <= DPAD_LD_RIGHT
					&& ry >= DPAD_LD_TOP && ry <= DPAD_LD_BOTTOM) {
				PressDpadIfNoDirsInUse("<V", iPointer);
			} else if (rx >= DPAD_LU_LEFT && rx <= DPAD_LU_RIGHT
					&& ry >= DPAD_LU_TOP && ry <= DPAD_LU_BOTTOM) {
				PressDpadIfNoDirsInUse("<^", iPointer);
			} else if (rx >= BUTTON_R1_LEFT && rx <= BUTTON_R1_RIGHT
					&& ry >= BUTTON_R1_TOP && ry <= BUTTON_R1_BOTTOM) {
				PressIfNotDown("]", iPointer);
			} else if (rx >= BUTTON_R2_LEFT && rx <= BUTTON_R2_RIGHT
					&& ry >= BUTTON_R2_TOP && ry <= BUTTON_R2_BOTTOM) {
				PressIfNotDown(")", iPointer);
			} else if (rx >= BUTTON_L1_LEFT && rx <= BUTTON_L1_RIGHT
					&& ry >= BUTTON_L1_TOP && ry <= BUTTON_L1_BOTTOM) {
				PressIfNotDown("[", iPointer);
			} else if (rx >= BUTTON_L2_LEFT && rx <= BUTTON_L2_RIGHT
					&& ry >= BUTTON_L2_TOP && ry <= BUTTON_L2_BOTTOM) {
				PressIfNotDown("(", iPointer);
			}
		}
	}

	/**
	 * Presses a tile symbol unless any pointer already holds it. It vibrates, sends the symbol
	 * plus D, and records the symbol on this pointer's slot; when that slot does not exist, it
	 * appends a new Pointer at the end.
	 */
	private void PressIfNotDownTile(String sKey, int iPointer) {
		Tools.stat("PressIfNotDownTile", "skey: " + sKey);
		if (sKey.startsWith("a"))
			Tools.stat("PressIfNotDownTile", "a key detected");
		for (int i = 0; i < pointerlist.size(); i++) {
			Pointer tmpPointer = pointerlist.get(i);
			for (int j = 0; j < tmpPointer.GetSize(); j++) {
				if (tmpPointer.GetKeyDown(j).equals(sKey)) {
					return;
				}
			}
		}
		// These four symbols use the direction vibration setting; every other symbol uses the
		// button setting.
		if (sKey.equals("\u2022") || sKey.equals("\u2122") || sKey.equals("\u0161") || sKey.equals("\u0153")) {
			DoDirectionVibrate(VIBRATE_LENGTH);
		} else {
			DoButtonVibrate(VIBRATE_LENGTH);
		}
		sendMessage(sKey + "D");
		try {
			if (iPointer < pointerlist.size()) {
				pointerlist.get(iPointer).AddKeyDown(sKey);
			} else {
				pointerlist.add(new Pointer(sKey));
			}
		} catch (IndexOutOfBoundsException ioobe) {
			Tools.stat("PressIfNotDown Exception",
					"sKey: " + sKey + ", iPointer:" + iPointer + ", e: "
							+ ioobe.getMessage().toString());
		}
	}

	/**
	 * Sends a joystick symbol press with direction vibration and skips an empty symbol; unlike the
	 * button versions, it keeps no held state.
	 */
	private void PressIfNotDownJoystick(String sKey) {
		Tools.stat("PressIfNotDownJoystick", "skey: " + sKey);
		if (!sKey.equals("")) {
			DoDirectionVibrate(VIBRATE_LENGTH);
			sendMessage(sKey + "D");
		}
	}

	/**
	 * Fixed-mode press, skipped when any slot already holds the same symbol, so two fingers cannot
	 * press one button twice. DetermineButtonPress has already made sure the slot exists before
	 * this set.
	 */
	private void PressIfNotDown(String sKey, int iPointer) {
		for (int i = 0; i < lPointerList.size(); i++) {
			if (lPointerList.get(i).toString().equals(sKey)) {
				return;
			}
		}
		DoButtonVibrate(VIBRATE_LENGTH);
		sendMessage(sKey + "D");
		try {
			lPointerList.set(iPointer, sKey);
		} catch (IndexOutOfBoundsException ioobe) {
			Tools.stat("PressIfNotDown Exception",
					"sKey: " + sKey + ", iPointer:" + iPointer + ", e: "
							+ ioobe.getMessage().toString());
		}
	}

	/**
	 * Refuses the press while any slot holds any of the eight direction symbols, so moving to
	 * another direction needs the old one released first.
	 */
	private void PressDpadIfNoDirsInUse(String sKey, int iPointer) {
		for (int i = 0; i < lPointerList.size(); i++) {
			String sPointerKey = lPointerList.get(i).toString();
			if (sPointerKey.equals("V") || sPointerKey.equals("<")
					|| sPointerKey.equals("^") || sPointerKey.equals(">")
					|| sPointerKey.equals("<^") || sPointerKey.equals(">^")
					|| sPointerKey.equals(">V") || sPointerKey.equals("<V")) {
				return;
			}
		}
		DoDirectionVibrate(VIBRATE_LENGTH);
		sendMessage(sKey + "D");
		try {
			lPointerList.set(iPointer, sKey);
		} catch (IndexOutOfBoundsException ioobe) {
			Tools.stat("PressDpadIfNoDirsInUse",
					"sKey:" + sKey + ", iPointer:" + iPointer + ", e:"
							+ ioobe.getMessage().toString());
		}
	}

	/**
	 * Vibrates only when direction vibration is enabled.
	 */
	private void DoDirectionVibrate(int iLength) {
		if (bVibrateOnDirectionPress)
			vibrator.vibrate(iLength);
	}

	/**
	 * Vibrates only when button vibration is enabled.
	 */
	private void DoButtonVibrate(int iLength) {
		if (bVibrateOnButtonPress)
			vibrator.vibrate(iLength);
	}

	/**
	 * The float division keeps the ratio fractional; for example, height 960 and y 300 give 150.
	 */
	private int ApplyRatioY(int iY) {
		// Scales to the 480 px high reference layout
		return (int) ((480 / (float) height) * iY);
	}

	/**
	 * For example, width 1600 and x 1230 give 615.
	 */
	private int ApplyRatioX(int iX) {
		// Scales to the 800 px wide reference layout
		return (int) ((800 / (float) width) * iX);
	}

	/**
	 * Sends a message. Messages starting with "a" are only logged.
	 * 
	 * @param message
	 *            A string of text to send.
	 */
	private void sendMessage(String message) {
		// Messages starting with a never leave the device. All others need a service in
		// STATE_CONNECTED; otherwise a short not-connected toast is shown and nothing is written.
		if (message.startsWith("a")) {
			Tools.stat("sendMessage", "a detected");
		} else {
			Tools.stat("sendMessage", "Sending: " + message.toString());
			if (mChatService != null) {
				// Check that we're actually connected before trying anything
				if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
					Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
					return;
				}
				// Check that there's actually something to send
				if (message.length() > 0) {
					// Get the message bytes and tell the BluetoothChatService to
					// write
					byte[] send = message.getBytes();
					mChatService.write(send);
				}
			} else {
				Tools.stat("sendMessage", "no bluetooth service");
			}
		}
	}

	/**
	 * Host-side decoder for fixed-layout messages. Two characters are a symbol plus D or U, and
	 * three are a diagonal plus D or U. Anything longer is several messages joined in one read: it
	 * is split after three characters when it starts with a diagonal, else after two, and each
	 * part is decoded recursively; for example, AD<^D becomes AD and then <^D.
	 */
	private void DoKeyPress(String readMessage) {
		try {
			bMultiKey = false;
			if (readMessage.length() == 2) {
				switch (readMessage.charAt(0)) {
				case 'A':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_A;
					HUD.SetHUDInputButton("btn_a");
					break;
				case 'B':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_B;
					HUD.SetHUDInputButton("btn_b");
					break;
				case 'X':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_X;
					HUD.SetHUDInputButton("btn_x");
					break;
				case 'Y':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_Y;
					HUD.SetHUDInputButton("btn_y");
					break;
				case 'S':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_START;
					HUD.SetHUDInputButton("btn_start");
					break;
				case 'L':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
					HUD.SetHUDInputButton("btn_select");
					break;
				case '<':
					iKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					HUD.SetHUDInputButton("dpad_left");
					break;
				case '>':
					iKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					HUD.SetHUDInputButton("dpad_right");
					break;
				case '^':
					iKeyCode = KeyEvent.KEYCODE_DPAD_UP;
					HUD.SetHUDInputButton("dpad_up");
					break;
				case 'V':
					iKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					HUD.SetHUDInputButton("dpad_down");
					break;
				case '[':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_L1;
					HUD.SetHUDInputButton("btn_lshoulder");
					break;
				case ']':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_R1;
					HUD.SetHUDInputButton("btn_rshoulder");
					break;
				case '(':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_L2;
					HUD.SetHUDInputButton("btn_l2shoulder");
					break;
				case ')':
					iKeyCode = KeyEvent.KEYCODE_BUTTON_R2;
					HUD.SetHUDInputButton("btn_r2shoulder");
					break;
				// Unknown symbols are dropped without a key event.
				default:
					return;
				}

				// Any second character other than U counts as a press.
				if (readMessage.endsWith("U")) {
					Inputer.SendKeyUp(iKeyCode);
				} else {
					Inputer.SendKeyDown(iKeyCode);
				}
			} else if (readMessage.length() == 3) {
				if (readMessage.startsWith("<^")) {
					iKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					iKeyCode2 = KeyEvent.KEYCODE_DPAD_UP;
					HUD.SetHUDInputButton("dpad_leftup");
					bMultiKey = true;
				} else if (readMessage.startsWith("<V")) {
					iKeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					iKeyCode2 = KeyEvent.KEYCODE_DPAD_DOWN;
					HUD.SetHUDInputButton("dpad_leftdown");
					bMultiKey = true;
				} else if (readMessage.startsWith(">^")) {
					iKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					iKeyCode2 = KeyEvent.KEYCODE_DPAD_UP;
					HUD.SetHUDInputButton("dpad_rightup");
					bMultiKey = true;
				} else if (readMessage.startsWith(">V")) {
					iKeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					iKeyCode2 = KeyEvent.KEYCODE_DPAD_DOWN;
					HUD.SetHUDInputButton("dpad_rightdown");
					bMultiKey = true;
				}
				// Diagonals are sent as a pair of keys through the multi-key calls.
				if (!bMultiKey) {
					if (readMessage.endsWith("U")) {
						Inputer.SendKeyUp(iKeyCode);
					} else {
						Inputer.SendKeyDown(iKeyCode);
					}
				} else {
					if (readMessage.endsWith("U")) {
						Inputer.SendMultiKeyUP(iKeyCode, iKeyCode2);
					} else {
						Inputer.SendMultiKeyDown(iKeyCode, iKeyCode2);
					}
				}
			} else {
				// Messages shorter than two characters are ignored.
				if (readMessage.length() > 3) {
					if (readMessage.startsWith("<^") || readMessage.startsWith("<V")
							|| readMessage.startsWith(">^")
							|| readMessage.startsWith(">V")) {
						DoKeyPress(readMessage.substring(0, 3));
						DoKeyPress(readMessage.substring(3, readMessage.length()));
					} else {
						DoKeyPress(readMessage.substring(0, 2));
						DoKeyPress(readMessage.substring(2, readMessage.length()));
					}
				}
			}
		} catch (Exception ex) {
			// Each recursive call has its own catch, so a failing part is logged without stopping
			// the other part.
			Tools.stat("BluetoothChat.DoKeyPress", "Exception: msg: " + readMessage + ", " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Host-side decoder for tile layouts. Two characters are looked up by their first character in
	 * the symbol array, where a key code of 0 means no match. JOY messages are exactly eight
	 * characters, JOY plus four digits plus D or U, and the digits go to Inputer's analog calls.
	 * Longer text is split after eight characters when it starts with JOY, else after two; for
	 * example, JOY0083DAD becomes JOY0083D and AD.
	 */
	private void DoKeyPressTile(String readMessage) {
		try {
			bMultiKey = false;
			if (readMessage.length() == 2) {
				iKeyCode = 0;
				//loop through the array of keycodes looking for the character
				for (int i=0;i<sKeyCodeArrayChars.length;i++){
					if (readMessage.charAt(0) == sKeyCodeArrayChars[i].charAt(0)){
						iKeyCode = Integer.parseInt(sKeyCodeArrayValues[i]);
						HUD.SetHUDInputButtonTile(iKeyCode);
						break;
					}
				}

				if (iKeyCode != 0) {
					if (readMessage.endsWith("U")) {
						Inputer.SendKeyUp(iKeyCode);
					} else {
						Inputer.SendKeyDown(iKeyCode);
					}
				} else {
					Tools.stat(TAG, "0 keycode found");
				}
			} else {
				if (readMessage.startsWith("JOY") && readMessage.endsWith("D") && readMessage.length() == 8) {
					Inputer.SendAnalogKeyDown(readMessage.substring(3,7));
				} else if (readMessage.startsWith("JOY") && readMessage.endsWith("U") && readMessage.length() == 8) {
					Inputer.SendAnalogKeyUp(readMessage.substring(3,7));
				} else if (readMessage.length() > 3) {
					if (readMessage.startsWith("JOY")) {
						DoKeyPressTile(readMessage.substring(0, 8));
						DoKeyPressTile(readMessage.substring(8, readMessage.length()));
					}else{
						DoKeyPressTile(readMessage.substring(0, 2));
						DoKeyPressTile(readMessage.substring(2, readMessage.length()));
					}
				}
			}
		} catch (Exception ex) {
			Tools.stat("DoKeyPressTile", "Exeption occurred, readmessage: " + readMessage + ", " + ex.getMessage());
		}
	}

	/**
	 * Asks the user for this device's role. Host sends HOST and then starts the HUD. Controller
	 * first builds the controller view, whose ProcessTiles may send USINGXML, and then sends
	 * CONTROLLER, so the peer switches its decoder before it becomes host.
	 */
	private void HostOrControllerDialog() {
		alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage("Select device purpose:");
		alertbox.setPositiveButton("Host", mHostListener);

		alertbox.setNegativeButton("Controller",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BecomeController();
						sendMessage("CONTROLLER");
					}
				});

		// show returns the dialog, which is kept in ad so that a control word from the peer can
		// close it.
		ad = alertbox.show();
	}

	/**
	 * Switches to the controller layout. Joystick flags are cleared first. The pad image comes
	 * from the stored file path or a built-in image, with an error image when the file does not
	 * decode. When a layout XML name is stored, its tiles and optional joystick are loaded.
	 */
	private void SetControllerImage() {
		bJoystick = false;
		Inputer.bJoystick = false;
		Inputer.bJoystickTileExists = false;
		bControllerView = true;
		setContentView(R.layout.controller);
		ivController = (ImageView) findViewById(R.id.imageViewController);
		ivController.setOnTouchListener(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String sControllerImageFile = settings.getString("sControllerImageFile", "");
		if (sControllerImageFile == "") {
			ivController.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.snescontroller4));
		} else {
			try {
				// decodeFile returns null rather than throwing for an unreadable file, so null is
				// turned into an exception to reach the error image.
				Bitmap bmController = BitmapFactory.decodeFile(sControllerImageFile);
				if (bmController == null)
					throw new FileNotFoundException(sControllerImageFile);
				ivController.setImageBitmap(bmController);
			} catch (Exception e) {
				ivController.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.errorcontroller));
			}
		}
		String sControllerXML = settings.getString("sControllerXml", "");
		Tools.stat("SetControllerImage", "sControllerXML:" + sControllerXML);
		// With no layout name stored, the fixed rectangles remain in use and the joystick view is
		// not looked up.
		if (sControllerXML != "") {
			ProcessTiles(sControllerXML);
			joystick = (JoystickView) findViewById(R.id.joystickView);
			joystick.setOnJostickMovedListener(_listener);
			// Inputer's dpad fields are scaled in place. Each load scales the file values only
			// once, because ProcessTiles has just written them whenever bJoystick is true.
			if (bJoystick) {
				// Ratios from the XML screen to this display; for example, an 800-wide layout on a
				// 1600-wide display gives 2.
				float fRatioX = width / Inputer.xmlScreenWidth;
				float fRatioY = height / Inputer.xmlScreenHeight;

				Inputer.dpad_xpos *= fRatioX;
				Inputer.dpad_ypos *= fRatioY;
				Inputer.dpad_xscale *= fRatioX;
				Inputer.dpad_yscale *= fRatioY;

				// The view is centred on the dpad position: with a scaled y position of 300 and a
				// y scale of 2, TOP is 300 - 2*50/2 = 250 and BOTTOM is 350.
				float TOP = (Inputer.dpad_ypos - ((Inputer.dpad_yscale) * bmBaseHeight / 2));
				float BOTTOM = TOP + (bmBaseHeight * Inputer.dpad_yscale);
				float LEFT = (Inputer.dpad_xpos - ((Inputer.dpad_xscale) * bmBaseWidth / 2));
				float RIGHT = LEFT + (bmBaseWidth * Inputer.dpad_xscale);

				RelativeLayout.LayoutParams lpJoystickLayoutParams;
				lpJoystickLayoutParams = new RelativeLayout.LayoutParams((int) (RIGHT - LEFT), (int) (BOTTOM - TOP));
				lpJoystickLayoutParams.setMargins((int) LEFT, (int) TOP, 0, 0);
				joystick.setLayoutParams(lpJoystickLayoutParams);
				joystick.setEnabled(true);
				joystick.setVisibility(View.VISIBLE);
			} else {
				joystick.setEnabled(false);
				joystick.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Loads the controller layout file named by the preference from the btcontroller folder. It
	 * reads the file whole, tells the host to use tile decoding, and parses the text. It then adds
	 * one tile per tile element, scaled to this display, and reads an optional dpad element into
	 * Inputer's joystick fields.
	 */
	private void ProcessTiles(String sControllerXML) {
		boolean bCompletedXmlRead = false;
		String sXmltext = "";
		// Tiles are cleared first, so a missing or unreadable file leaves none.
		Inputer.ClearTiles();
		InputStream instream = null;
		try {
			instream = new FileInputStream(Environment.getExternalStorageDirectory()
							+ "/btcontroller/" + sControllerXML.toString() + ".xml");
		} catch (FileNotFoundException e) {
			Tools.stat("BTChat.ProcessTiles", e.getMessage().toString());
		}
		// A null stream means the file was not found; nothing after this runs in that case.
		if (instream != null) {
			// prepare the file for reading
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader, 8192);

			String line;
			try {
				while (true) {
					if ((line = buffreader.readLine()) == null)
						break;
					sXmltext += line + "\n";
				}
				bCompletedXmlRead = true;
				// Set once the text is read, before parsing, so tile mode is on even if parsing
				// later fails.
				bXMLLoaded = true;
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (bCompletedXmlRead) {
			if (bXMLLoaded) {
				sendMessage("USINGXML");
			}
			dControllerXML = XMLfromString(sXmltext);
			if (dControllerXML != null) {
				NodeList nodes = dControllerXML.getElementsByTagName("btcontroller");

				// The screen size comes from the first btcontroller element; tiles are scaled from
				// it to width and height.
				float xmlScreenWidth = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem(
						"screen_width").getNodeValue().toString());
				float xmlScreenHeight = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem(
						"screen_height").getNodeValue());

				Inputer.xmlScreenWidth = xmlScreenWidth;
				Inputer.xmlScreenHeight = xmlScreenHeight;

				nodes = dControllerXML.getElementsByTagName("tile");
				int iTileCount = nodes.getLength();

				for (int i = 0; i < iTileCount; i++) {
					int iKeycode = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem(
							"keycode").getNodeValue());
					float fxpos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem(
							"x_position").getNodeValue().toString());
					float fypos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem(
							"y_position").getNodeValue());
					float fxscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem(
							"x_scale").getNodeValue());
					float fyscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem(
							"y_scale").getNodeValue());

					Inputer.AddTile(iKeycode, fxpos, fypos, fxscale, fyscale, xmlScreenWidth, xmlScreenHeight, width, height);
				}
				NodeList dpad_node = dControllerXML.getElementsByTagName("dpad");
				// The dpad element is optional; Inputer's joystick codes are reset before its
				// values are read.
				if (dpad_node.getLength() > 0) {
					Inputer.ResetJoystickCodes();
					int dpad_x_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
							"x_position").getNodeValue().toString());
					int dpad_y_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
							"y_position").getNodeValue());
					float dpad_x_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem(
							"x_scale").getNodeValue());
					float dpad_y_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem(
							"y_scale").getNodeValue());

					int intJoyUpKeycode;
					int intJoyDownKeycode;
					int intJoyLeftKeycode;
					int intJoyRightKeycode;
					
					// All four codes are parsed into locals first, so Inputer's values change only
					// when every attribute is present and numeric.
					try{
						intJoyUpKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"up_keycode").getNodeValue());
						intJoyDownKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"down_keycode").getNodeValue());
						intJoyLeftKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"left_keycode").getNodeValue());
						intJoyRightKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"right_keycode").getNodeValue());
	
						Inputer.iJoyUpKeycode = intJoyUpKeycode; 
						Inputer.iJoyDownKeycode = intJoyDownKeycode; 
						Inputer.iJoyLeftKeycode = intJoyLeftKeycode; 
						Inputer.iJoyRightKeycode = intJoyRightKeycode;
					} catch (Exception e){
						Tools.stat("ProcessTiles", "Error parsing J keycodes");
					}
					
					int intJoyUpKeycodeStandard;
					int intJoyDownKeycodeStandard;
					int intJoyLeftKeycodeStandard;
					int intJoyRightKeycodeStandard;
					
					try{
						intJoyUpKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"up_std_keycode").getNodeValue());
						intJoyDownKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"down_std_keycode").getNodeValue());
						intJoyLeftKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"left_std_keycode").getNodeValue());
						intJoyRightKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem(
								"right_std_keycode").getNodeValue());
	
						Inputer.iJoyUpKeycodeStandard = intJoyUpKeycodeStandard; 
						Inputer.iJoyDownKeycodeStandard = intJoyDownKeycodeStandard; 
						Inputer.iJoyLeftKeycodeStandard = intJoyLeftKeycodeStandard; 
						Inputer.iJoyRightKeycodeStandard = intJoyRightKeycodeStandard;
						
						// Each standard key code is mapped to its symbol. These loops do not
						// break, so the last matching index wins, and a code with no match leaves
						// the previous symbol in place.
						for (int i = 0; i < sKeyCodeArrayValues.length; i++) {
							if (Integer.parseInt(sKeyCodeArrayValues[i]) == Inputer.iJoyUpKeycodeStandard){
								Inputer.cJoyUpKeycodeStandard = sKeyCodeArrayChars[i];
							}
						}
						for (int i = 0; i < sKeyCodeArrayValues.length; i++) {
							if (Integer.parseInt(sKeyCodeArrayValues[i]) == Inputer.iJoyDownKeycodeStandard){
								Inputer.cJoyDownKeycodeStandard = sKeyCodeArrayChars[i];
							}
						}
						for (int i = 0; i < sKeyCodeArrayValues.length; i++) {
							if (Integer.parseInt(sKeyCodeArrayValues[i]) == Inputer.iJoyLeftKeycodeStandard){
								Inputer.cJoyLeftKeycodeStandard = sKeyCodeArrayChars[i];
							}
						}
						for (int i = 0; i < sKeyCodeArrayValues.length; i++) {
							if (Integer.parseInt(sKeyCodeArrayValues[i]) == Inputer.iJoyRightKeycodeStandard){
								Inputer.cJoyRightKeycodeStandard = sKeyCodeArrayChars[i];
							}
						}
						
					}catch (Exception e){
						Tools.stat("ProcessTiles", "Error parsing J std keycodes");
					}
					// Joystick use is turned on even when the key code attributes failed to parse.
					bJoystick = true;
					Inputer.bJoystick = true;
					Inputer.bJoystickTileExists = true;
					Inputer.dpad_xpos = dpad_x_pos;
					Inputer.dpad_ypos = dpad_y_pos;
					Inputer.dpad_xscale = dpad_x_scale;
					Inputer.dpad_yscale = dpad_y_scale;
				}
			} else {
				Toast.makeText(context, "An error occurred while loading the controller tiles", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Parses a string to obtain an XML Document Object Model (DOM). Returns
	 * null in case of an error.
	 * 
	 * @param xml
	 *            The XML as a String
	 */
	public Document XMLfromString(String xml) {
		// ParserConfigurationException, SAXException and IOException return null. Any other
		// exception is logged, and the method still returns doc, which is null unless parse
		// finished.
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			System.out.println("XML parse error: " + e.getMessage());
			return null;
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
			return null;
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
			return null;
		} catch (Exception e) {
			Tools.stat("XMLParser", "Doc: e: " + e.getMessage().toString());
		}
		return doc;
	}

	/**
	 * setContentView replaces every view, so each button is looked up again and its listener
	 * reattached for the main screen to respond.
	 */
	private void SetMainView() {
		bControllerView = false;
		setContentView(R.layout.btselect);
		imageButtonConnect = (ImageView) findViewById(R.id.imageButtonConnect);
		imageButtonVisible = (ImageView) findViewById(R.id.imageButtonVisible);

		imageButtonHostOrController = (ImageView) findViewById(R.id.imageButtonHostOrController);
		imageButtonControllers = (ImageView) findViewById(R.id.imageButtonControllers);
		imageButtonSettings = (ImageView) findViewById(R.id.imageButtonSettings);
		imageButtonExit = (ImageView) findViewById(R.id.imageButtonExit);

		imageButtonConnect.setOnClickListener(mbtnConnect);
		imageButtonVisible.setOnClickListener(mbtnVisible);

		imageButtonHostOrController.setOnClickListener(mbtnHostOrController);
		imageButtonControllers.setOnClickListener(mbtnControllers);
		imageButtonSettings.setOnClickListener(mbtnSettings);
		imageButtonExit.setOnClickListener(mbtnExit);
		SetConnectAndExitButtons();
		ivBTLogo = (ImageView) findViewById(R.id.ivlogo);
		ivBTLogo.setOnTouchListener(mivBTLogo);
		SetBackgroundImage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String address = "";
		Tools.stat(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Get the device MAC address
					address = data.getExtras().getString(
							DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// Get the BluetoothDevice object
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

					// Attempt to connect to the device
					if (mChatService == null)
						setupChat();
					// getRemoteDevice throws IllegalArgumentException for a malformed address,
					// which ends in the toast below; a service is created first if none exists.
					mChatService.connect(device);
				} catch (IllegalArgumentException e) {
					Toast.makeText(context, "Unable to connect to device at: " + address,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session in place of the one onResume started
				if (mChatService != null)
					mChatService.stop();
				// The old service, if any, is stopped before a new one is made; start is left to
				// onResume.
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// Declining Bluetooth closes the activity.
				finish();
			}
			break;
		}
	}

	/**
	 * Touches count only on the controller view. Before Honeycomb, the same event also goes to the
	 * joystick view. Each event then holds the UI thread for 25 ms, which spaces out the samples
	 * handled. It always returns true, so later events of the gesture arrive.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (bControllerView) {
			dumpEvent(event);
			if (joystick != null && bJoystick && Tools.SDK < Build.VERSION_CODES.HONEYCOMB) {
				joystick.ReceiveMotionEvent(event);
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			return true;
		case R.id.hostorcontroller:
			// Ask whether this device is host or controller
			HostOrControllerDialog();
			return true;
		case R.id.settings:
			// Launch the Settings Activity
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);
			return true;
		case R.id.exit:
			// onDestroy runs here before finish, so the service stops at once; its null checks let
			// it run again when the system destroys the activity.
			onDestroy();
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Sends the user to the home screen without finishing, so the activity and its connection keep
	 * running; a missing home activity is only logged.
	 */
	private void LaunchHomeScreen() {
		try {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		} catch (ActivityNotFoundException anfe) {
			Tools.stat("LaunchHomeScreen", "ActivityNotFoundException: "
					+ anfe.getMessage().toString());
		}
	}

	/**
	 * Host role: touch forwarding is turned off, and the HUD service starts when enabled. Read
	 * messages are decoded in the handler whatever the role.
	 */
	private void BecomeHost() {
		bControllerView = false;
		if (bHud) {
			serviceIntent = new Intent();
			serviceIntent.setAction("qualavex.btcontroller.HUD");
			serviceIntent.setPackage(getPackageName());
			startService(serviceIntent);
		}
	}

	private void BecomeController() {
		SetControllerImage();
	}

	/**
	 * Reloads every preference whatever key changed, reading from mPrefs rather than the argument.
	 * The debug checkbox turns Tools debugging and file logging on or off together.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		bVibrateOnButtonPress = mPrefs.getBoolean("checkboxVibrateButton", true);
		bVibrateOnDirectionPress = mPrefs.getBoolean("checkboxVibrateDirection", false);
		bHud = mPrefs.getBoolean("checkboxHostHelper", true);
		bMupen = mPrefs.getBoolean("checkboxMupen", false);
		bPreventBackKey = mPrefs.getBoolean("checkboxPreventBackKey", false);

		if (mPrefs.getBoolean("checkboxDebugtoFile", false)) {
			Tools.DEBUGGING = true;
			Tools.bLogToFile = true;
		} else {
			Tools.bLogToFile = false;
			Tools.DEBUGGING = false;
		}
	}

	/**
	 * For the back key, when bPreventBackKey is set or Alt is held, the code is shifted by 3 so
	 * that it no longer equals KEYCODE_BACK. Below Eclair, an unshifted first back press calls
	 * onBackPressed by hand. On the controller view, each key is forwarded to the host, and super
	 * receives the shifted code.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bPreventBackKey) {
				keyCode += 3;
			} else if (event.isAltPressed()) {
				keyCode += 3;
			}
			if (Tools.SDK < Build.VERSION_CODES.ECLAIR
					&& keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
				return true;
			}
		}
		Tools.stat("onKeyDown", "Sending Key to Host: " + event.getKeyCode());
		if (bControllerView) {
			SendKeyToHost(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same back-key shift as in onKeyDown, so a press and its release map to the same code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bPreventBackKey) {
				keyCode += 3;
			} else if (event.isAltPressed()) {
				keyCode += 3;
			}
		}
		if (bControllerView) {
			SendKeyToHost(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Maps a key code to a symbol through the parallel arrays and sends it with D or U. With
	 * bPreventBackKey set, only a back key, checked by the event's own unshifted code, is sent, as
	 * symbol 0; other keys send nothing. An unmapped press is logged as an error, and an unmapped
	 * release is dropped.
	 */
	private void SendKeyToHost(int iKeycodeTile, KeyEvent event) {
		Tools.stat("SendKeyToHost", "iKeycodeTile: " + iKeycodeTile);
		String sSymbol = "";
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!bPreventBackKey) {
				for (int j = 0; j < sKeyCodeArrayValues.length; j++) {
					if (iKeycodeTile == Integer.parseInt(sKeyCodeArrayValues[j])) {
						sSymbol = sKeyCodeArrayChars[j];
						break;
					}
				}
			} else {
				// The back key is sent as symbol "0"
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					Tools.stat("SendKeyToHost", "setting strSymbol = 0");
					sSymbol = "0";
				}
			}
			if (sSymbol != "") {
				sendMessage(sSymbol + "D");
			} else {
				Log.e("SendKeyToHost", "bad code found: " + iKeycodeTile);
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (!bPreventBackKey) {
				for (int j = 0; j < sKeyCodeArrayValues.length; j++) {
					if (iKeycodeTile == Integer.parseInt(sKeyCodeArrayValues[j])) {
						sSymbol = sKeyCodeArrayChars[j];
						break;
					}
				}
			} else {
				// The back key is sent as symbol "0"
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					Tools.stat("SendKeyToHost", "setting strSymbol = 0");
					sSymbol = "0";
				}
			}
			if (sSymbol != "") {
				sendMessage(sSymbol + "U");
			}
		}
	}

	/**
	 * From the controller view, back returns to the main screen and reapplies the no-Bluetooth
	 * state. From the main screen, it goes home instead of finishing, which keeps the connection
	 * alive.
	 */
	@Override
	public void onBackPressed() {
		if (bControllerView) {
			SetMainView();
			DisableButtonIfNoBT();
		} else {
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
		}
	}

	/**
	 * Copies a bundled raw resource to the layout XML file in the btcontroller folder in 1 KB
	 * chunks, overwriting any existing file; errors only print a stack trace.
	 */
	private void CopyDefaultControllerToSDCARD() {
		File dest = new File(Environment.getExternalStorageDirectory() + "/btcontroller/");
		InputStream in = context.getResources().openRawResource(R.raw.snes);

		OutputStream out;
		try {
			out = new FileOutputStream(new File(dest, "snes.xml"));
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same copy for the default pad image, written next to the layout file in the btcontroller
	 * folder.
	 */
	private void CopyDefaultControllerImageToSDCARD() {
		File dest = new File(Environment.getExternalStorageDirectory() + "/btcontroller/");
		InputStream in = context.getResources().openRawResource(R.raw.snescontroller_image);

		OutputStream out;
		try {
			out = new FileOutputStream(new File(dest, "snescontroller_image.png"));
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns joystick pan and tilt into messages. In bMupen mode, each move sends a JOY press for
	 * each axis outside the dead zone, with the intensity encoded, and repeats it on every move.
	 * In standard mode, directions are pressed like buttons, each once, while releasing the
	 * opposite direction. A centred axis releases its held directions; for example, tilt -10
	 * presses up and, if down was held, releases down.
	 */
	private void DetermineJoystickMove(int pan, int tilt) {
		if (bMupen) {
			if ((tilt > -DEADZONE && tilt < DEADZONE) && (pan > -DEADZONE && pan < DEADZONE)) {
				ResetAnalog();
			} else {
				if (tilt < -DEADZONE || tilt > DEADZONE) {
					if (tilt < 0) {
						sendMessage("JOY" + Pad0(4, Inputer.iJoyUpKeycode, tilt) + "D");
					} else {
						sendAnalogMessage("JOY" + Pad0(4, Inputer.iJoyDownKeycode, tilt) + "D");
					}
				}	
				if (pan < -DEADZONE || pan > DEADZONE) {
					if (pan > 0) {
						sendAnalogMessage("JOY" + Pad0(4, Inputer.iJoyRightKeycode, pan) + "D");
					} else {
						sendAnalogMessage("JOY" + Pad0(4, Inputer.iJoyLeftKeycode, pan) + "D");	
					}
				}
			}
		} else {
			
			if ((tilt > -DEADZONE && tilt < DEADZONE) && (pan > -DEADZONE && pan < DEADZONE)) {
				ResetAnalog();
			} else {
				if (tilt >= -DEADZONE && tilt <= DEADZONE) {
					if (bAnalogDown) {
						sendStandardJoystickMessage("ANLVU");
						bAnalogDown = false;
					}
					if (bAnalogUp) {
						sendStandardJoystickMessage("ANL^U");
						bAnalogUp = false;	
					}
				} else {
					// load up or down
					if (tilt < 0) {
						sendStandardJoystickMessage("ANL^D");
						if (bAnalogDown)
							sendStandardJoystickMessage("ANLVU");
						bAnalogDown = false;
					} else {
						sendStandardJoystickMessage("ANLVD");
						if (bAnalogUp)
							sendStandardJoystickMessage("ANL^U");
						bAnalogUp = false;
					}
				}
				if (pan >= -DEADZONE && pan <= DEADZONE) {
					if (bAnalogRight) {
						sendStandardJoystickMessage("ANL>U");
						bAnalogRight = false;
					}
					if (bAnalogLeft) {
						sendStandardJoystickMessage("ANL<U");
						bAnalogLeft = false;	
					}
				} else {
					if (pan > 0) {
						sendStandardJoystickMessage("ANL>D");
						if (bAnalogLeft)
							sendStandardJoystickMessage("ANL<U");
						bAnalogLeft = false;
					} else {
						sendStandardJoystickMessage("ANL<D");
						if (bAnalogRight)
							sendStandardJoystickMessage("ANL>U");
						bAnalogRight = false;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the four-digit field of a JOY message: the key code plus PadStrength(intensity),
	 * left-padded with zeros to digits characters. For example, key code 19 with intensity -10
	 * gives 19 + 64 = 83, sent as 0083. The host reads exactly four digits from an eight-character
	 * message.
	 */
	private String Pad0(int digits, int iKeycode, int iIntensity) {
		String strCode;
		int iCount = 0;
		try {
			int iCombinedCode = iKeycode + PadStrength(iIntensity);
			strCode = new StringBuilder().append(iCombinedCode).toString();

			while (strCode.length() < digits && iCount < 6) {
				strCode = "0" + strCode;
				iCount++;
			}
		} catch (Exception ex) {
			Tools.stat("Pad0", "Error occurred[" + iCount + ": " + ex.getMessage());
			strCode = "0000";
		}
		return strCode;
	}
	
	/**
	 * Absolute value times 64, divided by 10 and rounded down by integer division; for example, 7
	 * gives 448 / 10 = 44.
	 */
	private int PadStrength(int iNum){
		return (((iNum < 0) ? iNum * -1 : iNum) * 64) / 10;
	}

	/**
	 * Standard-mode joystick sender. A press is sent only when that direction is not already held,
	 * and it sets the direction's flag. A release is sent for any of the four known release names.
	 * Symbols come from Inputer's standard key code symbols, and an empty symbol sends nothing,
	 * though a press still sets its flag.
	 */
	private void sendStandardJoystickMessage(String sAKey) {
		boolean bSendMessage = false;
		String strCharCode = "";
		boolean bKeyUp = false;
		if (sAKey.equals("ANL^D") && !bAnalogUp) {
			bAnalogUp = true;
			bSendMessage = true;
			strCharCode = Inputer.cJoyUpKeycodeStandard;
		} else if (sAKey.equals("ANLVD") && !bAnalogDown) {
			bAnalogDown = true;
			bSendMessage = true;
			strCharCode = Inputer.cJoyDownKeycodeStandard;
		} else if (sAKey.equals("ANL>D") && !bAnalogRight) {
			bAnalogRight = true;
			bSendMessage = true;
			strCharCode = Inputer.cJoyRightKeycodeStandard;
		} else if (sAKey.equals("ANL<D") && !bAnalogLeft) {
			bAnalogLeft = true;
			bSendMessage = true;
			strCharCode = Inputer.cJoyLeftKeycodeStandard;
		} else if (sAKey.endsWith("U")) {
			bSendMessage = true;
			bKeyUp = true;
			if (sAKey.equals("ANL^U")) {
				strCharCode = Inputer.cJoyUpKeycodeStandard;
			}
			if (sAKey.equals("ANLVU")) {
				strCharCode = Inputer.cJoyDownKeycodeStandard;		
			}	
			if (sAKey.equals("ANL<U")) {
				strCharCode = Inputer.cJoyLeftKeycodeStandard;		
			}	
			if (sAKey.equals("ANL>U")) {
				strCharCode = Inputer.cJoyRightKeycodeStandard;		
			}	
		}
		if (bSendMessage && !strCharCode.equals("")) {
			Tools.stat("sendStandardJoystickMessage", "sending[" + strCharCode + ": " + sAKey);
			if (bKeyUp) {
				sendMessage(strCharCode + "U");
			} else {
				sendMessage(strCharCode + "D");
			}
		}
	}

	/**
	 * Logs the message, then sends it unchanged.
	 */
	private void sendAnalogMessage(String sAKey) {
		Tools.stat("SendAnalogMessage", "sending: " + sAKey);
		sendMessage(sAKey);
	}
	
	/**
	 * Releases all joystick directions. bMupen mode sends a JOY release for each of the four codes
	 * with intensity 0, so each field is the key code alone. Standard mode releases only held
	 * directions and then clears every flag.
	 */
	private void ResetAnalog() {
		if (bMupen) {
			sendMessage("JOY" + Pad0(4, Inputer.iJoyUpKeycode, 0) + "U");
			sendMessage("JOY" + Pad0(4, Inputer.iJoyDownKeycode, 0) + "U");
			sendMessage("JOY" + Pad0(4, Inputer.iJoyLeftKeycode, 0) + "U");	
			sendMessage("JOY" + Pad0(4, Inputer.iJoyRightKeycode, 0) + "U");
		} else {
			if (bAnalogUp) {
				sendMessage(Inputer.cJoyUpKeycodeStandard + "U");
			}
			if (bAnalogDown) {
				sendMessage(Inputer.cJoyDownKeycodeStandard + "U");		
			}	
			if (bAnalogRight) {
				sendMessage(Inputer.cJoyRightKeycodeStandard + "U");		
			}	
			if (bAnalogLeft) {
				sendMessage(Inputer.cJoyLeftKeycodeStandard + "U");		
			}	
			bAnalogUp = false;
			bAnalogDown = false;
			bAnalogRight = false;
			bAnalogLeft = false;
		}
	}
}
