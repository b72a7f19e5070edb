/*
 * Exercises the forest info tool on a freshly started main screen. The toolbar item is clicked
 * first so that the tool becomes the map's active tool. Each tap is given in map coordinates and
 * converted to a screen point before it is dispatched to the map view. A tap on the subarea at
 * 500000,480000 must start ForestInfoMiniActivity with that subarea's arodID and the database
 * path. Taps elsewhere must instead show a toast and start nothing. Every check idles the main
 * looper until its condition holds, rather than asserting straight after the tap.
 */
package pl.com.norveno.android.apps.mlas.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.apps.mlas.toolbar.MLasMiniForestInfoToolbarItem;
import pl.com.norveno.android.libs.forestinfomini.activities.ForestInfoMiniActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class MLasMiniForestInfoToolTest {

	private ActivityController<MLasMiniMainActivity> controller;

	@Before
	public void startMainScreen() throws Exception {
		// Each test gets its own main screen, and the @After method stops it so the next test
		// starts from scratch.
		controller = MainScreen.start();
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(controller);
	}

	@Test
	public void aTapOnADescribedSubareaOpensItsDescriptionAndOtherTapsTellWhyNot() throws Exception {
		MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, MLasMiniForestInfoToolbarItem.class);
		// The shadow records the intents the activity starts, which is how the opened description
		// is seen.
		final ShadowActivity activity = shadowOf(controller.get());

		tapAndWaitForDescription(activity);

		// subarea "b" has no description in f_subarea
		tap(500750, 480000);
		waitForToast(R.string.forestinfotool_no_subarea_entry_in_db);
		// nothing lies within a finger of this point, above the tool's buttons at the bottom right
		tap(501800, 478800);
		waitForToast(R.string.forestinfotool_no_gemetry_in_search_point);
		// getNextStartedActivity pops the queue, and the successful tap's intent was already
		// popped in tapAndWaitForDescription. So null here means neither failed tap started
		// anything.
		assertNull(activity.getNextStartedActivity());
		// the tool still answers a tap after those
		tapAndWaitForDescription(activity);
	}

	private void tapAndWaitForDescription(final ShadowActivity activity) throws Exception {
		tap(500000, 480000);
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peek rather than get, so the intent stays queued for the assertions below.
				return activity.peekNextStartedActivity() != null;
			}
		});
		Intent info = activity.getNextStartedActivity();
		assertEquals(ForestInfoMiniActivity.class.getName(), info.getComponent().getClassName());
		// A default of -1 makes a missing extra fail the check instead of passing as 0.
		assertEquals(7, info.getIntExtra("arodID", -1));
		assertEquals(AMLDatabase.getInstance().getDbPath(), info.getStringExtra("dbPath"));
	}

	private void tap(double x, double y) {
		MapComponent map = MapComponent.getInstance();
		// Converts through the current view settings, so the tap lands on the same ground point
		// whatever the zoom or pan.
		PointF point = map.getMapViewSettings().screenCoordsFromMapCoords(x, y);
		MainScreen.tap(map.getMapView(), point.x, point.y);
	}

	private void waitForToast(int textId) throws Exception {
		final String text = controller.get().getString(textId);
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The two awaited toasts have different texts, so the second wait cannot be
				// satisfied by the first toast.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
