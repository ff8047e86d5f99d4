/*
 * Shows a changelog dialog once for each installed version. show() compares the package's
 * versionCode with the last one stored in the default shared preferences. When they differ, it
 * builds an alert with fixed release notes, and only its OK button stores the current code. Until
 * OK is pressed, each call shows the dialog again. If the package lookup fails, only a stack trace
 * is printed.
 */
package qualavex.btcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class WhatsNew {
  private static final String LAST_VERSION_CODE_KEY = "last_version_code";
  private static final String LOG_TAG = "WhatsNewScreen";

  /**
   * This activity supplies the package manager, the preferences, the app name string and the
   * dialog context.
   */
  private Activity mActivity;

  public WhatsNew(Activity context) {
    mActivity = context;
  }

  public void show() {

    try {
      PackageInfo packageInfo =
          mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(),
              PackageManager.GET_ACTIVITIES);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
      // the 0 here is the default value, if the key was not found
      long lastVersionCode = prefs.getLong(LAST_VERSION_CODE_KEY, 0);

      // The int versionCode is widened to long for the comparison. For example, a stored 14 with
      // an installed 15 shows the dialog, while 15 against 15 only logs.
      if (packageInfo.versionCode != lastVersionCode) {
        Log.i(LOG_TAG, "versionCode " +
                   packageInfo.versionCode +
                   "is different from the last known version " +
                   lastVersionCode);

        // The title is the app name, then " v", then the readable versionName, not the numeric
        // code.
        String title = mActivity.getString(R.string.app_name) + " v" + packageInfo.versionName;

        // The message is fixed text and does not depend on which version was stored.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(
                    "v1.4.02\n---------\n\n+ Added logging and send logs to Qualavex in settings\n\nv1.4.01\n---------\n\n+ Corrected unlock\n\nv1.4\n---------\n\n+ Multiplayer support\n\n+ Corrected joystick scaling for different screen sizes\n\n+ Custom joystick codes (double tap joystick tile in edit mode)\n\n+ Full btcontroller keyboard for host\n\n+ Reset helper screens in settings\n\n+ Controler Builder: Button to assign all remaining tile keycodes\n\nv1.36\n---------\n\n+ Control volume of host from controller device\n\n+ Use hardware keyboard to control host device\n\n+ Map hardware keys to emulator\n\n+ Use controller device as a keyboard for host\n\nv1.34\n---------\n\n+ Bug fixes\n\nv1.33.3\n---------\n\n+ Fix for multitouch issues\n\nv1.33.2\n---------\n\n+ Fix for joystick mode crashing\n\n+ Optimized BT messages / battery use\n\n+ Better ICS support\n\nv1.33.1\n---------\n\n+ Fix for keyboard crashing\n\nv1.33\n---------\n\n+ Combo buttons, tiles can be combined to press multiple keys\n\n+ Smoother dpad controls\n\n+ Automatic dpad diagonals, no need to map these in emulators now\n\n+ Joystick controllers - available from the download section\n\n+ Full Joystick mode - For use with mupen based emulators only, this emulates a real N64 style joystick but currently only works with compatible emulators\n\n+ Added support for more bluetooth devices\n\nv1.32\n---------\n\n+ Fixed keyboard bugs\n\nv1.31\n---------\n\n+ Corrected error caused by incomplete controller downloads\n\nv1.3\n---------\n\n+ Edit controllers\n\n+ Assign any key to controller buttons\n\n+ Build controllers from any image\n\n+ Download custom controllers built by other users\n\n+ Submit your designs to qualavex for others to download\n\n+ Coming soon: \n+ Accelerometer controls \n+ Host widget \n+ Simpler key mapping \n+ Multiplayer\n\n\n")
                .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialogInterface, final int which) {
                    // The version is saved only here. Closing the dialog with the back button
                    // leaves the old value, so the notes appear again on the next call.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(LAST_VERSION_CODE_KEY, packageInfo.versionCode);
                    editor.commit();

                    dialogInterface.dismiss();
                  }
                });
        builder.create().show();
      } else
        Log.i(LOG_TAG, "versionCode " + packageInfo.versionCode + "is already known");

    } catch (PackageManager.NameNotFoundException e) {
      // The lookup is for this app's own package name, and on failure no dialog is shown.
      e.printStackTrace();
    }

  }
}
