/*
 * Drives the SILP flow end to end against a local SilpServer. The connection form from the main
 * screen's data dialog is rejected while the address is empty, then accepted, which stores the
 * address and port and starts the import screen. The test binds the real download service in place
 * of the system, picks options on the import screen and waits for the service's local broadcast
 * naming the file. It then checks the zip's request fields and entries, and lets the main screen
 * hand the file to the data import, whose result is checked with a spatial query on the imported
 * subareas.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import silp.SilpServer;

/**
 * A SILP project asked for through the main menu's data dialog, its connection dialog and the
 * import screen is made by the server for what was picked, downloaded by the service, which tells
 * where it put it, and imported from the import screen that the main screen then opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SilpDownloadServiceTest {

	private SilpServer server;
	private ActivityController<MLasMiniMainActivity> main;

	@Before
	public void startServer() throws Exception {
		// Started with port 0; the form is later filled from getPort, so the test only relies on
		// the port the server reports.
		server = SilpServer.start(0);
		// MainScreen.start seeds the forest layers; the downloaded package is later imported into
		// this same vector database.
		main = MainScreen.start();
	}

	@After
	public void stopServer() {
		// MainScreen.stop clears the map component's state and deletes the database files that the
		// next test's start seeds again.
		MainScreen.stop(main);
		server.stop();
	}

	/**
	 * The cast assumes the id names an EditText inside the dialog's layout; any other view kind
	 * throws ClassCastException.
	 */
	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void downloadsTheProjectMadeForTheConnectionAndTheDataPartsPickedAndImportsIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MLasMiniMainActivity activity = main.get();
		MainScreen.clickDataRow(activity, R.string.silp_config_dialog_title);
		// clickDataRow has already idled the main looper, so the fragment is registered under its
		// TAG and getDialog returns the shown AlertDialog.
		AlertDialog dialog = (AlertDialog) ((SilpConnectionDialog) activity.getFragmentManager()
				.findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
		type(dialog, R.id.silp_config_port, String.valueOf(server.getPort()));
		type(dialog, R.id.silp_config_login, "forester");
		type(dialog, R.id.silp_config_pass, "secret");
		type(dialog, R.id.silp_config_base_nr_rdlp, "7");
		type(dialog, R.id.silp_config_base_nr_inspectorate, "12");
		// with the address left empty, Connect shows the form's message and keeps the form as it is
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the validation dialog exists before getLatestAlertDialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.silp_config_dialog_invalid_form_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The address is still empty after the message, so the form kept what was typed rather
		// than being reset.
		assertEquals("", ((EditText) dialog.findViewById(R.id.silp_config_address)).getText().toString());
		// No started activity proves that the rejected form did not open the import screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		type(dialog, R.id.silp_config_address, "127.0.0.1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// a port other than 443 is plain http; the settings are kept for the next time
		assertEquals("http://127.0.0.1", AppProperties.getInstance().getSilpAddress());
		assertEquals(server.getPort(), AppProperties.getInstance().getSilpPort());
		// getNextStartedActivity consumes the intent; it is reused below to build the import
		// screen with the same extras.
		Intent importIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SilpImportActivity.class.getName(), importIntent.getComponent().getClassName());

		final List<String> downloaded = new ArrayList<String>();
		// Registered before the download starts so the broadcast cannot be missed; idleUntil below
		// polls the list it fills.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloaded.add(intent.getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI));
			}
		}, new IntentFilter(SilpDownloadService.BROADCAST_MSG));
		// Robolectric does not run bound services by itself: the created service's binder is
		// registered so that a bindService for this component gets this instance.
		SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SilpDownloadService.class), service.onBind(null));

		// setup runs create, start and resume on the import screen built from the captured intent.
		SilpImportActivity importActivity = Robolectric.buildActivity(SilpImportActivity.class, importIntent).setup().get();
		((ListView) importActivity.findViewById(R.id.silp_import_options))
				.setItemChecked(SilpImportOptions.PLANY.ordinal(), true);
		((EditText) importActivity.findViewById(R.id.silp_import_from_date)).setText("30");
		((EditText) importActivity.findViewById(R.id.silp_import_forestries)).setText("01, 02");
		// Start returns before the download ends, so idleUntil keeps idling the main looper, for
		// up to 30 s, until the receiver has seen one broadcast.
		importActivity.findViewById(R.id.silp_import_start).performClick();
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !downloaded.isEmpty();
			}
		});

		// The test expects the package under Downloads/mLas, named 0712 after the 7 and 12 typed
		// into the form.
		File project = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
				"mLas/0712.zip");
		assertEquals(project.getAbsolutePath(), downloaded.get(0));
		assertEquals(project.getAbsolutePath(), AppProperties.getInstance().getSilpLastImportedProject());
		ZipFile zip = new ZipFile(project);
		try {
			InputStream fields = zip.getInputStream(zip.getEntry("0712.mlas"));
			// The expected record shows the form's values: from=30 as typed, layers=plany for the
			// PLANY option, and the forestries "01, 02" with the space dropped.
			assertEquals("login=forester\ndb=0712\nfrom=30\nto=0\nlayers=plany\noptions=newVersion\nforestries=01,02\n",
					IOUtils.toString(fields, "UTF-8"));
			// the package that the data import takes
			for (String entry : new String[] {"SILP.db", "nadl_pol.shp", "les_pol.dbf", "oddz_pol.shx", "wydz_pol.shp"}) {
				// The entry name is the assertion message, so a failure names the missing file.
				assertTrue(entry, zip.getEntry(entry) != null);
			}
		} finally {
			zip.close();
		}

		// the main screen opens the import screen on the downloaded package
		shadowOf(Looper.getMainLooper()).idle();
		// startedForResult idles the looper, then builds ImportDataActivity from the intent the
		// main screen started for a result.
		ActivityController<ImportDataActivity> screen = MainScreen.startedForResult(activity, ImportDataActivity.class);
		assertEquals(project.getAbsolutePath(), screen.get().getIntent().getStringExtra(ImportDataActivity.SELECTED_FILE_KEY));
		// the download service was started too
		shadowOf(screen.get()).clearStartedServices();
		((RadioButton) screen.get().findViewById(R.id.add_to_base)).setChecked(true);
		screen.get().findViewById(R.id.ok).performClick();
		MainScreen.runImportService(screen.get());
		assertEquals(activity.getString(R.string.data_import_result_success), ShadowToast.getTextOfLatestToast());
		// returnResult pauses the main screen, delivers the import screen's result and resumes it;
		// waitForMapLoader then waits for the map reload before querying.
		MainScreen.returnResult(main, screen);
		MainScreen.waitForMapLoader();
		// subarea a of forest range 01
		Stmt stmt = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM wydz_pol WHERE ST_Contains(Geometry, MakePoint(360250, 440500, 2180))");
		try {
			// step returns true for the single COUNT row; exactly one subarea polygon must contain
			// the point.
			assertTrue(stmt.step());
			assertEquals(1, stmt.column_int(0));
		} finally {
			stmt.close();
		}
	}
}
