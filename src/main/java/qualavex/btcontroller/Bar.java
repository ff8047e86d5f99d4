/*
 * Downloads an XML file and, when a link is given, a controller image, using the links and target
 * paths passed in the Intent extras, and shows the progress. The work runs on one background
 * thread: doWork calls GetURLFile for each link in turn and records success in bObjectDone and
 * bSkinDone. Screen updates are posted back through mHandler. Back, Cancel and Return all read
 * those two flags: if both are set the result is RESULT_OK, otherwise the files are deleted and
 * the result is RESULT_CANCELED. Back and Cancel also set iCancelThreads, which stops the download
 * loop.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Bar extends Activity {
	/**
	 * Shown in tvStatus when GetURLFile catches a MalformedURLException or IOException.
	 */
	protected final String STR_ERROR_MSG = "An error has occurred.\nPlease check your connection\nor log cat for details.";
	protected final int SUCCESS_RETURN_CODE = 1;
	protected final int FAILURE_RETURN_CODE = 0;
	/**
	 * Written on the UI thread and read by the download loop after each chunk, so it is volatile;
	 * any non-zero value stops the loop, closes the file and deletes the downloads.
	 */
	protected volatile int iCancelThreads = 0;
	
	private ProgressBar mProgress;
	private TextView tvStatus;
	private TextView tvItem;
	int INVISIBLE = View.INVISIBLE;
	int VISIBLE = View.VISIBLE;
	private int mProgressStatus = 0;
	/**
	 * Built on the download thread and read by posted runnables, so each runnable shows the value
	 * current when it runs, which may be newer than its own chunk's.
	 */
	private String sState = "";
	private String strXMLFilename = "";
	private String strXMLLink = "";
	private String strControllerImageFilename = "";
	private String strControllerImageLink = "";
	private String strDetermineFilename = "";
	//Flag for determining which threads were complete when this activity is killed early
	private boolean bObjectDone = false;
	private boolean bSkinDone = false;
	/**
	 * Created on the UI thread, so runnables posted from the download thread run there; every view
	 * change made by the worker goes through it.
	 */
	private Handler mHandler = new Handler();

	Button buttonReturn;
	Button buttonCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.download);

		tvStatus = (TextView) findViewById(R.id.TextView01);
		tvItem = (TextView) findViewById(R.id.tvItem);

		buttonReturn = (Button) findViewById(R.id.Return);
		buttonReturn.setOnClickListener(mButtonReturnListener);
		buttonCancel = (Button) findViewById(R.id.Cancel);
		buttonCancel.setOnClickListener(mButtonCancelListener);

		Bundle extras = getIntent().getExtras();
		// Without extras every name and link stays "", so nothing is fetched and both flags end up
		// true.
		if(extras != null) {
			strXMLFilename = extras.getString("xmlfile");
			strXMLLink = extras.getString("xmllink");
			strControllerImageFilename = extras.getString("controllerimagefile");
			strControllerImageLink = extras.getString("controllerimagelink");
			Tools.stat("Bar.onCreate", "strXMLLink: " + strXMLLink);
			Tools.stat("Bar.onCreate", "strSkinLink: " + strControllerImageLink);
		}

		tvStatus.setText("starting download");
		// Keeps only the last path segment: "dir/pad.xml" gives lastIndexOf 3, so substring(4) is
		// "pad.xml"; a name without '/' gives -1 + 1 = 0 and is kept whole.
		strDetermineFilename = strXMLFilename.substring(strXMLFilename.lastIndexOf('/') + 1);
		tvItem.setText("Downloading " + strDetermineFilename);

		mProgress = (ProgressBar) findViewById(R.id.ProgressBar01);
		mProgress.setMax(100);

		Thread t;
		t = new Thread(new Runnable() {
			// Written by GetURLFile; doWork downloads only while it is 0 and otherwise just
			// returns it.
			private int iProgress = 0;
							
			public void run() {
				// doWork runs both downloads synchronously on this thread before the final value
				// is posted to the bar.
				mProgressStatus = doWork();
				mHandler.post(new Runnable() {
					public void run () {
						mProgress.setProgress(mProgressStatus);
					}
				});
			}

			private int doWork() {
				int iReturn = 0;
				if (iProgress == 0) {
					bObjectDone = false;
					// An empty link counts as done; otherwise the download must return true and
					// the file must exist.
					if (strXMLLink.equals("") == false) {
						boolean bGot = GetURLFile(strXMLLink, strXMLFilename);
						File file = new File(strXMLFilename);
						// Done only when GetURLFile succeeded and the file exists.
						if(bGot && file.exists()) {
							bObjectDone = true;
						}
					}
					else {
						bObjectDone = true;
					}

					if (strControllerImageLink.equals("") == false) {
						bSkinDone = false;
						Tools.stat("doWork", "downloading strlink: " + strControllerImageLink);
						// Before the second download, the bar is reset to 0, the new name is
						// shown, and Cancel replaces Return.
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(0);
								strDetermineFilename = strControllerImageFilename.substring(strControllerImageFilename.lastIndexOf('/') + 1);
								tvItem.setText("Downloading " + strDetermineFilename);
								HideReturnButton();
							}
						});
						boolean bGot = GetURLFile(strControllerImageLink, strControllerImageFilename);
						File file = new File(strControllerImageFilename);
						if(bGot && file.exists()) {
							bSkinDone = true;
						}
					}
					else {
						Tools.stat("doWork", "strSkinLink is blank");
						bSkinDone = true;
					}
					// Runs after both attempts whatever their outcome; the flags decide the result
					// when a button is pressed.
					mHandler.post(new Runnable() {
						public void run() {
							mProgress.setVisibility(INVISIBLE);
							ShowReturnButton();
						}
					});
				}
				else {
					iReturn = iProgress;
				}
				return iReturn;
			}
			
            // Streams the response to sFilename in reads of up to 512 bytes, posting a status
            // after each read. It returns true only if no exception occurred and the file exists
            // afterwards; on an exception it posts the error screen and returns false.
            public boolean GetURLFile(String sURL, String sFilename) {
				try {
					URL srcUrl;
					srcUrl = new URL(sURL);
					byte[] buffer = new byte[512];
					Tools.stat("GetURLFile", "Opening URL: " + srcUrl.toString());
					HttpURLConnection conn = (HttpURLConnection)srcUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					Tools.stat("GetURLFile", "Creating file");
					FileOutputStream fos = new FileOutputStream(sFilename);
					// getContentLength is -1 when the size is unknown, in which case lProg stays
					// 0.
					final int length = conn.getContentLength();
					Tools.stat("GetURLFile", "File size: " + length);
					
					InputStream is = conn.getInputStream();
	
					int read;
					long lTotalBuffer = 0;
					
					Tools.stat("Download", "performing download loop");
					// Ends at end of stream (-1) or on cancel; only reads with a positive count
					// are written.
					do {
						read = is.read(buffer);
						if (read > 0) {
							fos.write(buffer, 0, read);
						}
						lTotalBuffer += read;
						// Whole-number division: with length 1000, 999 bytes give 999/1000*10 = 0,
						// and 1000 bytes give 10.
						long lProg = (length > 0) ? lTotalBuffer / length * 10 : 0;
						iProgress = (int) lProg;
						
						// After a first 512-byte read of a 1000-byte file this reads "513/1000
						// bytes".
						sState = (lTotalBuffer + 1) + "/" + length + " bytes";
						mHandler.post(new Runnable() {
							public void run () {
								// Each post adds 512 and sets the maximum to the content length,
								// so the bar roughly tracks bytes received.
								mProgress.incrementProgressBy(512);
								mProgress.setMax(length);
								tvStatus.setText(sState);
							}
						});
						
					} while (read != -1 && iCancelThreads == 0);
					
					// On cancel, the partial file is closed and removed; the method still goes on
					// and returns false when the file no longer exists.
					if (iCancelThreads != 0) {
						Tools.stat("Download", "Thread cancelled");
						if (fos != null) {
							fos.close();
						}
						DeleteFiles();
					}
					fos.close();
					conn.disconnect();
					Tools.stat("Download", "download complete");
					mHandler.post(new Runnable() {
						public void run() {
							tvItem.setText("Download complete");
						}
					});
				}
				catch (MalformedURLException
						e) {
					mHandler.post(new Runnable() {
						public void run () {
							mProgress.setMax(100);
							mProgress.incrementProgressBy(100);
							tvStatus.setText(STR_ERROR_MSG);
							tvItem.setText("");
							ShowReturnButton();
						}
					});
					e.printStackTrace();
					return false;
				} 
				catch (IOException e) {
					Tools.stat("GetURLFile", "IOException: " + e.getLocalizedMessage());
					mHandler.post(new Runnable() {
						public void run () {
							mProgress.setMax(100);
							mProgress.incrementProgressBy(100);
							tvStatus.setText(STR_ERROR_MSG);
							tvItem.setText("");
							ShowReturnButton();
						}
					});
					e.printStackTrace();
					return false;
				}
				// The result depends on the target file being present on disk.
				if (sFilename != "") {
					File file = new File(sFilename);
					if(file.exists()) {
						return true;
					}
				}
				return false;
			}
		});
		// onCreate returns at once; the thread reports only through mHandler.
		t.start();
		tvStatus.setText("Starting download");
	}

	/**
	 * Builds each path from Tools.strBTControllerDir and the last segment of the stored name, not
	 * from the full name given to GetURLFile. The XML target is always deleted, the image only
	 * when its name is non-empty, and any exception is only logged.
	 */
	private void DeleteFiles() {
		Tools.stat("DeleteFiles", "Deleting files");
		
		try {
			File fCurrentObject = new File(Tools.strBTControllerDir, strXMLFilename.substring(strXMLFilename.lastIndexOf('/') + 1));
			fCurrentObject.delete();
			if (!strControllerImageFilename.equals("")) {
				File fCurrentSkin = new File(Tools.strBTControllerDir, strControllerImageFilename.substring(strControllerImageFilename.lastIndexOf('/') + 1));
				fCurrentSkin.delete();
			}
		} catch (Exception ex) {
			Tools.stat("DeleteFiles", "There was a problem deleting the file: " + ex.getMessage().toString());
		}
	}
	

	/**
	 * Used while a download runs, so the user can stop it.
	 */
	public void HideReturnButton() {
		buttonReturn.setVisibility(INVISIBLE);
		buttonCancel.setVisibility(VISIBLE);
	}
	public void ShowReturnButton() {
		buttonReturn.setVisibility(VISIBLE);
		buttonCancel.setVisibility(INVISIBLE);
	}
	
	@Override
    public void onBackPressed(){
        if (bObjectDone && bSkinDone) {
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
		}
		else {
			iCancelThreads = 1;
			DeleteFiles();
			setResult(RESULT_CANCELED);
		}
		finish();
    }

	
	
	private View.OnClickListener mButtonCancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			if (bObjectDone && bSkinDone) {
				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);
			}
			else {
				iCancelThreads = 1;
				DeleteFiles();
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	};

	private View.OnClickListener mButtonReturnListener = new View.OnClickListener() {
		// Unlike Cancel, this does not set iCancelThreads.
		public void onClick(View view) {
			if (bObjectDone && bSkinDone) {
				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);
			}
			else {
				DeleteFiles();
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	};
}
