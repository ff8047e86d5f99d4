package qualavex.btcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * First step of a new controller: name, analog or digital, and the controller image from the
 * gallery. Next writes the image into the btcontroller folder and opens the builder.
 */
public class ControlSetup extends Activity {

	private static final int SELECT_IMAGE = 1;

	private Context context;
	EditText etControllerName;
	RadioButton radioButtonAnalog;
	ImageView ivControlImage;
	Button btnSelectImage;
	Button btnBack;
	Button btnNext;
	String sImagePath = ""; //Full path of the picked image, empty until one is picked

	private View.OnClickListener mbtnSelectImageListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			Intent iPick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(iPick, SELECT_IMAGE);
        }
    };
	private View.OnClickListener mbtnBackListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			finish();
        }
    };
	private View.OnClickListener mbtnNextListener = new View.OnClickListener() 
    {
		public void onClick(View v) 
        {
			String sControllerName = etControllerName.getText().toString();
			// Same rule as Controllers' Copy: the name becomes a file name and a quoted XML value.
			Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
			Matcher matcher = pattern.matcher(sControllerName);
			if (!matcher.find()) {
				ShowWarning("Controller name must contain only letters and numbers");
			}
			else if (sImagePath.equals("")) {
				ShowWarning("Please select an image for your controller");
			}
			else {
				File fImage = new File(sImagePath);
				File fDir = new File(Environment.getExternalStorageDirectory() + "/btcontroller/");
				if (!fDir.exists()) {
					fDir.mkdirs();
				}
				if (CopyImage(fImage, new File(fDir, fImage.getName()))) {
					Inputer.sControllerName = sControllerName;
					// MainGamePanel loads the image from the btcontroller folder by its bare name.
					Inputer.sControllerImageFilename = fImage.getName();
					Inputer.bJoystick = radioButtonAnalog.isChecked();
					Inputer.bEditExisting = false;
					Intent iBuilder = new Intent(getApplicationContext(), ControllerBuilder.class);
					startActivity(iBuilder);
					finish();
				}
				else Toast.makeText(context, "An error occurred while copying the image", Toast.LENGTH_SHORT).show();
			}
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controlsetup);
		context = this;
		etControllerName = (EditText) findViewById(R.id.etControllerName);
		radioButtonAnalog = (RadioButton) findViewById(R.id.radioButtonAnalog);
		ivControlImage = (ImageView) findViewById(R.id.ivControlImage);
		btnSelectImage = (Button) findViewById(R.id.btnSelectImage);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnSelectImage.setOnClickListener(mbtnSelectImageListener);
		btnBack.setOnClickListener(mbtnBackListener);
		btnNext.setOnClickListener(mbtnNextListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
			String sPath = GetPath(data.getData());
			Tools.stat("ControlSetup", "Selected image: " + sPath);
			if (sPath != null) {
				sImagePath = sPath;
				ivControlImage.setImageBitmap(BitmapFactory.decodeFile(sImagePath));
			}
		}
	}

	/**
	 * Gallery results are content Uris that the media store resolves to a file; a file Uri is its
	 * own path.
	 */
	private String GetPath(Uri uri) {
		String sPath = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				sPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		else sPath = uri.getPath();
		return sPath;
	}

	/**
	 * Writes the picked image into the btcontroller folder as a PNG scaled to the 800x480
	 * reference that MainGamePanel stretches controller images from. The image is decoded
	 * first, so one already there (such as a default controller's) can be written over.
	 */
	private boolean CopyImage(File fSource, File fTarget) {
		Bitmap bmImage = BitmapFactory.decodeFile(fSource.getPath());
		if (bmImage == null) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(fTarget);
			Bitmap.createScaledBitmap(bmImage, 800, 480, true).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (IOException e) {
			Log.e("ControlSetup", "CopyImage: " + e.getMessage());
			return false;
		}
	}

	private void ShowWarning(String sMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Warning");
		alert.setMessage(sMessage);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}
}
