/*
 * Lets the user lay out a controller on a full screen: tiles are placed, dragged, resized and
 * given keycodes over a controller image, with an optional directional-pad tile, and the layout is
 * saved as XML under external storage. The constructor loads bitmaps, then the keycode value
 * array, then the tiles, which are either blank or read from <name>.xml and rescaled to this
 * screen. A MainThread built on this panel's holder is started in surfaceCreated and stopped in
 * surfaceDestroyed, and render draws the canvas it is handed. onTouchEvent drives editing: a press
 * marks a bottom button or picks a tile, moves drag or resize it, and release restores its colour
 * or acts on the button. Double taps open tile dialogs, the settings dialog saves through
 * SaveController, and joystick flags and codes live in static Inputer fields shared with other
 * code.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* Main fill screen that contains the controller view
*/
public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = MainGamePanel.class.getSimpleName();
	/**
	 * Tiles in draw order: index 0 is drawn first, so higher indexes appear on top and are
	 * hit-tested first. The load, add, clear and delete paths each rebuild it with length
	 * iTileCount.
	 */
	private Square[] square; //Array of squares that can be placed on controller
	/**
	 * Null while no directional pad exists; every use in touch handling, dialogs and render goes
	 * through a null check or a path that only runs when it exists.
	 */
	private Square joystickTile; //Square used for directional pad
	private Spinner spKeys; //Spinner containing Android keycodes
	private MainThread thread;//Main thread containing the game loop

	private int iTileCount = 4; //Total number of squares in array
	private int iTouchFound = 0; //Touch result returned by handleActionDown (0 none, 1 move, 2 resize)
	/**
	 * Reset to 0 on release, so a move with no tile held tests square[0]'s touched state.
	 */
	private int iSquareTouched = 0; //Holds location in array of square most recently clicked on
	/**
	 * Shared by the tiles and the joystick tile; the move handler applies it to whichever of them
	 * reports being touched.
	 */
	private boolean bResize = false; //If a resize event has occurred
	private boolean bJoystickTouched = false; //If a touch event occurred on joystick tile
	/**
	 * Set whenever any tile receives a keycode (load, Save Key, auto-assign) and cleared only by
	 * Clear All Tiles; the settings Save button refuses to write while it is false.
	 */
	boolean bOkToSave = false; //If enough tiles have assigned key mappings to warrent a save
	/**
	 * Start index for the auto-assign search; at its default of 1, entry 0 of the value array is
	 * never handed out.
	 */
	int iPrevUnusedCodePos = 1;//Contains last position in keycodes array up to where we know all items are in use
	
	/**
	 * Kept in a field because the tile dialog's listeners run after ShowTileMenu returns and still
	 * need the index of the tapped tile.
	 */
	private int gClickedSquareId = 0;//Position in square array of recently clicked square
	/**
	 * xoffset and yoffset hold the gap between the tile and the finger so a drag keeps that gap;
	 * prevx and prevy hold the last point so each resize step uses only the new movement.
	 */
	private float xdiff = 0, ydiff = 0, prevx = 0, prevy = 0, xoffset = 0, yoffset = 0;//Resize / Move data
	Context context;//Context of the calling application
	/**
	 * Replaced by the constructor arguments; also the reference size for hit areas, tile scaling
	 * on load and the size written on save.
	 */
	private int width = 480, height = 800;//Default fill-screen settings
	private float INITIALSCALE = 3.0f;//Default scale of squares created
	private float INITIALDPADSCALE = 3.0f;///Default scale of joystick tile
	/**
	 * Each flag is set when a press lands inside a bottom button's area and acted on only if the
	 * release lands inside the same area.
	 */
	boolean bPlusDown = false, bSettingsDown = false, bJoystickButtonDown = false; //Checks for taps on fill screen buttons
	//Screen bitmaps for squares used in controller design
	private Bitmap bmBlue, bmRed, bmGreen, bmWhite;
	private Bitmap bmJoystick; //Joystick bitmap used for directional pads
	private Bitmap bmJoystickButton; //Displayed at the bottom of the screen when joystick doesn't exist
	private Bitmap bmController; //Controller image displayed to screen
	private Bitmap bmPlus; //+ Button at bottom left
	private Bitmap bmCEdit; //Edit Button at bottom right
	/**
	 * Display density, for example 2.0 on an xhdpi screen; dialog sizes given in dp are multiplied
	 * by it.
	 */
	float fDpiscale = 1; //DPI scale used to scale UI objects to correct screen size

	int iNextUnusedKey = 1; //Next unused key for auto-assign functionality
	/**
	 * Numeric codes parallel to the R.array.aKeyCodes labels shown in spinners, so a spinner
	 * position indexes this array to find the code.
	 */
	String[] sKeyCodesArray; //Reference to Android keycodes array used for spinners
	
	/**After creation of the fill screen, create tiles, bitmaps*/
	public MainGamePanel(Context _context, int _width, int _height) 
	{
		super(_context);

		// Registers this panel for surface callbacks, which start and stop the drawing thread.
		getHolder().addCallback(this);
		context = _context;
		width = _width;
		height = _height;
		
		//Find DPI
		fDpiscale = context.getResources().getDisplayMetrics().density;

		LoadBitmaps();//Bitmaps will be used regardless of edit or new mode
		// Loaded before LoadTiles, which searches it for each loaded keycode's spinner position;
		// LoadBitmaps also runs first because new tiles are built from bmBlue, bmGreen and
		// bmJoystick.
		sKeyCodesArray = getResources().getStringArray(R.array.aKeyCodesvalues);
		LoadTiles(Inputer.sControllerName);//Square array and joystick, etc.

		// Created but not started; surfaceCreated starts it once there is a surface to draw on.
		thread = new MainThread(getHolder(), this);
		// Focus lets onKeyDown receive the back key.
		requestFocus();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/**
	* Override for system backkey
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A back press with repeat count 0 opens the exit dialog and is consumed, so holding the
		// key opens just one dialog; other keys go to the View default.
		boolean handled = true;
		if (Tools.SDK < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			onBackPressed();
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onBackPressed();
		}
		else 
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	* Load square tiles from XML file or create blank tile (new controller mode)
	*/
	private void LoadTiles(String sControllerName)
	{
		// New mode builds iTileCount blank tiles (four with the field default), all stacked at
		// screen centre at INITIALSCALE for the user to drag apart.
		if(!Inputer.bEditExisting)
		{
			//One blank tile is created if no squares are present to maintain at least one visible square
			if(iTileCount == 0) iTileCount = 1;

			square = new Square[iTileCount];

			for(int i = 0; i < iTileCount; i++)
			{
				square[i] = new Square(bmBlue, width/2, height/2);
				square[i].setScale(INITIALSCALE, INITIALSCALE);
			}

			// The joystick choice made before this screen decides whether a dpad starts at (100,
			// 150); bJoystickTileExists tells render and onTouchEvent whether to offer the
			// add-joystick button.
			if(Inputer.bJoystick)
			{
				joystickTile = new Square(bmJoystick, 100, 150); //Default Joystick position
				joystickTile.setScale(INITIALDPADSCALE, INITIALDPADSCALE);//Default Joystick size
				Inputer.bJoystickTileExists = true;
			}
			else
			{
				Inputer.bJoystickTileExists = false;
			}
		}
		else
		{
			LoadExistingXMLTiles(sControllerName);
		}
	}
	
	/**
	* Load keycode/position data for each tile from XML file
	*/
	private void LoadExistingXMLTiles(String sControllerName)
	{

		// Clearing the shared tile list and resetting joystick codes first means anything the file
		// lacks keeps reset values rather than those of a controller loaded earlier.
		Inputer.ClearTiles();
		boolean bCompletedXmlRead = false;
		String sXmltext = "";

		Inputer.ClearTiles();
		Inputer.ResetJoystickCodes();
		
		InputStream instream = null;
		try 
		{
			// Same path SaveController writes: <external storage>/btcontroller/<name>.xml.
			instream = new FileInputStream(Environment.getExternalStorageDirectory() + "/btcontroller/" + sControllerName.toString() + ".xml");
		} 
		catch (FileNotFoundException e2) 
		{
			// A missing file leaves instream null; parsing is skipped and the square array is
			// still rebuilt below from whatever Inputer holds.
			e2.printStackTrace();
		}

		if (instream != null) 
		{
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader, 8192);
			String line;

			try 
			{
				// readLine drops line terminators, so each line is rejoined with a newline before
				// the whole text is parsed.
				while((line = buffreader.readLine()) != null) 
				{
					sXmltext += line;
					sXmltext += "\n"; // we need to recreate the newline chars!

				}
				bCompletedXmlRead = true;
				instream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		if(bCompletedXmlRead)
		{
			// XMLfromString returns null on any parse failure, which the else branch below reports
			// with a toast.
			Document dControllerXML = XMLfromString(sXmltext);

			if(dControllerXML != null)
			{
				NodeList nodes = dControllerXML.getElementsByTagName("btcontroller");

				// A missing attribute (getNamedItem gives null) or an unparsable number anywhere
				// in this block jumps to the outer catch; tiles already handed to Inputer.AddTile
				// remain, and the dpad section is skipped, leaving the joystick flags unchanged.
				try
				{
					//Width and height that this file was created on
					float xmlScreenWidth = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_width").getNodeValue().toString());
					float xmlScreenHeight = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_height").getNodeValue());

					// The ratios map saved coordinates onto this screen: a file saved on 480x800
					// and shown on 800x480 gives fRatioX 800/480 ≈ 1.667 and fRatioY 0.6, so a
					// dpad saved at (120, 500) lands at (200, 300).
					float fRatioX = 0, fRatioY = 0;
					fRatioX = (float)width / xmlScreenWidth;
					fRatioY = (float)height / xmlScreenHeight;

					nodes = dControllerXML.getElementsByTagName("tile");
					// Taken from the file here, but replaced after the try by Inputer.iTileCount,
					// which counts only tiles actually added.
					iTileCount = nodes.getLength(); 

					for (int i = 0; i < iTileCount; i++)
					{
						int iKeycode = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("keycode").getNodeValue());
						float fxpos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("x_position").getNodeValue().toString());
						float fypos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("y_position").getNodeValue());

						float fxscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("x_scale").getNodeValue());
						float fyscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("y_scale").getNodeValue());

						Inputer.AddTile(iKeycode, fxpos, fypos, fxscale, fyscale, xmlScreenWidth, xmlScreenHeight, width, height);//Scale position of tiles to device (ie. may have been created in landscape but is now displayed in portrait)
					}

					// Only the first dpad element is read; its absence turns the joystick off.
					NodeList dpad_node = dControllerXML.getElementsByTagName("dpad");
					if(dpad_node.getLength() > 0)
					{
						int dpad_x_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("x_position").getNodeValue().toString());
						int dpad_y_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("y_position").getNodeValue());

						float dpad_x_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("x_scale").getNodeValue());
						float dpad_y_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("y_scale").getNodeValue());

						dpad_node.item(0).getAttributes().getNamedItem("type");

						try //Keycodes may be missing from the file
						{
							int intJoyUpKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_keycode").getNodeValue());
							int intJoyDownKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_keycode").getNodeValue());
							int intJoyLeftKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_keycode").getNodeValue());
							int intJoyRightKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_keycode").getNodeValue());

							// Assigned only after all four parse, so one bad attribute leaves the
							// whole set at the values from ResetJoystickCodes.
							Inputer.iJoyUpKeycode = intJoyUpKeycode;
							Inputer.iJoyDownKeycode = intJoyDownKeycode;
							Inputer.iJoyLeftKeycode = intJoyLeftKeycode;
							Inputer.iJoyRightKeycode = intJoyRightKeycode;
						}
						catch(Exception e)
						{
							Log.e("ProcessTiles", "Error parsing J keycodes");
						}

						try //Keycodes may be missing from the file
						{
							int intJoyUpKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_std_keycode").getNodeValue());
							int intJoyDownKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_std_keycode").getNodeValue());
							int intJoyLeftKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_std_keycode").getNodeValue());
							int intJoyRightKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_std_keycode").getNodeValue());

							Inputer.iJoyUpKeycodeStandard = intJoyUpKeycodeStandard;
							Inputer.iJoyDownKeycodeStandard = intJoyDownKeycodeStandard;
							Inputer.iJoyLeftKeycodeStandard = intJoyLeftKeycodeStandard;
							Inputer.iJoyRightKeycodeStandard = intJoyRightKeycodeStandard;
						}
						catch(Exception e)
						{
							Log.e("ProcessTiles", "Error parsing J std keycodes");
						}

						// The dpad size scales by the same ratios as its position, so it keeps its
						// share of the screen.
						dpad_x_scale = dpad_x_scale*fRatioX;//Scale joystick to new screen size
						dpad_y_scale = dpad_y_scale*fRatioY;//

						dpad_x_pos = (int)(dpad_x_pos*fRatioX);//Scale joystick position to new screen size
						dpad_y_pos = (int)(dpad_y_pos*fRatioY);//

						joystickTile = new Square(bmJoystick, dpad_x_pos, dpad_y_pos);
						joystickTile.setScale(dpad_x_scale, dpad_y_scale);
						// A dpad in the file turns the joystick on even if it was off before this
						// screen opened.
						Inputer.bJoystick = true;
						Inputer.bJoystickTileExists = true;
					}
					else
					{
						Inputer.bJoystick = false;
						Inputer.bJoystickTileExists = false;
					}
				}
				catch(Exception e)
				{
					Toast.makeText(context, "An error occurred while loading this controller", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(context, "An error occurred while loading the controller tiles", Toast.LENGTH_LONG).show();
			}
		}
		
		square = new Square[Inputer.iTileCount];//Create tiles at scaled positions
		iTileCount = Inputer.iTileCount; // a missing or broken file loads fewer tiles, or none
		for(int i = 0; i < Inputer.iTileCount; i++)
		{
			Tile tTmp = Inputer.tiles.get(i);

			// Keycode 0 marks an unmapped tile, which stays blue; any mapped tile is green and
			// completed, and one such tile is enough to allow saving.
			if(tTmp.iKeycode != 0)
			{
				square[i] = new Square(bmGreen, width/2, height/2);
				square[i].iColor = Color.GREEN;
				square[i].bCompleted = true;
				bOkToSave = true;
			}
			else
			{
				square[i] = new Square(bmBlue, width/2, height/2);
				square[i].iColor = Color.BLUE;
			}

			// Spinner position for this code; it stays 0 when the code is not in sKeyCodesArray,
			// so the spinner then opens on the first entry.
			int iPos = 0;
			for(int j = 0; j < sKeyCodesArray.length; j++)
			{
				if(tTmp.iKeycode == Integer.parseInt(sKeyCodesArray[j]))
				{
					iPos = j;
					break;
				}
			}
			square[i].setScale(tTmp.fxscale, tTmp.fyscale);
			square[i].setKeyCode(tTmp.iKeycode, iPos);
			square[i].setX((int)tTmp.fxpos);
			square[i].setY((int)tTmp.fypos);
		}
	}

	/**
	* Create document for input stream
	*/
	public Document XMLfromString(String xml)
	{
		// Returns null whenever parsing fails, and callers check for that. The generic catch also
		// falls through with doc still null.
		// Standard process to get Document from XML string
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document doc = null;
		try
		{
			db = dbf.newDocumentBuilder();
			//Never resolve external entities
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source makes any external DTD or entity referenced by the
					// file read as empty text instead of being opened.
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			// The text is handed over as characters, so the parser reads the string as built and
			// does no byte-encoding detection.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);
		}
		catch (ParserConfigurationException e)
		{
			System.out.println("XML parse error: " + e.getMessage());
			return doc;
		}
		catch (SAXException e)
		{
			System.out.println("Wrong XML file structure: " + e.getMessage());
			return doc;
		}
		catch (IOException e)
		{
			System.out.println("I/O exeption: " + e.getMessage());
			return doc;
		}
		catch(Exception e)
		{
			Log.e("XMLParser", "Doc: e: " + e.getMessage().toString());
		}

		return doc;

	}

