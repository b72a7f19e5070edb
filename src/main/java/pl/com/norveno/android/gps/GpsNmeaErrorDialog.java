/*
 * Shows a dialog about a GPS NMEA error, lets the user read the NMEA log kept in the app's
 * external files directory, and offers to email that log. onCreateDialog builds the view, fills it
 * from getReportContent and wires an expand link that reveals the log text. The send button calls
 * sendLog, which attaches the same file, found through getNmeaLogFile, to an ACTION_SEND intent
 * titled by getMailSubject. The view fields are set in onCreateDialog and read later by the click
 * listener.
 */
package pl.com.norveno.android.gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class GpsNmeaErrorDialog extends DialogFragment {
	public static final String TAG = GpsNmeaErrorDialog.class.getSimpleName(); 
	private TextView crashReportText;
	private ScrollView crashScroll;
	private TextView expandCrashReport;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.crash_report_dialog, null);
		
		// Locale.ENGLISH keeps the formatting of the message independent of the device locale,
		// with the internal GPS API name as its argument.
		String msg = String.format(Locale.ENGLISH, getString(R.string.gps_nmea_error_msg), getString(R.string.internalGPSapi));
		((TextView)v.findViewById(R.id.crash_report_description)).setText(msg);
		crashScroll = (ScrollView)v.findViewById(R.id.crash_report_scrollView);
		crashReportText = (TextView)v.findViewById(R.id.crash_report_content);
		String report = getReportContent();
		// When the log file is missing, getReportContent returns null and dismiss is requested,
		// yet the dialog below is still built and returned.
		if (report != null) {
			crashReportText.setText(report);
		} else {
			dismiss();
		}
		expandCrashReport = (TextView)v.findViewById(R.id.crash_report_expand);
		expandCrashReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expansion is one-way: once the log is shown the link is hidden, so there is no
				// way to collapse it again.
				if (crashScroll.getVisibility() == View.GONE)
				{
					crashScroll.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				sendLog();
			}
		});
		// A null listener means the negative button only closes the dialog without sending
		// anything.
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
		// Create the AlertDialog object and return it
		AlertDialog crashDialog = builder.create();
		// Tapping outside the dialog cancels it, which also skips sending.
		crashDialog.setCanceledOnTouchOutside(true);
		
		return crashDialog;
	}

	private void sendLog() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.report_email_address) });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,	getMailSubject());
		// The attachment is the same file that getReportContent read, passed as a file URI.
		Uri uri = Uri.fromFile(getNmeaLogFile());
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		getActivity().startActivity(Intent.createChooser(emailIntent,
				getString(R.string.crash_report_dialog_chooser_mail_title)));
	}

	private String getMailSubject() {
		PackageManager pm =getActivity().getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		// A failed lookup leaves appInfo null and the name empty, so the subject falls back to
		// plain "NMEA log"; a label such as "Maps" gives "Maps : NMEA log".
		String appName = appInfo != null ? (String) pm.getApplicationLabel(appInfo) : "";
		return StringUtils.isNullOrEmpty(appName) ? "NMEA log" : appName + " : NMEA log";
	}

	private File getNmeaLogFile() {
		return new File(getActivity().getExternalFilesDir(null), "nmea_log.txt");
	}

	private String getReportContent() {
		File nmeaFileLog = getNmeaLogFile();
		String s = null;
		if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
			StringBuilder sb = new StringBuilder();
			BufferedReader in = null;
			FileReader reader = null;
			try {
				reader = new FileReader(nmeaFileLog);
				in = new BufferedReader(reader);
				String line;
				while ((line = in.readLine()) != null) {
					// readLine strips line endings, so each line is rejoined with '\n'; CRLF files
					// become LF, and the text always ends with a newline.
					sb.append(line).append('\n');
				}
			} catch (FileNotFoundException e) {
				// FILE HAS DISAPPEARED ??!?!?!?1
				e.printStackTrace();
			} catch (IOException e) {
				// After a read error the lines gathered so far are still returned, not null.
				e.printStackTrace();
			} finally {
				try {
					// Closing the BufferedReader also closes the FileReader it wraps, so the
					// second close has nothing left to release.
					if (in != null) {
						in.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			s = sb.toString();			
		}
		return s;
	}
	
}
