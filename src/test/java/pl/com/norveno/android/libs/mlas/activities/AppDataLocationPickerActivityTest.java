/*
 * Moves the project from the main screen's data dialog through the storage picker, then checks the
 * files and the vector database afterwards. The picker's intent is taken from the main activity's
 * started activities, the picker is built from it, and its result is delivered back to the main
 * activity by hand. The move changes the global AppProperties, so @After stops the screen and the
 * server, then restores the saved external storage path and switches back to project main in EPSG
 * 2180.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dorvoza.Stmt;
import mapserver.LocalMapServer;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The project data moved, from the main screen's data dialog, to the storage picked: the data is there and no
 * longer in the old place, and the screen, opened again, reads it there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataLocationPickerActivityTest {

	private LocalMapServer server;
	private ActivityController<MLasMiniMainActivity> controller;
	private String storagePath;

	@Before
	public void startMainScreen() throws Exception {
		server = LocalMapServer.start(URI.create(System.getProperty("map.server.url")).getPort());
		controller = MainScreen.start();
		storagePath = AppProperties.getInstance().getExternalStoragePath();
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(controller);
		server.stop();
		AppProperties.getInstance().setExternalStoragePath(storagePath);
		AppProperties.getInstance().changeProject(RuntimeEnvironment.getApplication(), "main", 2180);
	}

	@Test
	public void movesTheProjectDataToTheStoragePickedWhereTheReopenedScreenReadsIt() throws Exception {
		MLasMiniMainActivity activity = controller.get();
		AppProperties properties = AppProperties.getInstance();
		// Taken before the move, to check afterwards that nothing is left there.
		File oldProject = new File(properties.getBaseFilePath());
		// the menu's data dialog, its "move projects" row
		MainScreen.clickDataRow(activity, R.string.data_dialog_move_projects);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The data dialog starts the picker with its transfer request code; the same intent is
		// later fed back with the result.
		assertEquals(DataDialog.TRANSFER_DB_REQUEST_CODE, started.requestCode);
		Intent pickerIntent = started.intent;
		final AppDataLocationPickerActivity picker = Robolectric.buildActivity(AppDataLocationPickerActivity.class, pickerIntent)
				.setup().get();
		ListView storages = picker.getListView();
		// the app's internal folder, the last one listed
		shadowOf(storages).performItemClick(storages.getCount() - 1);
		// The picker finishes some time after the pick, so the test idles until it does.
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Expected place: the app's files folder, then baseProjectsPath, then the project name
		// main.
		File newProject = new File(new File(picker.getFilesDir(), AppProperties.baseProjectsPath), "main");
		assertEquals(newProject.getAbsolutePath(), properties.getBaseFilePath());
		assertTrue(new File(properties.getVectorDbPath()).exists());
		assertTrue(new File(properties.getMetaDbPath()).exists());
		// The old folder is gone, so the data was moved and not copied.
		assertFalse(oldProject.exists());

		// The picker's result is given to the main screen as a reply to its request.
		shadowOf(activity).receiveResult(pickerIntent, Activity.RESULT_OK, null);
		MainScreen.waitForMapLoader();
		// The vector database singleton is now opened from the new path.
		assertEquals(properties.getVectorDbPath(), AMLDatabase.getInstance().getDbPath());
		Stmt subareas = AMLDatabase.getInstance().prepare("SELECT count(*) FROM wydz_pol");
		try {
			assertTrue(subareas.step());
			assertEquals("the rows written before the move", 2, subareas.column_int(0));
		} finally {
			subareas.close();
		}
		MLasMiniMainActivity reopened = controller.get();
		// A different instance from controller.get() shows that the main screen was recreated
		// after the result.
		assertTrue("the screen is opened again", reopened != activity);
		assertEquals("main", QueryHelper.getCurrentMap(reopened.getHelper()).getName());
	}
}