/**
* Load bitmaps from resources
*/
	private void LoadBitmaps()
	{
		bmBlue = BitmapFactory.decodeResource(getResources(), R.drawable.blue_square);
		bmRed = BitmapFactory.decodeResource(getResources(), R.drawable.red_square);
		bmWhite = BitmapFactory.decodeResource(getResources(), R.drawable.white_square);
		bmGreen = BitmapFactory.decodeResource(getResources(), R.drawable.green_square);                              
		bmJoystick = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_square);

		Matrix matrix = new Matrix();
		// Stretches an image laid out for 800x480 to the screen; on 1280x720, for example, it
		// scales by 1.6 horizontally and 1.5 vertically.
		matrix.postScale((float)width/800, (float)height/480);//Stretch controller to fit screen
		// decodeFile returns null when the file is absent or cannot be decoded, which sends the
		// code to the unscaled app-icon fallback below.
		bmController = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/btcontroller/" + Inputer.sControllerImageFilename);
		
		Tools.stat("LoadBitmaps", "Loading controller bm: " + Environment.getExternalStorageDirectory() + "/btcontroller/" + Inputer.sControllerImageFilename);
		if(bmController == null)
		{
		   //blank controller icon
			bmController = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		}
		else
		{
			//Rescale image
			bmController = Bitmap.createBitmap(bmController, 0, 0, bmController.getWidth(), bmController.getHeight(), matrix, true);
		}
		
		bmPlus = BitmapFactory.decodeResource(getResources(), R.drawable.plusbutton);//Add tile button
		bmJoystickButton = BitmapFactory.decodeResource(getResources(), R.drawable.joystickbutton);//Add joystick button
		bmCEdit = BitmapFactory.decodeResource(getResources(), R.drawable.cedit_settingsbutton);//Settings button
		
	}

	/**
	* Confirm exit on backbutton press
	*/
	public void onBackPressed() 
	{
		//Exit dialog upon backkey press
		AlertDialog.Builder alert  = new AlertDialog.Builder(context);

		alert.setTitle("Exit");
		alert.setMessage("Are you sure you want to exit and discard changes?");

		// Yes stops the drawing loop before finishing the activity; No leaves the editor as it
		// was.
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{

				//Return to controllereditscreen
				thread.setRunning(false);
				((Activity)context).finish();
			}
		});

		alert.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{

			}
		});

		alert.show();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		// The drawing thread only starts once the surface exists to draw on. A surface created
		// again, when the builder returns from the background, gets a new thread.
		if (thread.getState() != Thread.State.NEW)
			thread = new MainThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
	}

	//Kill thread and recycle bitmaps
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Tools.stat(TAG, "Surface is being destroyed");
		// Loops until join returns, so the drawing thread has stopped before the surface goes and
		// before any bitmap it draws is recycled; an interrupted join is retried after the 200 ms
		// pause, which also runs once after a successful join.
		boolean retry = true;
		while (retry) 
		{
			try 
			{
				Tools.stat("surfaceDestroyed", "trying to kill game thread");
				thread.setRunning(false);
				thread.join();
				retry = false;
			}
			catch (InterruptedException e) 
			{
				Log.e("surfaceDestroyed", e.getMessage().toString());
			}

			try 
			{
				Thread.sleep(200);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		Tools.stat(TAG, "Thread was shut down cleanly");
		// The bitmaps and tiles stay for the next surface while the builder is only in the
		// background
		if (!((Activity) context).isFinishing())
			return;




		// Reached only while the activity is finishing; after this render finds null tiles or
		// recycled bitmaps, so nothing may draw from this panel again.
		Tools.stat(TAG, "Cleaning up bitmaps");
		if (bmBlue != null) 
		{
			bmBlue.recycle();
		}
		if (bmRed != null) 
		{
			bmRed.recycle();
		}
		if (bmWhite != null) 
		{
			bmWhite.recycle();
		}
		if (bmGreen != null) 
		{
			bmGreen.recycle();
		}
		if (bmController != null) 
		{
			bmController.recycle();
		}
		if (bmPlus != null) 
		{
			bmPlus.recycle();
		}
		if (bmCEdit != null) 
		{
			bmCEdit.recycle();
		}
		if (bmJoystickButton != null) 
		{
			bmJoystickButton.recycle();
		}

		// Each tile is destroyed and dropped; render's null catch then stops at the null array.
		if (square != null) 
		{
			for (int i = 0; i < square.length; i++) 
			{
				square[i].destroy();
				square[i] = null;
			}
		}
		square = null;

	}

	/**
	* Responds to tap events on fill screen and squares and dynamically checks motion 
	*/
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{ 
			// All three bottom hit areas take their size from bmCEdit: with a 96 px button on a
			// 480 px wide screen, plus covers x 0–96, the joystick button just above 96 up to 192,
			// and settings 384–480, each across the bottom 96 px.
			if(event.getX() >= 0 && event.getX() <= bmCEdit.getWidth() && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
			{
				bPlusDown = true;
			}
			else if (event.getX() >= width-bmCEdit.getWidth() && event.getX() <= width && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
			{
				bSettingsDown = true;
			}
			else if(event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth()*2 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height && !Inputer.bJoystickTileExists)
			{
				bJoystickButtonDown = true;
			}
			else
			{
				// The joystick is tested before the tiles because render draws it last, on top of
				// them.
				if(joystickTile != null)
				{
					iTouchFound = joystickTile.handleActionDown((int)event.getX(), (int)event.getY());
					if(iTouchFound == 1) //Move
					{
						bJoystickTouched = true;
						joystickTile.setBitmap(bmRed, Color.RED);
						bResize = false;
						// Offsets keep the grab point under the finger: a tile at (200, 300)
						// pressed at (210, 320) gets offsets (-10, -20), so a finger at (250, 400)
						// places it at (240, 380).
						xoffset = joystickTile.getX() - event.getX();
						yoffset = joystickTile.getY() - event.getY();
	
						// -1 identifies the dpad in double-tap tracking, so it never pairs with a
						// tap on a tile index.
						if(IsDoubleTap(System.currentTimeMillis(), -1, event.getX(), event.getY()))
						{
							ShowJoystickTileMenu();
	
						}
	
					}
					else if(iTouchFound == 2) //Resize
					{
						bJoystickTouched = true;
						joystickTile.setBitmap(bmRed, Color.RED);
						bResize = true;
						prevx = event.getX();
						prevy = event.getY();
					}
				}
				if (iTouchFound == 0)
				{
					// Scans from the highest index down so the tile drawn on top wins, and stops
					// at the first hit.
					for(int i = iTileCount-1; i >= 0; i--)
					{
						iTouchFound = square[i].handleActionDown((int)event.getX(), (int)event.getY());

						if(iTouchFound == 1) //Move
						{
							iSquareTouched = i;
							square[iSquareTouched].setBitmap(bmRed, Color.RED);
							bResize = false;
							xoffset = square[iSquareTouched].getX() - event.getX();
							yoffset = square[iSquareTouched].getY() - event.getY();

							if(IsDoubleTap(System.currentTimeMillis(), iSquareTouched, event.getX(), event.getY()))
							{
								ShowTileMenu(iSquareTouched);

							}
							break;


						}
						else if(iTouchFound == 2) //Resize
						{
							iSquareTouched = i;
							square[iSquareTouched].setBitmap(bmRed, Color.RED);
							bResize = true;
							prevx = event.getX();
							prevy = event.getY();
							break;
						}
					}
				}
			}
			// Cleared so the next press starts with nothing found.
			iTouchFound = 0;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// The held tile is whichever handleActionDown marked as touched; a move with no tile
			// held does nothing here.
			if(iTileCount > 0)
			{
				if(square[iSquareTouched].isTouched())
				{
					if (bResize)
					{
						xdiff = event.getX() - prevx;
						ydiff = event.getY() - prevy;
						// Divisors are integer divisions: on 480x800, height/20 is 40 and width/30
						// is 16, so 20 px rightward adds 0.5 to the x scale and 20 px downward
						// adds 1.25 to the y scale.
						xdiff = xdiff/(height/20); //height
						ydiff = ydiff/(width/30);  //width
						prevx = event.getX();
						prevy = event.getY();

						square[iSquareTouched].setScale(square[iSquareTouched].getScaleX()+xdiff, square[iSquareTouched].getScaleY()+ydiff);
					}
					else
					{
						// A tile turns white once it is dragged; it stays red while pressed
						// without moving or while being resized.
						square[iSquareTouched].setBitmap(bmWhite, Color.WHITE);
						square[iSquareTouched].setX((int)(event.getX() + xoffset));
						square[iSquareTouched].setY((int)(event.getY() + yoffset));
					}
	
				}
			}
			if(joystickTile != null)
			{
				if(joystickTile.isTouched())
				{
					if (bResize)
					{
						xdiff = event.getX() - prevx;
						ydiff = event.getY() - prevy;
						xdiff = xdiff/(height/20); //height
						ydiff = ydiff/(width/30);  //width
						prevx = event.getX();
						prevy = event.getY();

						// Both axes grow by the horizontal delta, so only sideways finger motion
						// resizes the dpad.
						joystickTile.setScale(joystickTile.getScaleX()+xdiff, joystickTile.getScaleY()+xdiff);

					}
					else
					{
						joystickTile.setBitmap(bmWhite, Color.WHITE);
						joystickTile.setX((int)(event.getX() + xoffset));
						joystickTile.setY((int)(event.getY() + yoffset));
					}
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if(square[iSquareTouched].isTouched())
			{
				// On release a tile returns to green if it has a keycode, otherwise blue.
				if(square[iSquareTouched].bCompleted)
				{
					square[iSquareTouched].setBitmap(bmGreen, Color.GREEN);
				}
				else
				{
					square[iSquareTouched].setBitmap(bmBlue, Color.BLUE);
				}
				square[iSquareTouched].setTouched(false);


				iSquareTouched = 0;
				bResize = false;
			}
			else if(bPlusDown)
			{
				bPlusDown = false;
				// The button acts only if the release is still inside its area, so sliding off
				// cancels the press.
				if(event.getX() >= 0 && event.getX() <= bmCEdit.getWidth() && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
				{
					iTileCount += 1;

					// Grows the array by one, keeping existing tiles in order, and adds a blank
					// tile at screen centre that draws on top.
					Square[] tmpSquare = new Square[iTileCount];

					for(int i = 0; i < iTileCount-1; i++)
					{
						tmpSquare[i] = square[i];
					}

					tmpSquare[iTileCount-1] = new Square(bmBlue, width/2, height/2);
					tmpSquare[iTileCount-1].setScale(INITIALSCALE, INITIALSCALE);
					square = tmpSquare;
				}

			}
			else if (bSettingsDown)
			{
				bSettingsDown = false;

				if (event.getX() >= width-bmCEdit.getWidth() && event.getX() <= width && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
				{
					//Create options dialog
					ShowSettingsMenu();
				}

			}
			else if(bJoystickButtonDown)
			{
				bJoystickButtonDown = false;
				if(event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth()*2 && event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
				{
					// Creating the dpad sets both flags, which hides the add-joystick button and
					// disables its hit area.
					Inputer.bJoystick = true;
					Inputer.bJoystickTileExists = true;
					joystickTile = new Square(bmJoystick, 100, 150);
					joystickTile.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
				}
			}
			else if(bJoystickTouched)
			{
				if(joystickTile.bCompleted)
				{
					joystickTile.setBitmap(bmGreen, Color.GREEN);
				}
				else
				{
					// An unmapped dpad returns to its own image rather than the blue tile bitmap.
					joystickTile.setBitmap(bmJoystick, Color.BLUE);
				}
				joystickTile.setTouched(false);


				bJoystickTouched = false;
				bResize = false;
			}

		}
		try 
		{
			// Sleeps the UI thread 100 ms per event, so at most about ten touch events a second
			// are handled.
			Thread.sleep(100);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		// Every event is consumed, so the move and up events of a gesture keep arriving here.
		return true;
	}

	/**
	* Shows the settings menu (settings icon in bottom right)
	*/
	private void ShowSettingsMenu()
	{
		//Create dialog and top layout
		final Dialog dSettings = new Dialog(context);
		dSettings.setTitle("Settings");

		Button btnSave = new Button(context);
		btnSave.setText("Save Controller");
		LinearLayout.LayoutParams lpbtnSaveLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnSave.setLayoutParams(lpbtnSaveLayoutParams);

		Button btnAssignBlank = new Button(context);
		btnAssignBlank.setText("Assign unset tiles");
		LinearLayout.LayoutParams lpbtnAssignBlankLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnAssignBlank.setLayoutParams(lpbtnAssignBlankLayoutParams);

		Button btnClear = new Button(context);
		btnClear.setText("Clear All Tiles");
		LinearLayout.LayoutParams lpbtnClearLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnClear.setLayoutParams(lpbtnClearLayoutParams);

		Button btnExit = new Button(context);
		btnExit.setText("Exit");
		LinearLayout.LayoutParams lpbtnExitLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnExit.setLayoutParams(lpbtnExitLayoutParams);

		Button btnCancel = new Button(context);
		btnCancel.setText("Cancel");
		LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnCancel.setLayoutParams(lpbtnCancelLayoutParams);


		LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(lpDialogLayoutParams);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);//Center buttons

		dialogLayout.addView(btnSave);
		dialogLayout.addView(btnAssignBlank);
		dialogLayout.addView(btnClear);
		dialogLayout.addView(btnExit);
		dialogLayout.addView(btnCancel);
		dSettings.setContentView(dialogLayout, lpDialogLayoutParams);

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving needs at least one mapped tile; tiles with code 0 or -1 count as unmapped
				// and trigger the warning below.
				if(bOkToSave)
				{
					boolean bTilesWithoutMappings =  false;

					for(int i = 0; i < iTileCount; i++)
					{
						if(square[i].getKeyCode() == 0 || square[i].getKeyCode() == -1)
						{
							bTilesWithoutMappings = true;
						}
					}

					if(!bTilesWithoutMappings)
					{
						// A failed save keeps the settings dialog open; a successful one has
						// already stopped the drawing thread, so the activity finishes next.
						if (!SaveController())
							return;
						dSettings.dismiss();
						Tools.stat("MainGamePanel.Save", "Killing context");
						((Activity)context).finish();
					}
					else
					{
						AlertDialog.Builder alert  = new AlertDialog.Builder(context);

						alert.setTitle("Saving");
						alert.setMessage("Tiles without key mappings will be ignored");

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Ok saves anyway; SaveController writes only mapped tiles, so the
								// unmapped ones are dropped from the file.
								if (!SaveController())
									return;
								dSettings.dismiss();
								Tools.stat("MainGamePanel.Save", "Killing context");
								((Activity)context).finish();
							}
						});
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dSettings.dismiss();
							}

						});
						alert.show();
					}
				}
				else
				{
					AlertDialog.Builder alert  = new AlertDialog.Builder(context);

					alert.setTitle("Warning");
					alert.setMessage("No keycodes have been set, please assign at least one key mapping");

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dSettings.dismiss();
						}
					});
					alert.show();
				}
			}
		});
		btnAssignBlank.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each unmapped tile gets the next free code; because CheckIfCodeInUse reads the
				// square array, codes given earlier in this loop count as used, so two tiles never
				// get the same code here.
				for(int i = 0; i < iTileCount; i++)
				{
					if(square[i].getKeyCode() == 0 || square[i].getKeyCode() == -1)
					{
						square[i].setKeyCode(GetNextUnusedKeyCodeAndPos());
						square[i].setCompleted(bmGreen);
						bOkToSave = true;
					}
				}
				dSettings.dismiss();
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Dummy single blank tile
				iTileCount = 1;
				// Resets to one blank tile; the dpad and its joystick codes are kept.
				square = new Square[iTileCount];

				for(int i = 0; i < iTileCount; i++)
				{
					square[i] = new Square(bmBlue, width/2, height/2);
					square[i].setScale(INITIALSCALE, INITIALSCALE);
				}
				bOkToSave = false;
				dSettings.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dSettings.dismiss();
			}
		});


		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Confirm exit and discard changes
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);

				alert.setTitle("Exit");
				alert.setMessage("Are you sure you want to exit and discard changes?");

				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						//Return to controllereditscreen
						dSettings.dismiss();
						// Exiting stops the drawing loop before finishing the activity, discarding
						// unsaved edits.
						thread.setRunning(false);
						((Activity)context).finish();
					}
				});

				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.show();
			}
		});


		//show settings menu
		dSettings.show();
	}

	/**
	* Get next unused keycode and position in keycodes list ("auto-assign" functionality)
	*/
	private int[] GetNextUnusedKeyCodeAndPos()
	{
		try
		{
			// Same value array as sKeyCodesArray, so a returned position matches the spinner
			// order.
			String[] aKeyCodeArray = context.getResources().getStringArray(R.array.aKeyCodesvalues);

			// Each candidate is checked against every tile; for example, if entries 1 and 2 are in
			// use, entry 3 is returned as {code, 3}.
			for(int i = iPrevUnusedCodePos; i < aKeyCodeArray.length; i++)
			{
				if(!CheckIfCodeInUse(Integer.parseInt(aKeyCodeArray[i])))
				{
					return new int[]{Integer.parseInt(aKeyCodeArray[i]), i};
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("GetNextUnusedKeyCodeAndPos", "Error occurred: " + ex.getMessage());
		}

		// {0, 0} is returned when every candidate is taken or an entry fails to parse; code 0
		// counts as unmapped elsewhere.
		return new int[2];
	}
	
	/**
	* Check if a passed keycode is in use in the array of squares
	*/
	private boolean CheckIfCodeInUse(int iKeyCode)
	{
		// Only the square array is compared; the dpad's codes held in Inputer play no part.
		for(int i = 0; i < iTileCount; i++)
		{
			if(square[i].getKeyCode() == iKeyCode)
			{
				return true;
			}
		}
		return false;
	}

	/**
	* Show joystick tile options
	*/
	private void ShowJoystickTileMenu()
	{
		//Create dialog and top layout
		final Dialog dTileOptions = new Dialog(context);
		dTileOptions.setTitle("Tile Options");

		Button btnCustomJoystickCodes = new Button(context);
		btnCustomJoystickCodes.setText("Edit Keycodes");
		LinearLayout.LayoutParams lpbtnCustomJoystickCodesLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnCustomJoystickCodes.setLayoutParams(lpbtnCustomJoystickCodesLayoutParams);
		btnCustomJoystickCodes.setId(56);

		Button btnResetTile = new Button(context);
		btnResetTile.setText("Reset Tile");
		LinearLayout.LayoutParams lpbtnResetTileLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnResetTile.setLayoutParams(lpbtnResetTileLayoutParams);
		btnResetTile.setId(82);

		Button btnCancel = new Button(context);
		btnCancel.setText("Cancel");
		LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
		btnCancel.setId(84);

		Button btnDeleteTile = new Button(context);
		btnDeleteTile.setText("Delete Tile");
		LinearLayout.LayoutParams lpbtnDeleteTileLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnDeleteTile.setLayoutParams(lpbtnDeleteTileLayoutParams);
		btnDeleteTile.setId(93);

		LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(lpDialogLayoutParams);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		dialogLayout.addView(btnCustomJoystickCodes);
		dialogLayout.addView(btnResetTile);
		dialogLayout.addView(btnDeleteTile);
		dialogLayout.addView(btnCancel);
		dTileOptions.setContentView(dialogLayout, lpDialogLayoutParams);
		// Sizes are in dp: at density 1.5 the dialog is 300x420 pixels.
		dTileOptions.getWindow().setLayout((int)(200*fDpiscale), (int)(280*fDpiscale));

		btnCustomJoystickCodes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Generate new keycode dialog
				ShowJoystickCodeMenu();

				// The codes dialog is built and shown before this one closes.
				dTileOptions.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dTileOptions.dismiss();
			}
		});

		btnResetTile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the size returns to its default; the dpad stays where it was.
				joystickTile.setScale(INITIALDPADSCALE, INITIALDPADSCALE);

				dTileOptions.dismiss();
			}
		});

		btnDeleteTile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeleteDpadTile();

				dTileOptions.dismiss();
			}
		});


		//show options menu
		dTileOptions.show();
	}

	/**
	* Show joystick customisation menu, keycodes for up, down etc.
	*/
	private void ShowJoystickCodeMenu()
	{
		//Joystick Codes menu, add a custom layout
		final Dialog dJoystickCodesMenu = new Dialog(context);

		//Add a custom layout to match graphic
		dJoystickCodesMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dJoystickCodesMenu.setContentView(R.layout.joystickcodes);

		final Button btnSaveJoystickCodes = (Button) dJoystickCodesMenu.findViewById(R.id.btnSaveJCodes);
		final Button btnCancelJoystickCodes = (Button) dJoystickCodesMenu.findViewById(R.id.btnCancelJCodes);
		final EditText etUp = (EditText) dJoystickCodesMenu.findViewById(R.id.etUp);
		final EditText etDown = (EditText) dJoystickCodesMenu.findViewById(R.id.etDown);
		final EditText etLeft = (EditText) dJoystickCodesMenu.findViewById(R.id.etLeft);
		final EditText etRight = (EditText) dJoystickCodesMenu.findViewById(R.id.etRight);

		final Spinner spJKeysUp = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJUp);
		final Spinner spJKeysDown = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJDown);
		final Spinner spJKeysLeft = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJLeft);
		final Spinner spJKeysRight = (Spinner) dJoystickCodesMenu.findViewById(R.id.spJRight);

		ArrayAdapter<CharSequence> adapter = 
				ArrayAdapter.createFromResource( context, R.array.aKeyCodes, android.R.layout.simple_spinner_item);


		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		spJKeysUp.setAdapter(adapter);
		spJKeysDown.setAdapter(adapter);
		spJKeysLeft.setAdapter(adapter);
		spJKeysRight.setAdapter(adapter);

		// Spinners show the standard codes by their position in the value array; the text fields
		// hold the free-typed full-mode codes.
		spJKeysUp.setSelection(GetKeyCodePosition(Inputer.iJoyUpKeycodeStandard));
		spJKeysDown.setSelection(GetKeyCodePosition(Inputer.iJoyDownKeycodeStandard));
		spJKeysLeft.setSelection(GetKeyCodePosition(Inputer.iJoyLeftKeycodeStandard));
		spJKeysRight.setSelection(GetKeyCodePosition(Inputer.iJoyRightKeycodeStandard));

		etUp.setText("" + Inputer.iJoyUpKeycode);
		etDown.setText("" + Inputer.iJoyDownKeycode);
		etLeft.setText("" + Inputer.iJoyLeftKeycode);
		etRight.setText("" + Inputer.iJoyRightKeycode);

		//Click listener for save button
		btnSaveJoystickCodes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int intJUp, intJDown, intJLeft, intJRight;
				try
				{
					intJUp = Integer.parseInt(etUp.getText().toString());
					intJDown = Integer.parseInt(etDown.getText().toString());
					intJLeft = Integer.parseInt(etLeft.getText().toString());
					intJRight = Integer.parseInt(etRight.getText().toString());
				}
				catch(NumberFormatException ex)
				{
					// An empty or non-numeric field stores nothing
					Toast.makeText(context, "An error occurred while saving codes", Toast.LENGTH_SHORT).show();
					return;
				}

				// Full-mode codes must be multiples of 100: 800 passes, 850 fails since 850 % 100
				// is 50; nothing is stored until all four pass.
				if(intJUp % 100 != 0 || intJDown % 100 != 0 || intJLeft % 100 != 0 || intJRight % 100 != 0)
				{
					AlertDialog.Builder alert  = new AlertDialog.Builder(context);

					alert.setTitle("Warning");
					alert.setMessage("Full mode keycodes must be divisible by 100, Eg: 800, 900, 1000, 1100 etc.");

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.show();
				}
				else
				{
					try
					{
						Inputer.iJoyUpKeycode = intJUp;
						Inputer.iJoyDownKeycode = intJDown;
						Inputer.iJoyLeftKeycode = intJLeft;
						Inputer.iJoyRightKeycode = intJRight;
						// An ArrayAdapter's item id is the position, which indexes sKeyCodesArray;
						// the label and value arrays must therefore share order and length.
						Inputer.iJoyUpKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysUp.getSelectedItemId()].toString());
						Inputer.iJoyDownKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysDown.getSelectedItemId()].toString());
						Inputer.iJoyLeftKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysLeft.getSelectedItemId()].toString());
						Inputer.iJoyRightKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysRight.getSelectedItemId()].toString());

						dJoystickCodesMenu.dismiss();
					}
					catch(Exception ex)
					{
						Log.e("SaveJCodes", "Exception: " + ex.getMessage());
						Toast.makeText(context, "An error occurred while saving codes", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btnCancelJoystickCodes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{

				dJoystickCodesMenu.dismiss();
			}
		});

		// 500x320 dp, for example 1000x640 pixels at density 2.0.
		dJoystickCodesMenu.getWindow().setLayout((int)(500*fDpiscale), (int)(320*fDpiscale));

		dJoystickCodesMenu.show();
	}

	/**
	* Loop through keycode array and find the position in the array that a particular code occupies
	*/
	private int GetKeyCodePosition(int iKeycode)
	{
		// Returns 0 when the code is absent, so an unknown code selects the first spinner entry.
		int iPos = 0;
		for(int j = 0; j < sKeyCodesArray.length; j++)
		{
			if(iKeycode == Integer.parseInt(sKeyCodesArray[j]))
			{
				iPos = j;
				break;

			}
		}

		Tools.stat("GetKeyCodePosition", "Setting spinner keycode: " + iKeycode + ", pos: " + iPos);
		return iPos;
	}

	/**
	* TILE OPTIONS - Responds to tile tap and gives Key mapping, save, clear tile, delete tile options
	*/
	private void ShowTileMenu(int iSquareId)
	{
		//Keep the id of the square that was clicked on before loading the dialog
		gClickedSquareId = iSquareId;

		//Create dialog and top layout
		final Dialog dTileOptions = new Dialog(context);
		dTileOptions.setTitle("Tile Options");




		TextView TextOut = new TextView(context);
		TextOut.setText("Select Key Mapping");
		LinearLayout.LayoutParams textOutLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextOut.setLayoutParams(textOutLayoutParams);

		spKeys = new Spinner(context);
		LinearLayout.LayoutParams lpspKeysLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spKeys.setLayoutParams(lpspKeysLayoutParams);
		spKeys.setPrompt("Select Key Mapping");


		ArrayAdapter<CharSequence> adapter = 
				ArrayAdapter.createFromResource( context, R.array.aKeyCodes, android.R.layout.simple_spinner_item);


		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	


		spKeys.setAdapter(adapter);
		// Opens on the position stored with the tile's current code.
		spKeys.setSelection(square[gClickedSquareId].getKeyCodePosition());

		Button btnSave = new Button(context);
		btnSave.setText("Save Key");
		LinearLayout.LayoutParams lpbtnSaveLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbtnSaveLayoutParams.weight = 1.0f;
		btnSave.setLayoutParams(lpbtnSaveLayoutParams);
		btnSave.setId(90);

		Button btnResetTile = new Button(context);
		btnResetTile.setText("Reset Tile");
		LinearLayout.LayoutParams lpbtnResetTileLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbtnResetTileLayoutParams.weight = 1.0f;
		btnResetTile.setLayoutParams(lpbtnResetTileLayoutParams);
		btnResetTile.setId(92);

		Button btnDeleteTile = new Button(context);
		btnDeleteTile.setText("Delete Tile");
		LinearLayout.LayoutParams lpbtnDeleteTileLayoutParams = new LinearLayout.LayoutParams
				(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbtnDeleteTileLayoutParams.weight = 1.0f;
		btnDeleteTile.setLayoutParams(lpbtnDeleteTileLayoutParams);
		btnDeleteTile.setId(93);

		Button btnCancel = new Button(context);
		btnCancel.setText("Cancel");
		LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams
				(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpbtnCancelLayoutParams.weight = 1.0f;
		btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
		btnCancel.setId(94);

		LinearLayout.LayoutParams lpButtons1LayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams lpButtons2LayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout button1Layout = new LinearLayout(context);
		button1Layout.setLayoutParams(lpButtons1LayoutParams);
		button1Layout.setOrientation(LinearLayout.HORIZONTAL);

		button1Layout.addView(btnSave);
		button1Layout.addView(btnResetTile);

		LinearLayout button2Layout = new LinearLayout(context);
		button2Layout.setLayoutParams(lpButtons2LayoutParams);
		button2Layout.setOrientation(LinearLayout.HORIZONTAL);

		button2Layout.addView(btnDeleteTile);
		button2Layout.addView(btnCancel);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(lpDialogLayoutParams);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(spKeys);

		dialogLayout.addView(button1Layout);
		dialogLayout.addView(button2Layout);
		dTileOptions.setContentView(dialogLayout, lpDialogLayoutParams);
		dTileOptions.getWindow().setLayout((int)(400*fDpiscale), (int)(250*fDpiscale));

		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Get keycode from spinner
				String sKeyCodeString = sKeyCodesArray[(int)spKeys.getSelectedItemId()];
				int iKeycode = Integer.parseInt(sKeyCodeString.toString());
				boolean bKeyInUse = false;

				Tools.stat("Saving", "iKeycode: " + iKeycode);
				for(int i = 0; i < iTileCount; i++)
				{
					// The tapped tile is skipped, so saving its own current code again is allowed.
					if(i != gClickedSquareId)
					{
						if(square[i].getKeyCode() == iKeycode)
						{
							bKeyInUse = true;
							AlertDialog.Builder alert  = new AlertDialog.Builder(context);

							alert.setTitle("Warning");
							alert.setMessage("This keycode is already in use, please select a different one");

							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							alert.show();
							break;
						}
					}
				}

				if(!bKeyInUse)
				{
					// Stores both the code and the spinner position, which reopening this menu
					// uses to preselect the entry.
					square[gClickedSquareId].setKeyCode(iKeycode, (int)spKeys.getSelectedItemId());
					//Change color to green to indicate completion
					square[gClickedSquareId].setCompleted(bmGreen);

					//Return to controllereditscreen
					bOkToSave = true;
					dTileOptions.dismiss();
				}



			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dTileOptions.dismiss();
			}
		});


		btnResetTile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the size returns to its default; the tile stays in place and keeps its
				// keycode.
				square[gClickedSquareId].setScale(INITIALSCALE, INITIALSCALE);
				//Return to controllereditscreen
				dTileOptions.dismiss();
			}
		});


		btnDeleteTile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a delete, an empty array is refilled with one blank tile so there is
				// always a tile on screen.
				DeleteTile(gClickedSquareId);
				//If no tiles present, add one dummy tile
				if(iTileCount == 0)
				{
					iTileCount = 1;
					square = new Square[iTileCount];

					square[0] = new Square(bmBlue, width/2, height/2);
					square[0].setScale(INITIALSCALE, INITIALSCALE);
				}
				dTileOptions.dismiss();
			}
		});

		dTileOptions.show();
	}

	/**
	* Delete joystick tile and mark the joystick as not present
	*/
	private void DeleteDpadTile()
	{
		// Clearing both flags brings back the add-joystick button; the joystick codes in Inputer
		// are left as they are.
		joystickTile = null;
		Inputer.bJoystick = false;
		Inputer.bJoystickTileExists = false;
	}	
	
	/**
	* Delete a tile from the array of squares
	*/
	private void DeleteTile(int id)
	{
		//Delete square from array

		for(int i = id; i < iTileCount-1; i++)
		{
			// Shifts later tiles down over the deleted one, then copies into a shorter array:
			// deleting index 1 of [A, B, C] gives [A, C, C], then [A, C].
			square[i] = square[i+1];
		}

		iTileCount -= 1;
		Square[] tmpSquare = new Square[iTileCount];

		for(int i = 0; i < iTileCount; i++)
		{
			tmpSquare[i] = square[i];
		}

		square = tmpSquare;
	}


	/**
	 * Static, so double-tap state is shared by every panel instance and survives the screen being
	 * rebuilt.
	 */
	private static long lprevTimeMillis = 0;
	private static long DOUBLETAPTIME = 700;
	private static float DOUBLETAPDIST = 50;
	private static float fPrevX = 0, fPrevY = 0;
	private static float iPrevID = -1;

	
	/**
	* Checks if a double tap occurred (distance between taps is less than DOUBLETAPDIST and taps occured within 700 ms of each other)
	*/
	public static boolean IsDoubleTap(long lcurrentTimeMillis, int iSquareID, float x, float y)
	{
		// Two taps form a double tap only with the same id, under 700 ms apart and within 50 px on
		// each axis: taps at (100, 100) and (130, 140), 400 ms apart, on the same tile qualify.
		if(iPrevID == iSquareID)
		{
			if(lcurrentTimeMillis - lprevTimeMillis < DOUBLETAPTIME)
			{
				float xDist = fPrevX - x;
				float yDist = fPrevY - y;

				if(xDist < 0) xDist *= -1;
				if(yDist < 0) yDist *= -1;

				if(xDist <= DOUBLETAPDIST && yDist <= DOUBLETAPDIST)
				{
					// Clearing the time means a third quick tap starts a new pair instead of
					// opening the menu again.
					lprevTimeMillis = 0;
					return true;
				}
			}
		}

		// Any tap that does not complete a pair becomes the first tap of the next pair.
		lprevTimeMillis = lcurrentTimeMillis;
		fPrevX = x;
		fPrevY = y;
		iPrevID = iSquareID;

		return false;
	}
	
	/**
	* Draw squares, joystick bitmap, controller bitmap and option buttons to canvas
	*/
	public void render(Canvas canvas)
	{
		try
		{
			// The controller image goes first as the background; a null image only skips this
			// draw.
			canvas.drawBitmap(bmController, 0, 0, null);
		}
		catch(NullPointerException ex)
		{
			//Only draw if bitmap has loaded
		}
		try
		{
			// Tiles draw in index order, then the bottom buttons, then the dpad on top; a null
			// bitmap or tile array ends the pass silently.
			for(int i = 0; i < iTileCount; i++)
			{
				square[i].draw(canvas);
			}

			canvas.drawBitmap(bmPlus, 0, height-bmPlus.getHeight(), null);

			if(!Inputer.bJoystickTileExists)
			{
				canvas.drawBitmap(bmJoystickButton, bmJoystickButton.getWidth(), height-bmJoystickButton.getHeight(), null);
			}

			canvas.drawBitmap(bmCEdit, width-bmCEdit.getWidth(), height-bmCEdit.getHeight(), null);

			if(joystickTile != null)
			{
				joystickTile.draw(canvas);
			}
		}
		catch(NullPointerException ex)
		{
			//Only draw if bitmap has loaded
		}
	}
	
	/**
	* Save method to write key mappings to new XML file or overwrite existing XML file
	*/
	private boolean SaveController()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard + "/btcontroller");
		// Same location LoadExistingXMLTiles reads; an existing file is overwritten.
		File file = new File(dir, Inputer.sControllerName + ".xml");

		if(!dir.exists())
		{
			boolean bDirsCreated = dir.mkdirs();
			Tools.stat("Create dirs", "bDirsCreated:"+bDirsCreated);
		}

		try
		{
			FileOutputStream f = new FileOutputStream(file);

			OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
			// The saved screen size lets a later load compute the ratios that rescale positions to
			// another screen.
			myOutWriter.append("<btcontroller name=\"" + Inputer.sControllerName + "\" \n"
					+ "screen_width=\"" + width + "\" \n"
					+ "screen_height=\"" + height + "\" \n"
					+ "analog=\"" + Inputer.bJoystick + "\" \n"
					+ "controller_image=\"" + Inputer.sControllerImageFilename + "\"> \n");

			for(int i = 0; i < iTileCount; i++)
			{
				// Tiles with code 0 or -1 are left out of the file.
				if(square[i].getKeyCode() != 0 && square[i].getKeyCode() != -1)
				{
					myOutWriter.append("<tile keycode=\"" + square[i].getKeyCode() + "\" \n" + "x_position=\"" + square[i].getX() + "\" \n" + "y_position=\"" + square[i].getY() + "\" \n" + "x_scale=\"" + square[i].getScaleX() + "\" \n" + "y_scale=\"" + square[i].getScaleY() + "\"/> \n");
				}
			}

			if(joystickTile != null)
			{
				// Attribute names match those LoadExistingXMLTiles looks up for the dpad,
				// including the four full-mode and four standard codes.
				myOutWriter.append("<dpad " + "type=\"" + ((Inputer.bJoystick)? 1 : 0) + "\" \n" + "x_position=\"" + joystickTile.getX() + "\" \n" + "y_position=\"" + joystickTile.getY() + "\" \n" + "x_scale=\"" + joystickTile.getScaleX() + "\" \n" + "y_scale=\"" + joystickTile.getScaleY() + "\"\n" + "up_keycode=\"" + Inputer.iJoyUpKeycode + "\" " + "down_keycode=\"" + Inputer.iJoyDownKeycode + "\" " + "left_keycode=\"" + Inputer.iJoyLeftKeycode + "\" " + "right_keycode=\"" + Inputer.iJoyRightKeycode + "\" " + "up_std_keycode=\"" + Inputer.iJoyUpKeycodeStandard + "\" " + "down_std_keycode=\"" + Inputer.iJoyDownKeycodeStandard + "\" " + "left_std_keycode=\"" + Inputer.iJoyLeftKeycodeStandard + "\" " + "right_std_keycode=\"" + Inputer.iJoyRightKeycodeStandard + "\"" + "/> \n");
			}

			myOutWriter.append("</btcontroller>");

			// Closing the writer flushes the buffered text to the file before the stream itself is
			// closed.
			myOutWriter.close();

			f.close(); 
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Toast.makeText(context, "An error occurred while saving this controller", Toast.LENGTH_LONG).show();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(context, "An error occurred while saving this controller", Toast.LENGTH_LONG).show();
			return false;
		}

		Toast.makeText(context, "Save Complete", Toast.LENGTH_SHORT).show();
		Tools.stat("MainGamePanel.Save", "setRunning false");
		// The drawing loop stops only after a successful write; the callers then finish the
		// activity.
		thread.setRunning(false);
		return true;
	}
}
