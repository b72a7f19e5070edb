/*
 * Drives ExternalInputHandlerActivity under Robolectric with plain-text ACTION_SEND intents. Each
 * test checks the goto points stored in the database and the intent the handler starts afterwards.
 * Each share goes through share(), which creates the activity, requires it to be finishing at once
 * and returns its next started intent. A null "startMessage" extra there means the text was
 * accepted; the error_adding_shared_point text means it was refused. Setup opens a map project and
 * the AML database and gives the package a launcher activity; teardown closes and deletes the
 * database file so that no points carry over between tests.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.amldata.gotopoint.MLasGotoPointService;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class ExternalInputHandlerActivityTest {

	private Application app;

	@Before
	public void openProjectWithALauncher() {
		app = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("main", 2180, app, MapProjectManager.NO_LISTENER);
		AMLDatabase.initInstance(app);
		// the launcher entry that the handler opens afterwards
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = app.getPackageName();
		info.activityInfo.name = "Main";
		// The shadow package manager answers any query matching the launcher intent with this
		// entry, so the package resolves to an activity named "Main".
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	@After
	public void closeAndDelete() {
		AMLDatabase.getInstance().closeDb();
		// Removing the database file gives the next test an empty point table, which the exact
		// point counts depend on.
		new File(AMLDatabase.getInstance().getDbPath()).delete();
	}

	@Test
	public void aSharedPointIsAddedAsItWasShared() throws Exception {
		// The description is URL-encoded before the format inserts it, so its '@' becomes %40 and
		// its spaces become '+'. Neither can then be taken for the separator before the
		// coordinates, and the test expects the decoded text back.
		String text = String.format(app.getString(R.string.goto_share_url),
				URLEncoder.encode("Oak @ road", "UTF-8") + "@" + 52.2297 + "," + 21.0122);
		Intent started = share(text);
		assertNull(started.getStringExtra("startMessage"));

		List<MLasGotoPoint> points = MLasGotoPointService.getInstance().selectAllPoints(-1);
		assertEquals(1, points.size());
		assertEquals("Oak @ road", points.get(0).description);
		// The shared text gives latitude first (52.2297) and longitude second (21.0122); the
		// stored geometry has longitude as X and latitude as Y.
		assertEquals(21.0122, points.get(0).geometry.getX(), 1e-9);
		assertEquals(52.2297, points.get(0).geometry.getY(), 1e-9);
		assertEquals(Integer.valueOf(1), points.get(0).pointNumber);
	}

	@Test
	public void unknownOrMalformedTextIsRefusedWithAMessage() throws Exception {
		String shareUrl = app.getString(R.string.goto_share_url);
		// The refused cases are: text not in the share format, a single coordinate, a non-numeric
		// latitude, latitude 95 (beyond 90), and a malformed percent escape in the description.
		String[] refused = new String[] { "some text", String.format(shareUrl, "Oak@52.2"),
				String.format(shareUrl, "Oak@north,21.0"), String.format(shareUrl, "Oak@95.0,21.0"),
				String.format(shareUrl, "Oak%zz@52.2,21.0") };
		for (String text : refused) {
			Intent started = share(text);
			// The shared text is the assertion message, so a failure names the case that got
			// through.
			assertEquals(text, app.getString(R.string.error_adding_shared_point), started.getStringExtra("startMessage"));
		}
		assertTrue(MLasGotoPointService.getInstance().selectAllPoints(-1).isEmpty());
	}

	@Test
	public void aFourthSharedPointIsRefusedAsTheMapRefusesMorePoints() throws Exception {
		String shareUrl = app.getString(R.string.goto_share_url);
		for (int i = 1; i <= 3; i++) {
			// The first three shares, with longitudes 21.1, 21.2 and 21.3, must all be accepted
			// before the fourth is tried.
			assertNull(share(String.format(shareUrl, "Oak" + i + "@52.2,21." + i)).getStringExtra("startMessage"));
		}
		Intent started = share(String.format(shareUrl, "Oak4@52.2,21.4"));
		// Running the main looper's pending tasks lets the refusal toast posted there reach
		// ShadowToast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.goto_point_tool_warning_cannot_add_more_points), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.error_adding_shared_point), started.getStringExtra("startMessage"));
		assertEquals(3, MLasGotoPointService.getInstance().getAllPointCount());
	}

	/** Shares the text with the handler and gives back the intent it opens the app with. */
	private Intent share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// Only create() is run, so the handler must read the text, store or refuse it, start the
		// app and finish within onCreate.
		ExternalInputHandlerActivity activity = Robolectric.buildActivity(ExternalInputHandlerActivity.class, send).create().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}
}
