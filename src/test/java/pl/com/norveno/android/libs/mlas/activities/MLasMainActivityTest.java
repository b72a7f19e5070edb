/*
 * Robolectric tests of the main map screen. Each test starts it through MainScreen.start or
 * MainScreen.launch and ends it with MainScreen.stop, so the MapComponent singleton is released
 * before the next test. They check four things: Back ends a running custom tool before it finishes
 * the activity; the centre and scale survive a stop and relaunch; text shared through
 * ExternalInputHandlerActivity is either refused with a single toast or drawn as a point when the
 * screen returns; and the measuring tool's panels stay clear of the toolbar. Drawing is checked by
 * rendering the map to bitmaps before and after a step and comparing pixels.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.apps.mlas.toolbar.MLasMiniCoordToolbarItem;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointListDialog;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

@RunWith(RobolectricTestRunner.class)
public class MLasMainActivityTest {

	/**
	 * The coordinate tool from the forest tools section installs a custom tool on the tool
	 * executor. The first Back must only clear that tool and leave the activity running; only the
	 * second Back finishes it.
	 */
	@Test
	public void backEndsTheRunningToolFirst() throws Exception {
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		try {
			MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, MLasMiniCoordToolbarItem.class);
			assertNotNull(MapComponent.getInstance().getToolExecutor().getCustomTool());
			pressBack(controller.get());
			assertNull(MapComponent.getInstance().getToolExecutor().getCustomTool());
			assertFalse(controller.get().isFinishing());
			pressBack(controller.get());
			assertTrue(controller.get().isFinishing());
		} finally {
			MainScreen.stop(controller);
		}
	}

	/**
	 * Dispatches both the down and the up event of the Back key, as a hardware press would, so the
	 * activity receives whichever event its back handling reacts to.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theMapOpensAgainWhereItWasLeft() throws Exception {
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		// The extent 520000..522000 by 400000..402000 has its centre at (521000, 401000), which
		// the relaunched screen must report within 1 unit.
		MapComponent.getInstance().setMapExtent(new MapExtent(520000, 400000, 522000, 402000), -1);
		// Read after setMapExtent, so it holds the scale that this extent produced, which the
		// relaunched screen must match exactly.
		int scaleIndex = MapComponent.getInstance().getScaleIndex();
		MainScreen.stop(controller);

		// Launched with no intent, so the centre and scale checked below can only come from what
		// the stopped instance left behind.
		controller = MainScreen.launch(null);
		try {
			MapPoint center = MapComponent.getInstance().getMapCenter();
			assertEquals(521000, center.x, 1);
			assertEquals(401000, center.y, 1);
			assertEquals(scaleIndex, MapComponent.getInstance().getScaleIndex());
		} finally {
			MainScreen.stop(controller);
		}
	}

	@Test
	public void aRefusedSharedPointIsToldOnceOnTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The text is not a point link, so the handler refuses it and forwards to the main screen,
		// which reports the refusal.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "some text");
		Robolectric.buildActivity(ExternalInputHandlerActivity.class, send).create();
		// The activity that the handler started is taken from the application's shadow and
		// launched as the main screen with that intent.
		ActivityController<MLasMiniMainActivity> controller = MainScreen.launch(shadowOf(app).getNextStartedActivity());
		try {
			assertEquals(app.getString(R.string.error_adding_shared_point), ShadowToast.getTextOfLatestToast());
			// not again when the screen is made anew
			controller.recreate();
			// Recreating reloads the map asynchronously. Waiting for the loader makes sure any
			// toast the new instance would show has been posted before the toasts are counted.
			MainScreen.waitForMapLoader();
			// shownToastCount counts every toast shown so far, so 1 means the recreated screen did
			// not repeat the error even though it holds the same intent.
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			MainScreen.stop(controller);
		}
	}

	/**
	 * A point shared while the main screen is in the background is drawn when the screen comes
	 * back; its row in the GO TO list tells its description when tapped.
	 */
	@Test
	public void aSharedPointIsDrawnWhenTheMainScreenComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		try {
			MapComponent map = MapComponent.getInstance();
			Bitmap before = MainScreen.drawMap(map.getMapView(), map.getMainTileProvider());
			// Pausing and stopping puts the screen in the background before the share arrives, so
			// the point has to be picked up on the way back rather than at creation.
			controller.pause().stop();
			// The point is given in PL1992 coordinates (500000, 480000) and turned into WGS84 for
			// the share text, which puts y before x after the name and "@".
			MapPoint oak = new SRSTransformation(SpatialReferenceSystem.PL1992, SpatialReferenceSystem.WGS84).transform(new MapPoint(500000, 480000));
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, String.format(app.getString(R.string.goto_share_url), "Oak@" + oak.y + "," + oak.x));
			Robolectric.buildActivity(ExternalInputHandlerActivity.class, send).create();
			// Brings the same instance back to the foreground, the step at which the shared point
			// is expected to appear.
			controller.restart().start().resume();
			Bitmap after = MainScreen.drawMap(map.getMapView(), map.getMainTileProvider());
			PointF at = map.getMapViewSettings().screenCoordsFromMapCoords(500000, 480000);
			// The pixel at the point's screen position must differ between the two renderings,
			// which shows that something was drawn there.
			assertNotEquals(before.getPixel((int) at.x, (int) at.y), after.getPixel((int) at.x, (int) at.y));

			controller.get().findViewById(R.id.map_view_addGoToButton).performClick();
			// Idling lets the GO TO list dialog be created before its fragment is looked up by
			// tag.
			shadowOf(Looper.getMainLooper()).idle();
			ListView rows = (ListView) ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag(GotoPointListDialog.TAG))
					.getDialog().findViewById(R.id.goto_point_list_points);
			// A row view built with no convertView is bound to item 0, so its click reaches the
			// list's item handler like a tap on the first row would. The expected toast is the
			// name from the shared text followed by ":0".
			rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
			assertEquals("Oak:0", ShadowToast.getTextOfLatestToast());
		} finally {
			MainScreen.stop(controller);
		}
	}

	/**
	 * The measuring tool's panels are drawn at the map's top left: the drawing there changes nowhere
	 * under the toolbar.
	 */
	@Test
	public void theToolbarCoversNoneOfTheInfoPanels() throws Exception {
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		try {
			MapView mapView = MapComponent.getInstance().getMapView();
			Bitmap before = MainScreen.drawMap(mapView, MapComponent.getInstance().getMainTileProvider());
			MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, MeasureLineToolbarItem.class);
			Bitmap after = MainScreen.drawMap(mapView, MapComponent.getInstance().getMainTileProvider());

			View toolbar = controller.get().findViewById(R.id.toolbar_view);
			int[] at = new int[2];
			toolbar.getLocationInWindow(at);
			int[] mapAt = new int[2];
			mapView.getLocationInWindow(mapAt);
			// The toolbar's rectangle is moved from window coordinates into the map view's own
			// coordinates by subtracting the map view's window position. For example, a toolbar at
			// window y 300 over a map at y 100 covers bitmap rows from 200 down.
			Rect covered = new Rect(0, 0, toolbar.getWidth(), toolbar.getHeight());
			covered.offset(at[0] - mapAt[0], at[1] - mapAt[1]);
			int changed = 0;
			// the panels are 120 dp wide
			for (int x = 0; x < 124 * mapView.getResources().getDisplayMetrics().density; x++) {
				for (int y = 0; y < after.getHeight(); y++) {
					if (before.getPixel(x, y) != after.getPixel(x, y)) {
						assertFalse(x + "," + y, covered.contains(x, y));
						changed++;
					}
				}
			}
			// At least one pixel must change; otherwise the loop above would pass even if no panel
			// had been drawn.
			assertTrue(changed > 0);
		} finally {
			MainScreen.stop(controller);
		}
	}
}
