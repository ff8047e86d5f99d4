package qualavex.btcontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The activity implements Runnable so that it can be the body of the scan thread started at the
 * end of PopulateArraysFromSDCard.
 */
public class Controllers extends ListActivity implements Runnable {
	
	/**
	 * Set to this in onCreate and onResume and nulled in onPause and onDestroy. Tasks posted from
	 * the scan thread test it for null to tell whether the activity is paused.
	 */
	private Context context;
	/**
	 * Counts the missing-image alerts currently on screen: it goes up when one is shown and down
	 * on either of its buttons. A rescan after a delete starts only when it is back to zero,
	 * because open alerts still index into aExtControllersArray from the current scan.
	 */
	private int iNumberOfMissingImageAlerts = 0;
	
	private View.OnClickListener mibNewListener = new View.OnClickListener() 
    {
		// Opens ControlSetup only when unlocked; otherwise it goes to the unlock screen instead.
		public void onClick(View v) 
        {
			if (Tools.bUnlocked) {
				Intent iS1SelectName = new Intent(getApplicationContext(), ControlSetup.class);
				startActivity(iS1SelectName);
			}
			else LaunchUnlock();
        }
    };
	private View.OnClickListener mibSubmitListener = new View.OnClickListener() 
    {
		// Mails the selected controller's XML and image through ReportError. An iSelected of -1
		// means no row is chosen.
		public void onClick(View v) 
        {
			if (Tools.bUnlocked) {
				if (iSelected >= 0){
					ReportError("BTController Submission", sControllerNameArray[iSelected], context, 
							sControllerImageFile[iSelected]);
				} else Toast.makeText(context, "Please select a controller first", Toast.LENGTH_SHORT).show();
			} else LaunchUnlock();
        }
    };
	private View.OnClickListener mibDownloadListener = new View.OnClickListener() 
    {
		// The only action that skips the Tools.bUnlocked check.
		public void onClick(View v) 
        {
			Intent iDownload = new Intent(getApplicationContext(), DownloadController.class);
			startActivity(iDownload);
        }
    };
	private View.OnClickListener mibEditListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			// Hands the selected controller to the builder through Inputer's static fields, then
			// opens ControllerBuilder, or ControllerBuilderHelper on the very first edit.
			if (Tools.bUnlocked) {
				if (iSelected >=0){
					String sControllerName = sControllerNameArray[iSelected].toString();
					String sImageFilename = sControllerImageFile[iSelected].toString();
					File fBitmap = new File(sImageFilename);
					// Only the bare file name is passed on, because UpdateUI stores full paths:
					// for example ".../btcontroller/pad.png" becomes "pad.png".
					sImageFilename = fBitmap.getName();
					// These static fields are written before startActivity so that the editor
					// finds them set when it starts.
					Inputer.bJoystick = false;
					Inputer.sControllerImageFilename = sImageFilename;
					Inputer.sControllerName = sControllerName;
					Inputer.bEditExisting = true;
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// The flag defaults to true when absent. It is written false before the helper
					// starts, so the helper opens in place of the builder exactly once and later
					// edits go straight to the builder.
					boolean bBuilderFirstRun = settings.getBoolean("bBuilderFirstRun", true);	
					if (bBuilderFirstRun)
					{
				        SharedPreferences.Editor editor = settings.edit();
				        editor.putBoolean("bBuilderFirstRun", false);
				        editor.commit();
						Intent iBuilderHelper = new Intent(context, ControllerBuilderHelper.class);
						context.startActivity(iBuilderHelper);
					}
					else
					{
						Intent iEditor = new Intent(getApplicationContext(), ControllerBuilder.class);
						startActivity(iEditor);
					}
				}
				else Toast.makeText(context, "Please select a controller first", Toast.LENGTH_SHORT).show();
			} else LaunchUnlock();
        }
    };
    private View.OnClickListener mibCopyListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// Builds the copy dialog in code: a name field above a row holding the Copy and Cancel
        	// buttons.
        	if (Tools.bUnlocked)
        	{
        		final Dialog dCopyDialog = new Dialog(context);
                dCopyDialog.setTitle("Copy Selected Controller");

                TextView TextOut = new TextView(context);
                TextOut.setText("New Name");
                LinearLayout.LayoutParams textOutLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextOut.setLayoutParams(textOutLayoutParams);

                final EditText etNewName = new EditText(context);
                etNewName.setText("");
                LinearLayout.LayoutParams etNewNameLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                etNewName.setLayoutParams(etNewNameLayoutParams);
                etNewName.setHint("New Name");

                Button btnSave = new Button(context);
                btnSave.setText("Copy");
                // A width of 0 with weight 1 on both buttons makes them split the row equally.
                LinearLayout.LayoutParams lpbtnSaveLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpbtnSaveLayoutParams.weight = 1;
                btnSave.setLayoutParams(lpbtnSaveLayoutParams);
                btnSave.setId(90);

                Button btnCancel = new Button(context);
                btnCancel.setText("Cancel");
                LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpbtnCancelLayoutParams.weight = 1;
                btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
                btnCancel.setId(94);

                LinearLayout.LayoutParams lpButtons1LayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout button1Layout = new LinearLayout(context);
                button1Layout.setLayoutParams(lpButtons1LayoutParams);
                button1Layout.setOrientation(LinearLayout.HORIZONTAL);
                button1Layout.addView(btnSave);
                button1Layout.addView(btnCancel);

                LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout dialogLayout = new LinearLayout(context);
                dialogLayout.setLayoutParams(lpDialogLayoutParams);
                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                dialogLayout.addView(etNewName);
                dialogLayout.addView(button1Layout);
                dCopyDialog.setContentView(dialogLayout, lpDialogLayoutParams);

                btnSave.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) 
                    {
						if (iSelected >=0)
						{
							String sXmlFileName = sControllerNameArray[iSelected].toString();
							String sNewFileName = etNewName.getText().toString();
							// An empty name falls back to the source name plus "New": copying
							// "Pad" with a blank field gives "PadNew".
							if (sNewFileName.equals(""))
								sNewFileName = sXmlFileName + "New";

							// The anchored pattern requires the whole name to be one or more ASCII
							// letters or digits, so no slash, dot or space can reach the file path
							// built from it. "pad-2" or "My Pad" shows the warning and leaves the
							// dialog open.
							Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
							Matcher matcher = pattern.matcher(sNewFileName);
							if (!matcher.find()){
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
					            alert.setTitle("Warning");
					            alert.setMessage("Controller name must contain only letters and numbers");
					            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
										}
									});
					            alert.show();
							}
							else {
								// The dialog closes only after a valid name. DoCopy may still ask
								// before overwriting an existing file.
								DoCopy(sXmlFileName, sNewFileName);
								dCopyDialog.dismiss();
							}
							
						} else Toast.makeText(context, "Please select a controller first", Toast.LENGTH_SHORT).show();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v)
                    {
                		dCopyDialog.dismiss();
                    }
                });
                
                dCopyDialog.show();
            }
        	else LaunchUnlock();
        }
    };
    
    

	private View.OnClickListener mibDeleteListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			// Confirms first, then removes <name>.xml, moves the selection and rescans the folder.
			if (Tools.bUnlocked) {
				if (iSelected >=0){
		        	final String sControllerName = sControllerNameArray[iSelected].toString();
		            AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		            alert.setTitle("Warning");
		            alert.setMessage("Are you sure you want to delete " + sControllerName);
		
		            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		            		File file = new File(Environment.getExternalStorageDirectory()
									+ "/btcontroller/" + sControllerNameArray[iSelected] + ".xml");
		                    if (file.delete())
		                    {
		                    	// While a scan is running, the selection update and rescan are
		                    	// skipped; only the file is removed.
		                    	if (!bReadingXml)
		                      	{
		                    	// Fall back to the first controller, or to none if the list is empty
		                    	if (aExtControllersArray.length > 1) {
		                	    	// With more than one row, the selection moves to row 0, or to
		                	    	// row 1 when row 0 was the one deleted. For example, deleting
		                	    	// "A" from ["A","B","C"] stores "B" in preferences before the
		                	    	// rescan rebuilds the arrays.
		                	    	iSelected = (iSelected == 0) ? 1 : 0;
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
							        SharedPreferences.Editor editor = settings.edit();
							        editor.putString("sControllerXml", sControllerNameArray[iSelected].toString());
							        editor.putString("sControllerImageFile", sControllerImageFile[iSelected].toString());
							        editor.commit();
		                    	}
		                    	else
		                    	{
		                    		// Only one file existed, so nothing is left to select and both
		                    		// preference keys are cleared.
		                    		iSelected = -1;
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
							        SharedPreferences.Editor editor = settings.edit();
							        editor.putString("sControllerXml", "");
							        editor.putString("sControllerImageFile", "");
							        editor.commit();
		                    	}
		                    	
		                        // The flag is set before the call, as every scan trigger does. The
		                        // thread started inside PopulateArraysFromSDCard clears it when it
		                        // finishes.
		                        bReadingXml = true;
		                        PopulateArraysFromSDCard("deleteOnClick");
		                        LoadListView();
		                      	}
		                    	
		                    }
		                    else
		                    {
		                    	Toast.makeText(context, "Failed to delete, please delete the file manually", Toast.LENGTH_SHORT).show();
		                    }
		                }
		            });
		
		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int whichButton)
		                {
		                }
		            });
		            alert.show();
				}
				else Toast.makeText(context, "Please select a controller first", Toast.LENGTH_SHORT).show();
			} else LaunchUnlock();
        }
    };
    
    Button btnNew;
    Button btnEdit;
    Button btnCopy;
    Button btnDelete;
    Button btnSubmit;
    Button btnDownload;
    /**
     * Row models behind the adapter. LoadListView rebuilds them and UpdateUI replaces entries one
     * at a time. They are null after onPause, which the end-of-scan check uses to tell that the
     * list was cleared.
     */
    private Vector<RowData> data;
    /**
     * One scaled bitmap per row, starting as bmIcon in every slot. The slots are recycled and
     * nulled in onPause and onDestroy.
     */
    private Bitmap[] bmThumbnails;
    RowData rd;
    CustomAdapter adapter;
    private LayoutInflater mInflater;
    /**
     * Recipient list handed to the submission email in ReportError.
     */
    private String[] sAddress = new String[] {"submissions@btcontroller.example"};
    /**
     * File names, with .xml, found by the last scan. The background thread and both delete
     * handlers index into this array.
     */
    String[] aExtControllersArray;
    /**
     * Name of the preferred controller, read from preferences. getView paints any row whose title
     * equals it with the highlight gradient.
     */
    String gControllerXML = "";
    /**
     * Single-row defaults shown before the first scan replaces all of these arrays. detail holds
     * each row's second line, which is "Loading" until its file is parsed.
     */
    String[] sControllerNameArray = new String[] { "SNES Controller" };
    String[] sControllerImageFile = new String[] { "" };
    String[] detail = new String[] { "6 tiles" };
    
    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from the
     * scan thread run on the UI thread, in the order they were posted.
     */
    private Handler mHandler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.controllerlist);
        this.context = this;
        btnNew = (Button) findViewById(R.id.btnNew);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnCopy = (Button) findViewById(R.id.btnCopy);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        btnNew.setOnClickListener(mibNewListener);
        btnEdit.setOnClickListener(mibEditListener);
        btnCopy.setOnClickListener(mibCopyListener);
        btnDelete.setOnClickListener(mibDeleteListener);
        btnSubmit.setOnClickListener(mibSubmitListener);
        btnDownload.setOnClickListener(mibDownloadListener);
        // The icon is loaded before any scan because placeholder rows and thumbnail slots all
        // point at it.
        LoadBMIcon();
        // Creating the folder first means the first scan finds an existing directory and builds an
        // empty list rather than keeping the defaults.
        CreateRequiredDirectories();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is absent on first launch, so the default true shows the helper once; false is
        // stored before it starts.
        boolean bControllerFirstRun = settings.getBoolean("bControllerFirstRun", true);
        if (bControllerFirstRun)
        {
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("bControllerFirstRun", false);
	        editor.commit();
        	Intent iControllerHelper = new Intent(getApplicationContext(), ControllerHelper.class);
			startActivity(iControllerHelper);  
        }
        // Android calls onResume right after onCreate. It finds this flag already set, so only one
        // scan starts.
        if (!bReadingXml)
        {
        	bReadingXml = true;
	    	PopulateArraysFromSDCard("onCreate");
        }
    }
    /**
     * Called again in onResume because onPause recycles and nulls bmIcon.
     */
    private void LoadBMIcon(){
    	bmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
    }

    /**
     * mkdirs also creates any missing parent folders. Its result is not checked.
     */
    private void CreateRequiredDirectories() {
    	String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
        File fImageDir = new File(strExternalDataDir, "btcontroller");
        if (!fImageDir.exists()){
        	 Tools.stat("CreateRequiredDirectories", "Creating sdcard dirs");
        	 fImageDir.mkdirs();
        }
    }
    /**
     * Expects the caller to have set bReadingXml. It sizes the four arrays to the number of files
     * and fills them with placeholders. The finally block then always builds the list and starts
     * the parse thread, even when storage is not mounted or an exception occurs, so the thread is
     * what clears the flag.
     */
    private void PopulateArraysFromSDCard(String sCaller) {
    	Tools.stat("PopulateArraysFromSDCard","PopArrayFromSDCard: " +sCaller);
        try {
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(Environment.getExternalStorageDirectory(), "btcontroller");
				
				if (dir.exists() && dir.isDirectory()) {	
					// Names come back in listFiles order, which is unsorted. That order becomes
					// the row index used by every other array and by iSelected.
					aExtControllersArray = getExtControllerList(dir);
		            int iExtControllerCount = aExtControllersArray.length;
		            sControllerNameArray = new String[iExtControllerCount];
		            detail = new String[iExtControllerCount];
		            bmThumbnails = new Bitmap[iExtControllerCount];
		            sControllerImageFile = new String[iExtControllerCount];
		            for (int i=0;i<iExtControllerCount;i++)
		            {
		            	try{
			            	// replace removes every ".xml" in the name, so "pad.xml" becomes
			            	// "pad". This stem is what the preferences store and what the delete
			            	// and copy paths rebuild into file names.
			            	sControllerNameArray[i] = aExtControllersArray[i].replace(".xml", "");
			            	detail[i] = "Loading";
			            	bmThumbnails[i] = bmIcon;
			            	sControllerImageFile[i] = "";
		            	}
		            	catch (Exception e)
		            	{
		                	Log.e("Reading xml file", "Error reading xml file, may have moved or is missing: " + e.getMessage().toString());
		            	}
		            }
				}
			}
        } catch (Exception e) { 
        	// The flag is cleared here on failure, and the thread started in finally clears it
        	// again when it ends.
        	bReadingXml = false;
        	Log.e("External Models", "Error occurred: " + e.toString()); 
        } finally {        	
        		LoadListView();
				Thread thread = new Thread(this);
				thread.start();
        }
    }
    /**
     * Entry point of the scan thread. All of its UI work goes through mHandler.
     */
    public void run() {
        LoadControllerInfoFromXML();
    }
    /**
     * The next five fields are shared by the scan thread. line and sXmltext are its read buffers,
     * and bmIcon is the placeholder image. bReadingXml stays true from the moment a scan is
     * requested until the thread finishes.
     */
    Document dControllerXML;
    String line= "";
    String sXmltext = "";
    Bitmap bmIcon = null;
    boolean bReadingXml = false;
    /**
     * For each file in turn, this reads the whole text, parses it, reads the first btcontroller
     * element's attributes and counts tile elements. It then decodes and scales the image and
     * posts UpdateUI. A bad image posts a delete offer, and unparsable XML posts an "Error" row.
     */
    private void LoadControllerInfoFromXML()
    {
    	// Cycle through the XML files and set up the icon list
		Tools.stat("LoadControllerInfoFromXML", "Starting Thread for processing XMLs");
		if (aExtControllersArray != null)
		if (aExtControllersArray.length > 0) {	
			for (int i=0;i<aExtControllersArray.length;i++)
			{
				
				Tools.stat("Controllers", "Processing xml files: [" + i + "] = " + aExtControllersArray[i].toString());
	
					InputStream instream = null;
					boolean bCompletedXmlRead = false;
					// A final copy of i, captured by the Runnables posted below.
					final int iUpdating = i;
				    try
				    {
				    	instream = new FileInputStream(Environment.getExternalStorageDirectory()
	                    		+ "/btcontroller/" + aExtControllersArray[i].toString());
				    } catch (FileNotFoundException e) {
				        e.printStackTrace();
				    }
	
				    if (instream != null){
	
				        // prepare the file for reading
				        InputStreamReader inputreader = new InputStreamReader(instream);
				        BufferedReader buffreader = new BufferedReader(inputreader, 8 * 1024);
	
				        // read every line of the file into the line-variable, one line at a time
				        try {
							while (( line = buffreader.readLine()) != null) {
								// readLine strips line breaks, so "\n" is added back to keep the
								// text's line structure for the parser.
								sXmltext = sXmltext + line + "\n";
							}
						    // Set only after the whole file has been read. After a read error the
						    // file gets no UpdateUI, and its row keeps showing "Loading".
						    bCompletedXmlRead = true;
							instream.close();
						    
						} catch (IOException e) {
	
							e.printStackTrace();
						}

				    }
				    	if (bCompletedXmlRead)
				    	{
						    
				    		// The buffer is cleared right after parsing so that the next file
				    		// starts from empty text.
				    		dControllerXML = XMLfromString(sXmltext);
						    sXmltext = "";
						// XMLfromString returns null for text it cannot parse. Both that case and
						// a document with no btcontroller element produce an Error row.
						if (dControllerXML != null && dControllerXML.getElementsByTagName("btcontroller").getLength() > 0) {
							Tools.stat("XMLNodes", "Processing xml tree [" + i + "]");
							NodeList nodes = dControllerXML.getElementsByTagName("btcontroller");
		
							// The first <btcontroller> element carries the controller_image, name
							// and analog attributes. A missing one reads as empty.
							String sControlleImage = ((Element) nodes.item(0)).getAttribute("controller_image");
							final String sControlleName = ((Element) nodes.item(0)).getAttribute("name");
		
							final boolean bJoystick;
							// Only the exact value "true" selects a joystick; "True" or a missing
							// attribute gives a DPad.
							if (((Element) nodes.item(0)).getAttribute("analog").equals("true"))
								bJoystick = true;
							else bJoystick = false;
		
							// Counts every tile element anywhere in the document, not only those
							// under the first btcontroller.
							final int iTileCount = dControllerXML.getElementsByTagName("tile").getLength();					
							try
			            	{											
								// decodeFile returns null for a missing or undecodable file. The
								// getWidth call below then throws, and the catch offers to delete
								// the controller.
								Bitmap bmTmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/btcontroller/" + sControlleImage);
								Matrix matrix = new Matrix();
								// Independent x and y factors stretch any image to 110x80. A
								// 220x160 image scales by 0.5 on both axes, while a 110x160 one is
								// squeezed only vertically.
								matrix.postScale(110f/bmTmp.getWidth(), 80f/bmTmp.getHeight());
								final Bitmap bmSmall = Bitmap.createBitmap(bmTmp, 0, 0, bmTmp.getWidth(), 
										bmTmp.getHeight(), matrix, true);
								// An image already 110x80 is returned as it is, and is kept
								if (bmSmall != bmTmp)
									bmTmp.recycle();
								mHandler.post(new Runnable() {
				    	    		@Override
									public void run() {
				    	    				// An analog controller with 12 tiles gets the detail
				    	    				// "[Joystick] - 12 tiles". The full image path is
				    	    				// stored so that Edit and Submit can find the file.
				    	    				UpdateUI(iUpdating, bmSmall, sControlleName, 
				    	    					(bJoystick ? "[Joystick]" : "[DPad]") + " - " + iTileCount + " tiles",
				    	    					Environment.getExternalStorageDirectory() + "/btcontroller/" + sControlleImage);
				    	    			}
									});
			            	}
			            	catch (Exception e) 
			            	{
			            		mHandler.post(new Runnable() {
		    	    			@Override
							public void run() {
			    	    			// While paused there is no context; the scan on resume offers it again
			    	    			if (context == null)
			    	    				return;
			    	    			// Counted when the alert is shown, not when the failure
			    	    			// happens, so alerts skipped while paused are not counted.
			    	    			iNumberOfMissingImageAlerts++;
			    		            AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			    		            alert.setTitle("Warning");
			    		            alert.setMessage("There was a problem loading controller: " + sControlleName + "\n" +
			    		            		"The image may be missing or did not download completely, " +
			    		            		"would you like to delete this controller so that it can be redownloaded?");
			    		
			    		            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			    		            {
			    		                public void onClick(DialogInterface dialog, int whichButton) 
			    		                {
			    		                	iNumberOfMissingImageAlerts--;
			    		                	File file = new File(Environment.getExternalStorageDirectory()
			    									+ "/btcontroller/" + aExtControllersArray[iUpdating]);
			    		                    if (file.delete())
			    		                    {
			    		                      	if (!bReadingXml)
			    		                      	{
			    		                      	// Adjust the selection to account for the removed controller
			    		                      	// (a removed choice falls back to the other row, or to none if it was the only one)
			    		                      	if (iSelected == iUpdating && aExtControllersArray.length > 1){
				    		                		iSelected = (iSelected == 0) ? 1 : 0;
													SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
											        SharedPreferences.Editor editor = settings.edit();
											        editor.putString("sControllerXml", sControllerNameArray[iSelected].toString());
											        editor.putString("sControllerImageFile", sControllerImageFile[iSelected].toString());
											        editor.commit();
			    		                      	}
			    		                      	else if (iSelected == iUpdating || aExtControllersArray.length == 0) {
			    		                    		iSelected = -1;
													SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
											        SharedPreferences.Editor editor = settings.edit();
											        editor.putString("sControllerXml", "");
											        editor.putString("sControllerImageFile", "");
											        editor.commit();
			    		                    	}
			    		                      	else if (iSelected > iUpdating)
			    		                      	{
			    		                    	  	// A row above the selection was removed, so the
			    		                    	  	// selected row moves up by one: with selection 3 and
			    		                    	  	// row 1 removed, the selection becomes 2.
			    		                    	  	iSelected--;
			    		                      	}
			    		                      	
			    		                      	
			    		                        // The rescan waits until the last open alert is
			    		                        // closed.
			    		                        if (iNumberOfMissingImageAlerts == 0) {
			    		                        	bReadingXml = true;
			    		                        	PopulateArraysFromSDCard("deleteOnClick");
			    		                        }
			    		                      	}
			    		                      	
			    		                    }
			    		                    else
			    		                    {
			    		                    	Toast.makeText(context, "Failed to delete, please delete the file manually", Toast.LENGTH_SHORT).show();
			    		                    }
			    		                }
			    		            });
			    		
			    		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    		            {
			    		                public void onClick(DialogInterface dialog, int whichButton)
			    		                {
			    		                	iNumberOfMissingImageAlerts--;
			    		                }
			    		            });
			    		            alert.show();
			    				}});
			            	}
						}
						else {
							 if (detail != null)
								 detail[i] = "Error";
							 mHandler.post(new Runnable() {
		    	    			public void run() {
		    	    				// The name passed is the "" literal, so UpdateUI keeps the
		    	    				// file-name title and changes only the detail.
		    	    				UpdateUI(iUpdating, bmIcon, "", "Error","");
		    	    			}
							});
						}
				    }
			}
		}
		// From here on, any trigger may start a new scan.
		bReadingXml = false;
		// Runs on the scan thread but only posts its changes to the selection.
		HighlightPrefController();
		// A resume during this scan found the lists cleared by onPause and started none, so the
		// list is scanned again
		mHandler.post(new Runnable() {
			public void run() {
				// Because the Handler runs posts in order, this runs after every UpdateUI this
				// scan posted.
				if (context != null && data == null && !bReadingXml) {
					bReadingXml = true;
					PopulateArraysFromSDCard("onResume");
				}
			}
		});
    }
    
    /**
     * Compares each row title with the preferred name. The first match posts a scroll to that row
     * and sets iSelected, and no match posts iSelected = 0. Any exception, such as one from a null
     * adapter, ends the search with no change.
     */
    private void HighlightPrefController()
    {
    	boolean bFound = false;
    	if (context != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String sControllerXML = settings.getString("sControllerXml", "");
			Tools.stat("HighlighPrefController", "pref sControllerXml:" + sControllerXML);
			try{
				int i =0;
				for (i=0;i<sControllerNameArray.length;i++)
				{
					Tools.stat("Highlight loop", "Comparing to sControllerNameArray[" + i +"]:" + sControllerNameArray[i]);
					String sTitle = adapter.getItem(i).mTitle.toString();
					if (sTitle.equals(sControllerXML.toString()))
					{
						Tools.stat("Highlight", "Found match:" + i);
						bFound = true;
						final int iPos = i;
						mHandler.post(new Runnable() {
			    	    			public void run() {
			    	    				try {
			    	    					Tools.stat("Highlight", "ChildCount: " + getListView().getChildCount());
			    	    					Tools.stat("Highlight", "HighlightingReverse:"
			    	    							+ (getListView().getChildCount() - iPos - 1));
			    	    					// setSelection only scrolls to the row. The highlight
			    	    					// itself comes from getView comparing titles with
			    	    					// gControllerXML.
			    	    					getListView().setSelection((iPos));
			    	    					iSelected = iPos;
			    	    					Tools.stat("Highlight", "iPos:" + iSelected);
			    	    				}
			    	    				catch (Exception e)
			    	    				{
			    	    					
			    	    				}
			    	    			}
								});
						break;
					}					
				}
				Tools.stat("Highlight", "bFound: " + bFound + ", sControllerNameArray.length:" + sControllerNameArray.length);
				// Falls back to the first row only when there is at least one row.
				if (!bFound && sControllerNameArray.length > 0)
				{
					Tools.stat("Highlight", "Item sNot found and length is > 0");
					mHandler.post(new Runnable() {
    	    			public void run() {
    	    				iSelected = 0;}});
				}
			} catch(Exception e){}
    	}
    }
    
    /**
     * Writes the thumbnail, image path, title and detail for row id into the arrays and the row
     * model, then refreshes the adapter. It does nothing to the data once onPause has nulled
     * bmThumbnails. id must index arrays from the same scan.
     */
    private void UpdateUI(int id, Bitmap bm, String name, String detail, String sImageFilename)
    {

		try {
			Tools.stat("UpdateUI", "sImageFilename:" + sImageFilename);
			if (bmThumbnails != null)
			{
				bmThumbnails[id] = bm;
				sControllerImageFile[id] = sImageFilename;
				rd = data.get(id);
				rd.mThumbnail = bm;
				rd.sImageFile = sImageFilename;
				// A reference comparison: a title is replaced unless name is the "" literal passed
				// by the error path.
				if (name != "") 
					rd.mTitle = name;
				rd.mDetail = detail;
				data.set(id, rd);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Tools.stat("UpdateUI", "Updating adapter: notifyDataSetChanged()");
		
		// After onPause the adapter is cleared rather than nulled, so this still runs on an
		// emptied adapter.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		else Tools.stat("UpdateUI", "ADAPTER IS NULL!!!!!!!!!!!");
    }
    
    /**
     * Returns the names of the files that XMLFilter accepts, in listFiles order. listFiles returns
     * null when the folder cannot be read, which throws here and is caught by
     * PopulateArraysFromSDCard.
     */
    public static String[] getExtControllerList(File dir) 
    {
    	List<String> lModels = new ArrayList<String>();
		if (dir.listFiles(new XMLFilter()).length > 0) {
			for (File file : dir.listFiles(new XMLFilter())) {
				lModels.add(file.getName());
			}
		}
		return ConvertToArray(lModels);
	}

    /**
     * Copies the list into an array of the same size and order; an empty list gives an empty
     * array.
     */
    private static String[] ConvertToArray(List<String> lModels) {
		String[] aTemp = new String[lModels.size()];
		for (int i = 0; i < lModels.size(); i++)
			{
				aTemp[i] = lModels.get(i);
			}
		return aTemp;
	}
    
    /**
     * Builds one placeholder row per name from bmIcon and the current detail text. It reloads
     * gControllerXML from preferences and installs a new adapter, which replaces rows that
     * UpdateUI had already filled. When onPause has nulled the name array, no adapter is set.
     */
    private void LoadListView()
    {
        try
        {
	        Tools.stat("LoadListView()", "build default data rows and set adapter");
	        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        data = new Vector<RowData>();
	        if (sControllerNameArray != null) {
	        	for (int i = 0; i < sControllerNameArray.length; i++) 
		        {
		        	try {
		        		Tools.stat("LoadListView", "Setting rd to bmIcon [" + i + "]");
		        		rd = new RowData(bmIcon, sControllerNameArray[i], detail[i],"");
		        	}
		        	catch (ParseException e) 
		        	{
		            	e.printStackTrace();
		        	}
		
		            data.add(rd);
		        }
		        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		        gControllerXML = settings.getString("sControllerXml", "");
		        Tools.stat("LoadListView", "pref sControllerXml:" + gControllerXML);
				Tools.stat("LoadListView", "setting adapter");
		        // mInflater is set above, before the adapter exists, because getView uses it to
		        // inflate rows.
		        adapter = new CustomAdapter(this, R.layout.list, R.id.title, data);
		        setListAdapter(adapter);
	        }
        }
        catch (Exception ex){
        	Log.e("LoadListView", "Exception:" + ex.getMessage().toString());
        }

    }


    private class CustomAdapter extends ArrayAdapter<RowData> {

        public CustomAdapter(Context context, int resource,
                int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A ViewHolder is stored in each new row's tag so that findViewById
            // runs once per row view rather than once per bind.
            RowData rowData = getItem(position);
	        View row = convertView;
            if(row == null)
            {
                row = mInflater.inflate(R.layout.list, null);
                ViewHolder holder = new ViewHolder(row);
                row.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            TextView title = holder.gettitle();
            title.setText(rowData.mTitle);

            // Both branches set a background because a recycled row may still carry the highlight
            // from the row it showed before.
            if (rowData.mTitle.equals(gControllerXML))
            	row.setBackgroundResource(R.drawable.aquagradient);
            else
            	row.setBackgroundColor(Color.BLACK);
            
            TextView detail = holder.getdetail();
            detail.setText(rowData.mDetail);
            ImageView image = holder.getImage();
            image.setImageBitmap(rowData.mThumbnail); 


            return row;

        }

        /**
         * Looks up each child view on first use and caches it for later binds.
         */
        private class ViewHolder {

            private View mRow;
            private TextView title = null;
            private TextView detail = null;
            private ImageView image = null;

            public ViewHolder(View row) {
                mRow = row;
            }

            public TextView gettitle() {
                if(null == title){
                    title = (TextView) mRow.findViewById(R.id.title);
                }
                return title;
            }

            public TextView getdetail() {
                if(null == detail){
                    detail = (TextView) mRow.findViewById(R.id.detail);
                }
                return detail;
            }

            public ImageView getImage() {
                if(null == image){
                    image = (ImageView) mRow.findViewById(R.id.img);
                }
                return image;
            }
        }
    }

    /**
     * mThumbnail is the row thumbnail bitmap. sImageFile is the full image path.
     */
    private class RowData {
        protected Bitmap mThumbnail;
        /**
         * Starts as the file-name stem and becomes the name attribute once the file is parsed.
         */
        protected String mTitle;
        /**
         * "Loading" during a scan, then "Error" or a "[DPad] - n tiles" style summary.
         */
        protected String mDetail;
        protected String sImageFile;
        RowData(Bitmap thumbnail, String title, String detail, String ImageFile) {
            mThumbnail = thumbnail;
            mTitle = title;
            mDetail = detail;
            sImageFile = ImageFile;
        }
        @Override
        public String toString() {
        	return mThumbnail + " " + mTitle + " " + mDetail + " " + sImageFile;
        }
    }
    
    
	/**
	 * Index of the chosen row in the current arrays, or -1 when none is chosen. It is set by
	 * clicks, by HighlightPrefController's posts and by the delete handlers.
	 */
	private int iSelected = -1;
    /**
     * Clears the backgrounds of the visible rows, highlights the tapped row and stores it as the
     * preferred controller. getChildCount covers only the rows on screen; rows scrolled off are
     * repainted later by getView, which is why gControllerXML is updated too.
     */
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	
    	if (Tools.bUnlocked)
    	{
	    	iSelected = position;
	    	try {
		    	for (int i=0;i < parent.getChildCount();i++) {
		    		parent.getChildAt(i).setBackgroundColor(Color.BLACK);
		    	}
	    	}
	    	catch (NullPointerException npe)
	    	{
	    		Tools.stat("onListItemClick", "Displaying npe: " + npe.getMessage().toString());
	        	Toast.makeText(context, "An error occurred, please reselect your controller", Toast.LENGTH_SHORT).show();
	    	}
	        v.setBackgroundResource(R.drawable.aquagradient);
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("sControllerXml", sControllerNameArray[position].toString());
	        editor.putString("sControllerImageFile", sControllerImageFile[position].toString());
	        editor.commit();
	        gControllerXML = sControllerNameArray[position].toString();
	    	Tools.stat("onListItemClick", "sControllerXml:" + sControllerNameArray[position].toString());
	    	Toast.makeText(context, sControllerNameArray[position].toString() + " will now be used", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			Toast.makeText(context, "Unlock to activate custom controllers", Toast.LENGTH_SHORT).show();
		}
    }

	@Override
	protected void onStop() {
		
		super.onStop();
	}

    /**
     * Restores the context and icon that onPause nulled. It starts a scan unless one is already
     * running, and the end-of-scan check rescans if this call was skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tools.stat("Controllers", "ONRESUME");
        context = this;
        LoadBMIcon();
        if (!bReadingXml)
        {
        	bReadingXml = true;
        	Tools.stat("onResume", "bReadingXml is: " + bReadingXml);
            PopulateArraysFromSDCard("onResume");
        }
    } 
    /**
     * Releases all bitmaps and nulls the arrays, row data, inflater and context. A scan thread
     * that is still running keeps going, and its posted tasks see these nulls.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	Tools.stat("Controllers", "----onPause----");

		try {
			if (bmThumbnails != null)
			{
				for (int i=0;i < bmThumbnails.length;i++){
					if (bmThumbnails[i] != null)
					{
						bmThumbnails[i].recycle();
					}
					bmThumbnails[i] = null;
				}
				bmThumbnails = null;
			}
			if (bmIcon != null)
			{
				bmIcon.recycle();
				bmIcon = null;
			}
			detail = null;
			sControllerNameArray = null;
			sControllerImageFile = null;
			context = null;
	        if (data != null) {
	        	data.clear();
	        	data = null;
	        }
	        mInflater = null;
	        rd = null;
	        if(adapter != null) {
	        	adapter.clear();
	        }
		} catch (NullPointerException npe){
			Log.e("Pause","Error:" + npe.getMessage().toString());}
    }
    /**
     * Repeats the onPause release. After a normal onPause every field is already null, so only
     * adapter.clear does any work.
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	Tools.stat("Controllers", "onDestroy");

		try {
			if (bmThumbnails != null)
			{
				for (int i=0;i < bmThumbnails.length;i++){
					if (bmThumbnails[i] != null)
					{
						bmThumbnails[i].recycle();
					}
					bmThumbnails[i] = null;
				}
				bmThumbnails = null;
			}
			if (bmIcon != null)
			{
				bmIcon.recycle();
				bmIcon = null;
			}
			detail = null;
			sControllerNameArray = null;
			sControllerImageFile = null;
			context = null;
	        if (data != null){
	        	data.clear();
	        	data = null;
	        }
	        mInflater = null;
	        rd = null;
	        if(adapter != null) {
	        	adapter.clear();
	        }
		} catch (NullPointerException npe) {
			Log.e("Destroy", "Error:" + npe.getMessage().toString());
		}
    }
    
    /**
     * Parses the text into a DOM. It returns null on configuration, structure or I/O errors; other
     * exceptions are logged and doc stays null.
     */
    public Document XMLfromString(String xml){

		    Document doc = null;

		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    try {
		        // Don't resolve external entities from controller files
		        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (ParserConfigurationException e) {
		        // Not supported by this parser
		    }
		    try {

		        DocumentBuilder db = dbf.newDocumentBuilder();
		        InputSource is = new InputSource();
		        // A character stream is used, so any encoding named in the XML prolog is not
		        // applied. The text was already decoded with the platform default charset when it
		        // was read.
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
		    }
		    catch (Exception e) { Log.e("XMLParser","Doc: e: " + e.getMessage().toString());}

		    return doc;
    }
    private void DoCopy(String sXmlFileName, String sXmlNewFileName)
    {
    	// A copy onto itself would empty the file before reading it, and leaves it as it is
    	if (sXmlNewFileName.equals(sXmlFileName))
    		return;
    	// The target is <new>.xml in the same folder. An existing file is copied over only after
    	// confirmation; otherwise the copy runs at once.
    	File fCopyXml = new File(Environment.getExternalStorageDirectory()
				+ "/btcontroller/" + sXmlNewFileName + ".xml");
		
    	final String sFinalXmlFileName = sXmlFileName;
    	final String sFinalXmlNewFileName = sXmlNewFileName;
    	
		if (fCopyXml.exists())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Warning");
            alert.setMessage(sXmlNewFileName + " already exists, are you sure you want to overwrite it?");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	CopyFile(fCopyXml, sFinalXmlFileName, sFinalXmlNewFileName);
					}
				});
            
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
            alert.show();
		}
		else
		{
			CopyFile(fCopyXml, sFinalXmlFileName, sFinalXmlNewFileName);
		}
    }
	/**
	 * Copies the source XML line by line into the target, swapping the quoted old name for the new
	 * one, then rescans unless a scan is running. With "Pad" copied to "PadNew", name="Pad"
	 * becomes name="PadNew", while controller_image="Pad.png" is kept because only the whole
	 * quoted value matches.
	 */
	private void CopyFile(File fCopyXml, String sFinalXmlFileName, String sFinalXmlNewFileName) {
		FileInputStream fXMLFile = null;
		InputStream instream = null;
		try {
		    fXMLFile = new FileInputStream(Environment.getExternalStorageDirectory() 
		    		+ "/btcontroller/" + sFinalXmlFileName + ".xml");
		    instream = fXMLFile;
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		}
		
		if (instream != null) {
			// prepare the file for reading
		    InputStreamReader inputreader = new InputStreamReader(instream);
		    BufferedReader buffreader = new BufferedReader(inputreader, 8 * 1024);
	
		    // read every line of the file, one line at a time, renaming the controller on the way
		    
			try {
				// Opening the stream empties an existing target, which is why the overwrite prompt
				// comes first in DoCopy.
				FileOutputStream f = new FileOutputStream(fCopyXml);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(f);

				String line;
				while ((line = buffreader.readLine()) != null) {
					if (line.contains(sFinalXmlFileName)){
						line = line.replace("\"" + sFinalXmlFileName + "\"", "\"" + sFinalXmlNewFileName + "\"");
					}
					Tools.stat("DoCopy XML", "line: " + line);
					// Every line is written with "\n", whatever line endings the source had.
					myOutWriter.append(line).append("\n");
				}
				
				instream.close();
				myOutWriter.close();
				f.close();
				fXMLFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The rescan makes the new file appear as a row.
		if (!bReadingXml)
        {
        	bReadingXml = true;
            PopulateArraysFromSDCard("Copy");
        }
	}
    /**
     * Builds a multi-attachment email with the subject, a device-info body and the app version,
     * attaches the controller's XML and image files, and lets the user choose a mail app. The XML
     * path is built from the name, while the image argument is already a full path.
     */
    public void ReportError(String sSubject, String sXmlFileName, Context context, String sControllerImageFile)
    {
		String sVersion = "";
		// get the version name from the manifest
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// If the lookup fails, the version line stays empty.
			sVersion = info.versionName;
		} catch (Exception e) { Log.e("Mailer", "Error getting version"); }
		
		// form an email with the controller XML and image as attachments and 
		// the device info as the body of the email
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sAddress);
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
		
		String strDeviceInfo = "\n\n\n\n--------------------\n\nDevice info:";
		strDeviceInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		strDeviceInfo += "\nOS API Level: " + Tools.SDK;
		strDeviceInfo += "\nDevice: " + android.os.Build.DEVICE;
		strDeviceInfo += "\nModel (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";       
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + strDeviceInfo + "\n\nBTController version: " + sVersion);
		try
		{
			File fXml = new File(Environment.getExternalStorageDirectory() + "/btcontroller/" + sXmlFileName + ".xml");
			Uri uXml = Uri.fromFile(fXml);
			File fImage = new File(sControllerImageFile);
			Uri uImage = Uri.fromFile(fImage);
	
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(uXml);
			uris.add(uImage);
	
			// With ACTION_SEND_MULTIPLE, EXTRA_STREAM takes a list of URIs, which receiving apps
			// treat as the attachments.
			emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		} catch (Exception e) {Toast.makeText(context, "Error locating files for this controller", Toast.LENGTH_SHORT).show();}
		// The chooser shows every app that can handle the send intent.
		context.startActivity(
			        Intent.createChooser(emailIntent, "Submit to Example Studio"));
	
    }
    private void LaunchUnlock()
    {
        // Every locked action on this screen comes here instead of doing its work.
        Intent iUnlock = new Intent(this, Unlock.class);
        startActivity(iUnlock);
    }

}
