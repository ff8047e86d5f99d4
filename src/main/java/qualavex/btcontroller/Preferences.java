/*
 * Builds the settings screen from its preference XML and hooks two action rows onto it by key. The
 * help-reset row sets both first-run flags back to true in the default shared preferences and
 * confirms with a toast. The send-logs row gathers the log files from the app's storage folder
 * into one send intent with several attachments and lets the user pick the app that sends it. The
 * other rows need no code here, because the preference framework saves their values itself.
 */
package qualavex.btcontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings screen. The check boxes are read by BluetoothChat's onSharedPreferenceChanged.
 */
public class Preferences extends PreferenceActivity {
	private String[] sAddress = new String[] {"submissions@btcontroller.example"};

	private Preference.OnPreferenceClickListener mResetHelpListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Controllers shows each helper while its first-run flag is still true.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
			editor.putBoolean("bControllerFirstRun", true);
			editor.putBoolean("bBuilderFirstRun", true);
			// commit writes synchronously, so the flags are stored before the toast says they are.
			editor.commit();
			Toast.makeText(getBaseContext(), "Helper screens will show again", Toast.LENGTH_SHORT).show();
			// Returning true marks the click as handled.
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mSendLogsListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			SendLogs();
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findPreference calls, which find nothing until the XML is loaded;
		// the keys passed to them must match the keys in that XML.
		addPreferencesFromResource(R.xml.preferences);
		findPreference("resethelp").setOnPreferenceClickListener(mResetHelpListener);
		findPreference("sendlogs").setOnPreferenceClickListener(mSendLogsListener);
	}

	private void SendLogs() {
		// ACTION_SEND_MULTIPLE is needed because EXTRA_STREAM below carries a list of Uris rather
		// than a single one.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, sAddress);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BTController Logs");

		// Every .log file in the btcontroller folder is attached.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File fLog : new File(Tools.strBTControllerDir).listFiles(new LogFilter())) {
			uris.add(Uri.fromFile(fLog));
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// The chooser lets the user pick which installed app sends the message.
		startActivity(Intent.createChooser(emailIntent, "Send logs to Qualavex"));
	}
}
