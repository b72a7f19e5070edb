/*
 * Robolectric test of GpsNmeaErrorDialog. It writes a small NMEA log into the activity's external
 * files directory under the file name GpsComponentBaseNmea uses, then shows the dialog. It checks
 * that the log text appears in the dialog's content view. It also checks that the positive button
 * starts a chooser wrapping a mail intent addressed to the report address, with the log file as
 * its stream.
 */
package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class GpsNmeaErrorDialogTest {

	@Test
	public void showsTheNmeaLogAndMailsIt() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		File log = new File(activity.getExternalFilesDir(null), GpsComponentBaseNmea.NMEA_LOG_FILE);
		FileWriter w = new FileWriter(log);
		// The malformed latitude 52x3.5000 is the marker searched for in the dialog's text below.
		w.write("=== NMEA LOG ===\n$GPGGA,101532.00,52x3.5000,N*27\n");
		w.close();

		new GpsNmeaErrorDialog().show(activity.getFragmentManager(), GpsNmeaErrorDialog.TAG);
		// Idling the main looper lets the fragment transaction run, so the dialog exists before it
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView content = (TextView) dialog.findViewById(R.id.crash_report_content);
		assertTrue(content.getText().toString().contains("52x3.5000"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual mail intent in EXTRA_INTENT; the recipient and the
		// attachment are checked on that inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.report_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(log.getAbsolutePath(), ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}
}
