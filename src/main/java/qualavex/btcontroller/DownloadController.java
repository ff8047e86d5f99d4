/*
 * Shows a paged browser of downloadable controllers, built from a comma-separated list that is
 * cached on the sdcard and refreshed from the web on a background thread. onCreate wires the
 * views, loads the cached list into lObjects, then starts GetContentThread. That thread compares a
 * web version number with the stored one, re-downloads the list when it is newer, appends unseen
 * controllers and fetches their missing preview images. Three ImageViews rotate as previous,
 * current and next slots, while iCurrentlyViewing indexes lObjects. Background results reach the
 * UI through Handlers, and iCancelThreads stops image downloads when back is pressed.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its own run() on a worker thread started by GetContent, so fields such as lObjects and
 * iStoredVersion are shared between that thread and the UI thread.
 */
public class DownloadController extends ListActivity implements Runnable {

	/**
	 * Fetched by GetWebContentVersion; only the first chunk read is decoded into the version
	 * number.
	 */
	String WEB_VERSION_URL = "https://files.example/downloadmodels/attachments/webversion_btcontroller3.txt?attredirects=0&d=1";
	/**
	 * Fetched by GetWebFileList; each line becomes one entry of lWebFileList and is also appended
	 * to the cached list file.
	 */
	String WEB_FILELIST_URL = "https://files.example/downloadmodels/attachments/webfilelist_btcontroller3.txt?attredirects=0&d=1";

	ImageButton ibtnNext;
	ImageButton ibtnPrev;
	ImageButton ibtnDownload;
	ImageButton ibtnNew;
	ImageButton ibtnSelect;

	ProgressBar pbar1;

	/**
	 * Controllers in display order; iCurrentlyViewing indexes into it, and ProcessWebFileList only
	 * appends names that are not already present.
	 */
	ArrayList<ControllerInfo> lObjects;
	/**
	 * Raw lines of the controller list, filled either from the sdcard cache or from the web, and
	 * consumed by ProcessWebFileList.
	 */
	List<String> lWebFileList;

	RelativeLayout reslayout;

	TextView tvObject;
	TextView tvDescription;
	TextView tvPosition;

	ControllerInfo oiNext;
	ControllerInfo oiPrev;

	/**
	 * Three views used as a ring of slots; iPrev, iCurrent and iNext hold which array index plays
	 * each role.
	 */
	ImageView[] iView;
	Bitmap bMap;
	/**
	 * Placeholder image shown in any slot whose preview has not been downloaded yet.
	 */
	Bitmap bBmapDownloading;

	/**
	 * Scratch reference reused by the list parser, the download listener and the UI handler.
	 */
	ControllerInfo ObjectInfoTmp;

	int INVISIBLE = View.INVISIBLE;
	int VISIBLE = View.VISIBLE;

	boolean bFound = false;

	boolean bPause = false;

	//controls whether downloading threads should continue
	private volatile int iCancelThreads = 0;

	Context context;

	/**
	 * Identifies the Bar download activity's result in onActivityResult.
	 */
	protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;

	/**
	 * Created with the activity on the UI thread, so runnables posted from the worker thread run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The placeholder bitmap must be decoded before the three slots are set to it, and the
		// views must be found before CheckIfUnlocked and LoadExistingData touch them.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		context = getApplicationContext();

		bPause = false;

		iView = new ImageView[3];
		iCancelThreads = 0;

		Tools.stat("onCreate", "onCreate");

		LoadDownloadingBitmap();

		//always start viewing at the first item
		iCurrentlyViewing = 0;

		Tools.stat("onCreate", "Check if sdcard mounted");
		// Everything below, including the view lookups, runs only when external storage is
		// mounted; otherwise lObjects and the views stay unset.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			//if sdcard exists
			Tools.stat("onCreate", "mounted");

			//initialise list of web file content
			lObjects = new ArrayList<ControllerInfo>();


			Tools.stat("onCreate", "set buttons");

			//initialise objects from gui layout
			tvObject = (TextView) findViewById(R.id.tvObjectName);
			tvDescription = (TextView) findViewById(R.id.tvDescription);
			ibtnNext = (ImageButton) findViewById(R.id.ibtnRight);
			ibtnNext.setOnClickListener(mbtnNextListener);

			ibtnPrev = (ImageButton) findViewById(R.id.ibtnLeft);
			ibtnPrev.setOnClickListener(mbtnPrevListener);

			ibtnDownload = (ImageButton) findViewById(R.id.btnDownload);
			ibtnDownload.setOnClickListener(mbtnDownloadListener);

			iView[0] = (ImageView) findViewById(R.id.imageView0);
			iView[1] = (ImageView) findViewById(R.id.imageView1);
			iView[2] = (ImageView) findViewById(R.id.imageView2);

			ibtnNew = (ImageButton) findViewById(R.id.btnNew);

			ibtnSelect = (ImageButton) findViewById(R.id.btnSelect);
			ibtnSelect.setOnClickListener(mbtnSelectListener);

			tvPosition = (TextView) findViewById(R.id.tvPosition);

			pbar1 = (ProgressBar) findViewById(R.id.progress1);

			pbar1.setVisibility(VISIBLE);
			pbar1.bringToFront();

			iView[0].setImageBitmap(bBmapDownloading);
			iView[1].setImageBitmap(bBmapDownloading);
			iView[2].setImageBitmap(bBmapDownloading);

			reslayout = (RelativeLayout) findViewById(R.id.relLayout);
			if(reslayout == null){
				Tools.stat("INIT", "reslout is NULL");
			}else{
				Tools.stat("INIT", "reslout is not null");
			}

			//hide the navigation and action buttons until data is loaded
			Tools.stat("onCreate", "set prev invisible");
			// Navigation and action buttons stay hidden until LoadExistingData or the handlers
			// decide which of them apply.
			ibtnPrev.setVisibility(INVISIBLE);
			ibtnNext.setVisibility(INVISIBLE);
			ibtnDownload.setVisibility(INVISIBLE);
			ibtnSelect.setVisibility(INVISIBLE);
			
			ToggleNewButton(false);

			CheckIfUnlocked();

			Tools.stat("onCreate", "create data dirs");
			//if data folders exist or were created
			if (Tools.CreateDataFolders()) {
				// The cached list is shown first, so the user sees old content while the web check
				// runs.
				Tools.stat("onCreate", "load existing data");
				//load any pre-existing data
				LoadExistingData();
				//get the last version stored
				Tools.stat("onCreate", "get stored version");
				// Read before GetContent starts the thread, because GetContentThread compares the
				// web version against this value.
				iStoredVersion = GetStoredVersion();				
				Toast.makeText(context, "Checking for new controllers", Toast.LENGTH_SHORT).show();

				Tools.stat("onCreate", "Check for internet");
				//if connected to the net
				if (Tools.IsConnected(context)) {
					Tools.stat("onCreate", "Connected, getting content files");
					// Returns immediately; the network work happens on the worker thread through
					// run().
					GetContent();
				} else
					Toast.makeText(context, "No internet connection detected",
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(context, "Error accessing SDCard",
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(context, "No sdcard detected", Toast.LENGTH_LONG)
			.show();
	}

	/**
	 * Chooses the download button's image from Tools.bUnlocked; the download and select listeners
	 * check the same flag again on every click.
	 */
	private void CheckIfUnlocked()
	{
		if (Tools.bUnlocked)
			ibtnDownload.setBackgroundResource(R.drawable.download_button);
		else
			ibtnDownload.setBackgroundResource(R.drawable.unlock_button);
	}

	/**
	 * When unlocked, records the viewed controller in default shared preferences and closes the
	 * activity; when locked, opens the Unlock screen instead.
	 */
	private View.OnClickListener mbtnSelectListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Tools.bUnlocked){
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();

				//set filenames in shared prefs
				editor.putString("sControllerXml",lObjects.get(iCurrentlyViewing).strXMLFilename.replace(".xml", ""));
				// Stores a full path for the image but only a bare name for the XML;
				// String.replace removes every ".xml" occurrence, so "pad.xml" is stored as "pad".
				editor.putString("sControllerImageFile",Tools.strBTControllerDir+lObjects.get(iCurrentlyViewing).strControllerImageFilename);
				editor.commit();

				//true if the values were written successfully
				boolean bEditResult = editor.commit();
				Tools.stat("SelectListener", "bEditResult: " + bEditResult);

				// bPause marks that the activity is closing at the user's request, the same as the
				// exit menu item.
				bPause = true;
				finish();
			}else
				LaunchUnlock();
		}
	};

	/**
	 * Hands the viewed controller's three links and three target paths to Bar as extras, and waits
	 * for its result in onActivityResult.
	 */
	private View.OnClickListener mbtnDownloadListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Tools.bUnlocked){
				ObjectInfoTmp = lObjects.get(iCurrentlyViewing);

				Intent iIntent = new Intent(context, Bar.class);
				iIntent.putExtra("xmllink", ObjectInfoTmp.strXMLFileLink);
				iIntent.putExtra("compressedimagelink",
						ObjectInfoTmp.strCompressedImageLink);
				iIntent.putExtra("controllerimagelink",
						ObjectInfoTmp.strControllerImageFileLink);
				iIntent.putExtra("xmlfile", Tools.strBTControllerDir
						+ ObjectInfoTmp.strXMLFilename);
				// The compressed file goes under the data directory, while the XML and controller
				// image go under the controller directory.
				iIntent.putExtra("compressedfile",
						Tools.strBTControllerDataDir + ObjectInfoTmp.strCompressedFilename);
				iIntent.putExtra("controllerimagefile", Tools.strBTControllerDir
						+ ObjectInfoTmp.strControllerImageFilename);

				Tools.stat(
						"mbtnDownloadListener",
						"[" + iCurrentlyViewing + "] strXMLFileLink: " + ObjectInfoTmp.strXMLFileLink
								+ ", strControllerImageFileLink: "
								+ ObjectInfoTmp.strControllerImageFileLink
								+ ", strCompressedImageLink: "
								+ ObjectInfoTmp.strCompressedImageLink);
				startActivityForResult(iIntent, SUB_ACTIVITY_REQUEST_CODE);
			}else
				LaunchUnlock();
		}
	};

	/**
	 * Launched without a request code, so its result never reaches onActivityResult.
	 */
	private void LaunchUnlock()
	{
		Intent iUnlock = new Intent(this, Unlock.class);
		startActivity(iUnlock);
	}

	/**
	 * Only a result of RESULT_OK with non-null data updates the buttons; a cancel leaves the
	 * current state untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Tools.stat("onactivityResult", "SUB_ACTIVITY_REQUEST_CODE");
		if (requestCode == SUB_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				//handle cancel
				Tools.stat("onactivityResult", "RESULT_CANCELED");
			} else if (resultCode == Activity.RESULT_OK) {
				Tools.stat("onactivityResult", "RESULT_OK");
				// Assumes iCurrentlyViewing still points at the item that was downloaded, since it
				// is read again here instead of being passed back from Bar.
				if (data != null) {
					//recheck which files now exist on the sd card
					lObjects.get(iCurrentlyViewing).CheckFilesExist();
					//if the xml file exists then the other files should have downloaded
					if(lObjects.get(iCurrentlyViewing).bXMLExists)
					{
						// A present XML file is taken as proof that Bar wrote the other two files
						// as well, so their flags are set without checking the disk.
						lObjects.get(iCurrentlyViewing).bCompressedImageExists = true;
						lObjects.get(iCurrentlyViewing).bControllerImageExists = true;
						ibtnDownload.setVisibility(INVISIBLE);
						ibtnSelect.setVisibility(VISIBLE);
					}else
					{
						ibtnDownload.setVisibility(VISIBLE);
						ibtnSelect.setVisibility(INVISIBLE);
					}
				}
			}
		}
	}

	private void LoadDownloadingBitmap() {
		//create a bitmap object for later use
		bBmapDownloading = BitmapFactory.decodeResource(getResources(),
				R.drawable.downloading);
	}

	/**
	 * Returns the last line of the cached version file parsed as an int; a missing file gives 0,
	 * which GetContentThread treats as nothing stored.
	 */
	private int GetStoredVersion() {

		int iVersion = 0;

		try {
			InputStream instream = null;

			Tools.stat("GetStoredVersion", "loading: " + Tools.strCacheDir
					+ Tools.strWebVersionFile);
			// open the file for reading
			instream = new FileInputStream(new File(Tools.strCacheDir
					+ Tools.strWebVersionFile));

			// if file the available for reading
			if (instream != null) {
				// prepare the file for reading
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader,
						8 * 1024);
				String line;

				// read every line of the file into the line-variable, one line
				// at a time
				while ((line = buffreader.readLine()) != null) {
					Tools.stat("GetStoredVersion", "loaded: " + line);
					// Each line overwrites the previous one, so for lines "3" and "7" the result
					// is 7; a line that fails to parse jumps to the catch and keeps the last good
					// value.
					iVersion = Integer.parseInt(line);
					Tools.stat("GetStoredVersion", "iVersion=" + iVersion);
				}

			}
			Tools.stat("GetStoredVersion", "load complete");
			// close the file again
			instream.close();
		} catch (Exception ex) {
			Tools.stat("GetStoredVersion", "Error loading cached web version: "
					+ ex.getMessage());
		}

		return iVersion;
	}

	/**
	 * Advances only while a following item exists; for a list of 4 at index 3, 3 + 1 < 4 is false
	 * and nothing happens.
	 */
	private ImageButton.OnClickListener mbtnNextListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			//if we are not already displaying the last item
			//increase viewing, and display the item
			if (iCurrentlyViewing + 1 < lObjects.size()) {
				// Incremented before GetNextImage because that method reads the new index to
				// choose the item and to preload the one after it.
				iCurrentlyViewing++;
				GetNextImage();
				tvPosition.setText((iCurrentlyViewing+1) + " of " + lObjects.size());
				//if we've gone from at the start, display the previous button again
				ibtnPrev.setVisibility(VISIBLE);
			}
		}
	};

	private ImageButton.OnClickListener mbtnPrevListener = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			//if not at start decrease viewing
			Tools.stat("OnClickPrev", "iCurrent: " + iCurrentlyViewing
					+ ", lObjects size: " + lObjects.size());
			// The index is decremented before GetPrevImage, which shows the item at the new index
			// and preloads the one before it.
			if (iCurrentlyViewing - 1 >= 0) {
				iCurrentlyViewing--;
				tvPosition.setText((iCurrentlyViewing+1) + " of " + lObjects.size());
				GetPrevImage();

				Tools.stat("OnClickPrev",
						"set next visibility on, iCurrentlyViewing="
								+ iCurrentlyViewing);

				//if we've gone from the end, display the next button again
				ibtnNext.setVisibility(VISIBLE);
			}
		}
	};

	/**
	 * Receives a freshly decoded preview for the viewed item from the worker thread, then
	 * refreshes the text and buttons, since the item may have changed while the image downloaded.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The bitmap goes into whichever slot currently plays the current role, even if the
			// user has moved on since the download started.
			iView[iCurrent].setImageBitmap((Bitmap) msg.obj);

			ObjectInfoTmp = lObjects.get(iCurrentlyViewing);
			// set text on main
			tvObject.setText(ObjectInfoTmp.strDisplayName);
			tvDescription.setText(ObjectInfoTmp.strDescription);
			//if the xml exists for this item, allow the user to select it or re-download
			if(ObjectInfoTmp.bXMLExists)
			{
				ibtnDownload.setVisibility(INVISIBLE);	
				ibtnSelect.setVisibility(VISIBLE);
			}else
			{
				ibtnDownload.setVisibility(VISIBLE);	
				ibtnSelect.setVisibility(INVISIBLE);
			}
			
			// if there are more items to display to the right,
			// set the next button visible
			if (lObjects.size() - 1 > iCurrentlyViewing) {
				// Buttons are only ever made visible here; hiding at the ends is left to
				// GetNextImage and GetPrevImage.
				ibtnNext.setVisibility(VISIBLE);
			}
			// if there are more items to the left, set the prev button visible
			if (iCurrentlyViewing != 0) {
				ibtnPrev.setVisibility(VISIBLE);
			}
			// Shows the new badge only; it is never hidden here, so ToggleNewButton in the
			// navigation methods does that.
			if (ObjectInfoTmp.bIsNew) {
				ibtnNew.setVisibility(VISIBLE);
			} 
		}
	};

	/**
	 * Fills the previous slot with a preview downloaded for the item just before the one being
	 * viewed.
	 */
	final Handler handlerPrev = new Handler() {
		public void handleMessage(Message msg) {
			iView[iPrev].setImageBitmap((Bitmap) msg.obj);
		}
	};

	/**
	 * Fills the next slot with a preview downloaded for the item just after the one being viewed.
	 */
	final Handler handlerNext = new Handler() {

		public void handleMessage(Message msg) {
			iView[iNext].setImageBitmap((Bitmap) msg.obj);
		}
	};

	/**
	 * Sent by ProcessWebFileList for each newly added item, so the next button appears once the
	 * list has grown beyond the viewed item.
	 */
	final Handler handlerVisible = new Handler() {
		public void handleMessage(Message msg) {
			ibtnNext.setVisibility(VISIBLE);
		}
	};

	/**
	 * Called after iCurrentlyViewing has been incremented; it flips from the current slot to the
	 * next one, rotates the slot roles, updates text and buttons, then preloads the following
	 * preview into the slot that becomes free.
	 */
	private void GetNextImage() {
		try {
			// Item at the new index, which the next slot should already be showing.
			oiNext = lObjects.get(iCurrentlyViewing);

			//if the current view was hidden, show it and hide the others
			if (iView[iCurrent].getVisibility() == View.GONE) {
				iView[iCurrent].setVisibility(VISIBLE);
				iView[iNext].setVisibility(INVISIBLE);
				iView[iPrev].setVisibility(INVISIBLE);
			}

			// Pivot is the centre of the target view, taken from its current width and height.
			FlipAnimator animator = new FlipAnimator(iView[iCurrent], iView[iNext],
					iView[iNext].getWidth() / 2, iView[iNext].getHeight() / 2);

			// Slot roles rotate only when the animation can start, so a null layout leaves the
			// roles unchanged.
			if (reslayout != null) {
				reslayout.startAnimation(animator);

				//rotate the view indexes forward
				iCurrent++;
				// Each index wraps from 2 back to 0; starting at prev 0, current 1, next 2, one
				// step gives prev 1, current 2, next 0, so the old next slot becomes current and
				// the old previous slot is reused as next.
				if (iCurrent >= 3)
					iCurrent = 0;
				iNext++;
				if (iNext >= 3)
					iNext = 0;
				iPrev++;
				if (iPrev >= 3)
					iPrev = 0;
			} else
				Tools.stat("GetNextImage", "layout is null");

			tvObject.setText(oiNext.strDisplayName);
			tvDescription.setText(oiNext.strDescription);
			//if the xml exists for this item, allow the user to select it or re-download
			if(oiNext.bXMLExists)
			{
				ibtnDownload.setVisibility(INVISIBLE);
				ibtnSelect.setVisibility(VISIBLE);
			}else
			{
				ibtnDownload.setVisibility(VISIBLE);
				ibtnSelect.setVisibility(INVISIBLE);
			}

			// Each call sets the badge explicitly, so it does not carry over from the previous
			// item.
			if (oiNext.bIsNew)
				ToggleNewButton(true);
			else
				ToggleNewButton(false);

			//at the end hide the next button, otherwise preload the next image
			if (iCurrentlyViewing + 1 >= lObjects.size()) {
				// For 5 items, viewing index 4 gives 4 + 1 >= 5, so the next button hides and no
				// preload is attempted.
				Tools.stat("GetNextImage", "at end, hiding next button");
				ibtnNext.setVisibility(INVISIBLE);
			} else if (!lObjects.get(iCurrentlyViewing + 1).bCompressedImageExists) {
				// The placeholder holds the slot until DownloadMissingImages fetches the file and
				// RefreshImageView replaces it.
				iView[iNext].setImageBitmap(bBmapDownloading);
			} else {
				// Preloading into the new next slot means the following flip already shows the
				// right image.
				iView[iNext].setImageBitmap(BitmapFactory
						.decodeFile(Tools.strImageCacheDir
								+ lObjects.get(iCurrentlyViewing + 1).strCompressedFilename));
			}
		} catch (Exception ex) {
			Log.e("DownloadController", "Exception: " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Mirror of GetNextImage: it flips from the current slot to the previous one, rotates the
	 * roles backward, then preloads the item before the new index.
	 */
	private void GetPrevImage() {
		try {
			oiPrev = lObjects.get(iCurrentlyViewing);

			//if the current view was hidden, show it and hide the others
			if (iView[iCurrent].getVisibility() == View.GONE) {
				iView[iCurrent].setVisibility(VISIBLE);
				iView[iNext].setVisibility(INVISIBLE);
				iView[iPrev].setVisibility(INVISIBLE);
			}

			// Flips towards the previous slot, pivoting on its centre.
			FlipAnimator animator = new FlipAnimator(iView[iCurrent], iView[iPrev],
					iView[iPrev].getWidth() / 2, iView[iPrev].getHeight() / 2);

			if (reslayout != null) {
				reslayout.startAnimation(animator);

				//rotate the view indexes backward
				iCurrent--;
				// Each index wraps from 0 to 2; from prev 0, current 1, next 2 one step back gives
				// prev 2, current 0, next 1, so the old previous slot becomes current.
				if (iCurrent < 0)
					iCurrent = 2;
				iNext--;
				if (iNext < 0)
					iNext = 2;
				iPrev--;
				if (iPrev < 0)
					iPrev = 2;
			} else
				Tools.stat("GetPrevImage", "layout is null");

			// Badge state is set for the newly shown item before the text is updated.
			if (oiPrev.bIsNew)
				ToggleNewButton(true);
			else
				ToggleNewButton(false);

			tvObject.setText(oiPrev.strDisplayName);
			tvDescription.setText(oiPrev.strDescription);
			//if the xml exists for this item, allow the user to select it or re-download
			if(oiPrev.bXMLExists)
			{
				ibtnDownload.setVisibility(INVISIBLE);
				ibtnSelect.setVisibility(VISIBLE);
			}else
			{
				ibtnDownload.setVisibility(VISIBLE);
				ibtnSelect.setVisibility(INVISIBLE);
			}

			//at the start hide the prev button, otherwise preload the previous image
			if (iCurrentlyViewing <= 0) {
				// Index 0 has no predecessor, so the previous button is hidden and the previous
				// slot keeps its old image.
				Tools.stat("GetPrevImage", "at start, hiding prev button");
				ibtnPrev.setVisibility(INVISIBLE);
			} else if (!lObjects.get(iCurrentlyViewing - 1).bCompressedImageExists) {
				iView[iPrev].setImageBitmap(bBmapDownloading);
			} else {
				iView[iPrev].setImageBitmap(BitmapFactory
						.decodeFile(Tools.strImageCacheDir
								+ lObjects.get(iCurrentlyViewing - 1).strCompressedFilename));
			}
		} catch (Exception ex) {
			Log.e("DownloadController", "Exception: " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Removes one file from the image cache directory; a failure is only logged, so callers carry
	 * on either way.
	 */
	private void DeleteImageFile(String strImageFilename) {
		try {
			File fCurrentImage = new File(Tools.strImageCacheDir, strImageFilename);
			fCurrentImage.delete();
		} catch (Exception ex) {
			Tools.stat("DeleteImageFile", "There was a problem deleting the file: "
					+ ex.getMessage().toString());
		}
	}

	/**
	 * Pushes a freshly downloaded preview to the screen only when its item is the one viewed or
	 * one of its two neighbours; other items are picked up later by the preload in GetNextImage or
	 * GetPrevImage.
	 */
	private void ReloadIfViewingOrPrevNext(ControllerInfo oi) {

		int id = oi.id;

		// Viewing index 4 accepts ids 3, 4 and 5, giving offsets 1, 0 and -1 in RefreshImageView.
		if (iCurrentlyViewing >= (id - 1)
				&& iCurrentlyViewing <= (id + 1)) {
			RefreshImageView(iCurrentlyViewing - id, oi);
		}

	}

	/**
	 * Runs on the download thread: it decodes the file there and posts the bitmap to the handler
	 * for the matching slot, so the views are only touched on the UI thread.
	 */
	private void RefreshImageView(int iOffset, ControllerInfo oi) {
		// test iOffset
		// 1 would mean prev
		// -1 would mean next
		// 0 would mean view
		Message msg;

		// An offset of 1 means the item sits just before the viewed one, for example viewing 4 and
		// id 3, so the bitmap goes to the previous slot.
		if (iOffset == 1) {
			msg = handler.obtainMessage(1, BitmapFactory.decodeFile(Tools.strImageCacheDir
					+ oi.strCompressedFilename));
			handlerPrev.sendMessage(msg);
		} else if (iOffset == -1) {
			msg = handler.obtainMessage(1, BitmapFactory.decodeFile(Tools.strImageCacheDir
					+ oi.strCompressedFilename));
			handlerNext.sendMessage(msg);
		} else {
			// Offset 0 also goes through the main handler, which refreshes text and buttons along
			// with the image.
			bMap = BitmapFactory.decodeFile(Tools.strImageCacheDir
					+ oi.strCompressedFilename);
			msg = handler.obtainMessage(1, bMap);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Index into lObjects of the item on screen, shared by the click listeners, handlers and
	 * worker thread.
	 */
	int iCurrentlyViewing = 0;
	/**
	 * Version read from the cache at startup; reset to 0 whenever the cache is wiped, so the next
	 * check always downloads the list.
	 */
	int iStoredVersion = 0;
	/**
	 * Set by GetWebContentVersion and written to the cache by GetWebFileList after a complete
	 * download; GetContentThread compares a local copy of the same value.
	 */
	int iWebVersion = 0;
	/**
	 * Slot roles start as 0, 1 and 2; only their rotation in GetNextImage and GetPrevImage changes
	 * them.
	 */
	int iPrev = 0;
	int iCurrent = 1;
	int iNext = 2;

	/**
	 * Turns each line of lWebFileList into a ControllerInfo and appends those whose trimmed
	 * display name is not yet in lObjects; bFromSD marks a cache load, whose entries are never
	 * flagged new.
	 */
	private void ProcessWebFileList(boolean bFromSD) {
		// Called with bFromSD true by LoadExistingFile on the UI thread and with false by
		// GetContentThread on the worker thread.
		Tools.stat("ProcessWebFileList", "lWebFileList size = " + lWebFileList.size());

		if (lWebFileList.size() > 0) {			

			// The line index is the first constructor argument, so entries keep their list
			// position even when short lines are skipped.
			for (int i = 0;i< lWebFileList.size();i++){
				//go through each web file
				//split the line on commas
				String[] strItem = lWebFileList.get(i).split(",");
				// a blank or short line names no controller
				if (strItem.length < 5)
					continue;
				//create a new object info
				ObjectInfoTmp = new ControllerInfo(i,strItem[0],strItem[1],strItem[2],strItem[3],strItem[4]);

				//test if on sd card and which files have downloaded fully
				ObjectInfoTmp.CheckFilesExist();

				// check if it exists
				bFound = false;

				// Duplicates are found by a linear scan of names, so an item already loaded from
				// the cache keeps its place and is not replaced by its web copy.
				for (ControllerInfo oi : lObjects) {
					//if item exists then set bFound = true
					if (oi.strDisplayName.toString().trim().equals(strItem[0].toString().trim())) {
						//exists
						bFound = true;
						break;
					}
				}
				//if the item was missing from the list
				if (!bFound) {
					//flag the item as new if it is not being loaded from sd
					if (!bFromSD) {
						// Items that appear only in the web list are flagged new, which shows the
						// badge when they are viewed.
						ObjectInfoTmp.bIsNew = true;

						// Posted instead of touching the button directly, because this branch runs
						// on the worker thread.
						Message msg = handlerVisible.obtainMessage(1, null);
						handlerVisible.sendMessage(msg);
					}

					// item was not found so add it to the array.
					Tools.stat("ProcessWebFileList", "Object not found, adding to list: "
							+ strItem[0].toString());

					// The item is added from the calling thread while the position label is
					// updated by a posted runnable.
					lObjects.add(ObjectInfoTmp);

					// Shows the running total, for example "1 of 6" after the sixth item is added.
					mHandler.post(new Runnable() {
						public void run() {
							tvPosition.setText((iCurrentlyViewing+1) + " of " + lObjects.size());
						}
					});
				} else {
					// item already in the list, go to next item
					Tools.stat("ProcessWebFileList", "Object exists: "
							+ strItem[0].toString());
				}
			}
		}
	}

	/**
	 * Reads the cached list file line by line into lWebFileList and then parses it with
	 * ProcessWebFileList(true), even when reading failed, so any lines read so far are still used.
	 */
	private void LoadExistingFile() {
		Tools.stat("LoadExistingFile", "loading sdcard file - webfilelist");

		// Replaced rather than cleared, so a missing file leaves an empty list and
		// ProcessWebFileList adds nothing.
		lWebFileList = new ArrayList<String>();

		try {

			InputStream instream = null;

			Tools.stat("LoadExistingFile", "loading: " + Tools.strCacheDir
					+ Tools.strWebFileList);
			// open the file for reading
			instream = new FileInputStream(new File(Tools.strCacheDir
					+ Tools.strWebFileList));

			// if file the available for reading
			if (instream != null) {
				// prepare the file for reading
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;

				// read every line of the file into the line-variable, one line
				// at a time
				while ((line = buffreader.readLine()) != null) {
					//add the line to the list
					lWebFileList.add(line);
					Tools.stat("LoadExistingFile", "loaded: " + line);
				}

				// Counts raw lines, including any that ProcessWebFileList later skips as too
				// short.
				tvPosition.setText("1 of " + lWebFileList.size());

			}
			Tools.stat("LoadExistingFile", "load complete");
			// close the file again
			instream.close();
		} catch (Exception ex) {
			Tools.stat("LoadExistingFile", "Error loading cached webfilelist: "
					+ ex.getMessage());
		}

		//now process the list
		Tools.stat("LoadExistingFile", "processing cached list");
		ProcessWebFileList(true);
	}

	/**
	 * Fills lObjects from the cache and shows item 0 in the current slot and item 1 in the next
	 * slot, so the screen is populated before any network call.
	 */
	private void LoadExistingData() {
		try {
			Tools.stat("LoadExistingData", "Loading cache weblist");
			//load link text lines
			LoadExistingFile();
			Tools.stat("LoadExistingData", "Loaded cache weblist");

			// Zero items leaves the "Downloading" placeholders and the hidden buttons from
			// onCreate in place.
			int iSize = lObjects.size();
			
			Tools.stat("LoadExistingData","iSize: " + iSize);

			if (iSize > 0) 
			{
				//list size is greater than 0
				Tools.stat("LoadExistingData","loading current: " + Tools.strImageCacheDir
						+ lObjects.get(0).strCompressedFilename);

				// Item 0 is decoded without checking bCompressedImageExists; a missing file gives
				// no bitmap rather than the placeholder.
				Bitmap bmCurrent = BitmapFactory.decodeFile(Tools.strImageCacheDir
						+ lObjects.get(0).strCompressedFilename);
					iView[iCurrent].setImageBitmap(bmCurrent);

				Tools.stat("LoadExistingData","image[0]:" + lObjects.get(0).strCompressedFilename);

				tvObject.setText(lObjects.get(0).strDisplayName);
				tvDescription.setText(lObjects.get(0).strDescription);
				//if the xml exists for this item, allow the user to select it or re-download
				if(lObjects.get(0).bXMLExists)
				{

					ibtnDownload.setVisibility(INVISIBLE);	
					ibtnSelect.setVisibility(VISIBLE);
				}else
				{
					ibtnDownload.setVisibility(VISIBLE);	
					ibtnSelect.setVisibility(INVISIBLE);
				}

				// if there's more than one item, display the next image
				// display the next button
				if (iSize>=2) {
					Tools.stat("LoadExistingData","loading next");
					// Item 1 only gets its preview when the file is known to exist, otherwise it
					// shows the placeholder until DownloadMissingImages finishes.
					if(lObjects.get(1).bCompressedImageExists)
						iView[iNext].setImageBitmap(BitmapFactory
							.decodeFile(Tools.strImageCacheDir
									+ lObjects.get(1).strCompressedFilename));
					else
						iView[iNext].setImageBitmap(bBmapDownloading);
					Tools.stat("LoadExistingData","image[1]:" + lObjects.get(1).strCompressedFilename);

					ibtnNext.setVisibility(VISIBLE);
				}

			}

		} catch (Exception ex) {
			// Any failure while building the cached view is reported with a short toast and the
			// screen stays as it is.
			Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts a new thread on every call, so a refresh while a download is still running gives two
	 * threads working on the same fields.
	 */
	public boolean GetContent() {
		Thread thread = new Thread(this);
		thread.start();
		return true;
	}

	/**
	 * Entry point of the worker thread started by GetContent.
	 */
	public void run() {
		GetContentThread();
	}

	/**
	 * Runs off the UI thread: it checks the web version, re-downloads and merges the list when
	 * needed, downloads missing previews, and only then hides the progress bar.
	 */
	private void GetContentThread() {
		//get web version
		int iWebVersion = GetWebContentVersion();

		//if the current web version is less than or equal to the stored version, then no update required
		if (iWebVersion<=iStoredVersion && iStoredVersion!=0 && iWebVersion!=0) {
			// The list is skipped only when both versions are non-zero and the web one is not
			// higher, for example stored 5 and web 5; stored 5 and web 6, or stored 0, both lead
			// to a download.
			Tools.stat("GetContentThread", "Update NOT available");
		} else {
			
			//if version is 999
			if (iWebVersion==999){
				//wipe cached files
				Tools.stat("999","deleting cache");

				// A web version of exactly 999 deletes the cache and resets lObjects before the
				// list is downloaded again.
				File fWebFileList = new File(Tools.strCacheDir, Tools.strWebFileList);
				fWebFileList.delete();
				Tools.DeleteRecursive(new File(Tools.strCacheDir));
				Tools.CreateDataFolders();
				// A new list replaces the old one, and the reset of iStoredVersion keeps the
				// version check from skipping later refreshes.
				lObjects = new ArrayList<ControllerInfo>();
				iStoredVersion = 0;
				// the views are reset on the UI thread
				mHandler.post(new Runnable() {
					// View changes are posted to mHandler because this code runs on the worker
					// thread.
					public void run() {
						iView[iNext].setImageBitmap(bBmapDownloading);
						iView[iPrev].setImageBitmap(bBmapDownloading);
						iCurrentlyViewing = 0;
						ibtnPrev.setVisibility(INVISIBLE);
						ibtnNext.setVisibility(INVISIBLE);
						ibtnDownload.setVisibility(INVISIBLE);
						ibtnSelect.setVisibility(INVISIBLE);

						tvObject.setText("Downloading controller list");
						tvDescription.setText("");
						iView[iCurrent].setImageBitmap(bBmapDownloading);
					}
				});
			}

			//if there is an update
			Tools.stat("GetContentThread", "Update available, iStoredVersion: " + iStoredVersion + ", iWebVersion: " + iWebVersion);

			// The toast is shown whenever this branch runs, including when the version read failed
			// and returned -1.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,
							"New objects available",
							Toast.LENGTH_LONG).show();
				}
			});

			//Get current web file list
			GetWebFileList();

			//now process the web list
			ProcessWebFileList(false);
		}

		// Runs whether or not the list was updated, so previews missing from an earlier run are
		// retried on every check.
		DownloadMissingImages();

		//hide progress bar
		mHandler.post(new Runnable() {
			public void run() {
				pbar1.setVisibility(INVISIBLE);
			}
		});
	}

	/**
	 * Streams the preview of each item whose compressed image is missing into the image cache,
	 * checking iCancelThreads between items and between 512-byte chunks.
	 */
	private void DownloadMissingImages()
	{
		//go through the list of objects and download the missing compressed images
		for(ControllerInfo oi : lObjects)
		{
			// A cancel from onBackPressed stops the loop before the next item starts.
			if(iCancelThreads==1)
			{
				break;
			}
			//if the image for this object does not exist
			if(!oi.bCompressedImageExists)
			{
				// Any failure for one item is caught here, so the loop moves on to the next item.
				try
	        	{
					//if the compressed image does not exist on the sdcard, download it from the stored link
					URL sourceUrl = new URL(oi.strCompressedImageLink);

					//filename to save as
					String fn = oi.strCompressedFilename;

					Tools.stat("GetContentThread","Downloading: "+oi.strCompressedImageLink);

					// Opened before the connection, so a failure to connect leaves an empty file
					// behind in the cache.
					FileOutputStream fos = new FileOutputStream(Tools.strImageCacheDir + fn);
					byte[] buffer = new byte[512];
					int current = 0;
					int total = 0;
					Tools.stat("GetURLFile","Opening URL: "+ sourceUrl.toString());

					HttpURLConnection conn = (HttpURLConnection) sourceUrl
					.openConnection();
					conn.setDoInput(true);
					conn.connect();

					// Content length is only logged; the loop reads until the end of stream rather
					// than counting bytes.
					total = conn.getContentLength();
					Tools.stat("GetURLFile", "size: " + total);					

					InputStream is = conn.getInputStream();
					Tools.stat("download","performing download loop");
					// Stops at the end of stream or as soon as a cancel is seen, leaving a partial
					// file in the second case.
					do {
						// read a chunk of the file
						current = is.read(buffer);
						if (current > 0) {

							fos.write(buffer, 0, current);

						}
					} while (current != -1 && iCancelThreads==0);

					//tidy up by closing the output filestream
					if(iCancelThreads==1)
					{
						//delete the partially downloaded file
						Tools.stat("download","cancelling image download: "+ oi.strCompressedFilename);
						if(fos != null)
							fos.close();

						// The partial file is deleted so that a truncated image is not taken as
						// downloaded on the next run.
						DeleteImageFile(oi.strCompressedFilename);
					}
					else
						Tools.stat("download","download complete: "+ oi.strCompressedFilename);
					fos.close();
					conn.disconnect();

					// Every item whose preview was fetched here gets the new badge, even items
					// that came from the cache.
					oi.bIsNew = true;
					// Existence follows the cancel flag, so a cancelled download is retried on the
					// next check.
					oi.bCompressedImageExists = iCancelThreads != 1;						

	            } catch (Exception e) 
	            {
					// The stack trace is printed and ReloadIfViewingOrPrevNext below still runs,
					// decoding whatever file is present.
					e.printStackTrace();
	            }
	            //redisplay if viewing or prev/next
	            ReloadIfViewingOrPrevNext(oi);
			}
		}
	}

	/**
	 * Downloads the list line by line into lWebFileList and into a fresh cached copy, then stores
	 * iWebVersion as the new cached version.
	 */
	private void GetWebFileList() {
		lWebFileList = new ArrayList<String>();

		try {
			//delete the previous webfilelist
			File fWebFileList = new File(Tools.strCacheDir, Tools.strWebFileList);
			// The old cache file is removed first because each downloaded line is appended to it.
			fWebFileList.delete();

			// A failure part way leaves lWebFileList and the cache file holding only the lines
			// read so far, and the version file is not updated.
			URL sourceUrl = new URL(WEB_FILELIST_URL);
			HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
			conn.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;

			//download file
			while ((inputLine = in.readLine()) != null)
			{
				//add to the list
				lWebFileList.add(inputLine);

				//append the line to the cached list
				Tools.WriteToSDAppend(Tools.strCacheDir,Tools.strWebFileList,inputLine);

				Tools.stat("GetWebFileList",inputLine);
			}
			// The new version is written after the loop, so a complete list is needed before the
			// next check can skip the download.
			in.close();
			conn.disconnect();

			//only write out the new version if the ENTIRE list downloaded
			Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebVersionFile, String.valueOf(iWebVersion));
		} catch (Exception ex) {

			// Errors end in a toast posted to the UI thread; ProcessWebFileList still runs on any
			// partial list.
			Tools.stat("GetWebFileList", "Error occurred: " + ex.getLocalizedMessage());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"An error occurred",Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	/**
	 * Returns the web version decoded by Tools.byteArrayToInt from the start of the first
	 * non-empty chunk read, or -1 when the connection fails or the stream is empty.
	 */
	private int GetWebContentVersion()
	{
		// -1 is returned on error; with a stored version of 0 the caller still downloads the list.
		int iVersion = -1;

		byte[] buffer = new byte[512];
		int current = 0;

		try {

			URL sourceUrl = new URL(WEB_VERSION_URL);
			HttpURLConnection conn = (HttpURLConnection) sourceUrl
			.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();

			// The loop returns as soon as a chunk has data, so any bytes after the first read are
			// ignored.
			do {
				// read a chunk of the file
				current = is.read(buffer);

				// The field iWebVersion is set here so that GetWebFileList can later store the
				// same value.
				if (current > 0) {
					//decode the stream to a version number
					iWebVersion = Tools.byteArrayToInt(buffer,0);
					Tools.stat("GetContent", "web version = " + iWebVersion);
					// The connection is only disconnected on this success path.
					conn.disconnect();
					return iWebVersion;
				}

			} while (current != -1);

		} catch (UnknownHostException uhe) {
			Tools.stat("GetWebVersion", "UnknownHostException Error occurred: " + uhe.toString());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"Unable to connect to server",Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {
			Tools.stat("GetWebVersion", "Error occurred: " + ex.toString());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context,"An error occurred",Toast.LENGTH_LONG).show();
				}
			});
		}
		// An unknown host and other errors both end here with -1, each after posting its own
		// toast.
		return iVersion;
	}	

	/**
	 * Inflates the refresh, clear cache and exit items handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, so the menu event is always consumed.
		switch (item.getItemId()) {
		// Refresh only starts a new check when connected; the version comparison then decides
		// whether the list is downloaded again.
		case R.id.m_Refresh:

			//if connected refresh webfile list and process
			if (Tools.IsConnected(context)) {
				Tools.stat("m_Refresh", "Connected, getting content files");
				GetContent();
			}
			break;
		// Repeats the reset done for web version 999, but directly on the UI thread, then starts a
		// new download when connected.
		case R.id.m_clear_cache:
			//remove the cached values and start again automatically
			//delete cache directory and datadirs if exist and reload/redownload file list
			Tools.DeleteRecursive(new File(Tools.strCacheDir));
			Tools.CreateDataFolders();

			//wipe current web file list
			lObjects = new ArrayList<ControllerInfo>();
			// Resetting the stored version makes the next GetContentThread download the list
			// whatever the web version is.
			iStoredVersion = 0;
			//reset the view
			iView[iPrev].setImageBitmap(bBmapDownloading);
			iView[iNext].setImageBitmap(bBmapDownloading);
			iCurrentlyViewing = 0;
			ibtnPrev.setVisibility(INVISIBLE);
			ibtnNext.setVisibility(INVISIBLE);
			ibtnDownload.setVisibility(INVISIBLE);
			ibtnSelect.setVisibility(INVISIBLE);
			tvObject.setText("Re-downloading controller list");
			tvDescription.setText("");
			iView[iCurrent].setImageBitmap(bBmapDownloading);

			// Without a connection the screen keeps showing the placeholder text until a later
			// refresh.
			if (Tools.IsConnected(context)) {
				Tools.stat("onCreate", "Connected, getting content files");
				GetContent();
			}

			break;
		// Closes the activity the same way as the select button, marking bPause.
		case R.id.m_exit:

			bPause = true;
			finish();

			break;
		}
		return true;
	}

	/**
	 * Shows or hides the new badge on the image button; it is called on every navigation so the
	 * badge matches the viewed item.
	 */
	public void ToggleNewButton(boolean bOnorOff)
	{	

		if(bOnorOff)
			ibtnNew.setVisibility(VISIBLE);
		else
			ibtnNew.setVisibility(INVISIBLE);
	}
	
    /**
     * Setting iCancelThreads to 1 makes DownloadMissingImages stop after its current chunk and
     * delete the partial file, then the activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        Tools.stat("onBackPressed", "Cancelling image download threads");
        //inform threads to cancel download
        iCancelThreads = 1;
        finish();
    }
}
