/*
 * Starts the main screen, picks the coordinates tool from the forest tools section and taps the
 * map at PL-1992 (500000, 480000), then shares the point with the tool's second toolbar button. It
 * waits for the share intent and parses its text with a regular expression, checking the forest
 * address fields and the point given in PL-1992 and WGS84. An extra district row is inserted
 * first, so the expected district name "Testowo", not "Lasowo", must come from the matching row.
 */
package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.apps.mlas.toolbar.MLasMiniCoordToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesMapToolTest {

	private ActivityController<MLasMiniMainActivity> controller;

	@Before
	public void startMainScreen() throws Exception {
		controller = MainScreen.start();
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(controller);
	}

	@Test
	public void aTapSharesTheForestAddressAndThePointInPl1992AndWgs84() throws Exception {
		// a district whose address shares the first four characters with the point's, stored first
		AMLDatabase.getInstance().exec("INSERT INTO nadl_pol (PK_UID, adr_les, nzw_nadl) VALUES (0, ?, ?)", new String[] {"01-02", "Lasowo"});
		MapComponent map = MapComponent.getInstance();
		MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, MLasMiniCoordToolbarItem.class);
		// The toolbar click must have installed the coordinates tool as the executor's custom
		// tool.
		assertTrue(map.getToolExecutor().getCustomTool() instanceof CoordinatesMapTool);

		MapView mapView = map.getMapView();
		// Map coordinates go through the view settings, so the tap lands on that point whatever
		// the view shows.
		PointF point = map.getMapViewSettings().screenCoordsFromMapCoords(500000, 480000);
		MainScreen.tap(mapView, point.x, point.y);
		// the tool's second button shares the point
		mapView.getMapToolbar().getChildAt(1).performClick();
		final ShadowActivity activity = shadowOf(controller.get());
		// The share need not start at once, so the main screen is idled until an activity start is
		// recorded.
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.peekNextStartedActivity() != null;
			}
		});
		// peekNextStartedActivity above left the intent in place; this takes it.
		Intent shared = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		Matcher matcher = Pattern.compile("Forest district: Testowo Forest range: Borki Precinct: 1 Compartment: 123 Subarea: a "
				+ "PL-1992: X (\\S+), Y (\\S+) WGS84: (\\S+) N, (\\S+) E").matcher(text);
		assertTrue(text, matcher.matches());
		// PL-1992's X is the northing; on its central meridian (19 E) the northing gives the latitude
		// by the meridian arc of GRS80: (480000 + 5300000) / 0.9993 m from the equator
		assertEquals(480000, Double.parseDouble(matcher.group(1)), 0.5);
		// Both PL-1992 values must lie within half a metre of the tapped point.
		assertEquals(500000, Double.parseDouble(matcher.group(2)), 0.5);
		// 0.000002 degrees of latitude is about 0.2 m.
		assertEquals(52.186083, Double.parseDouble(matcher.group(3)), 0.000002);
		// The point lies on the 19 E central meridian, so its longitude is 19.
		assertEquals(19.0, Double.parseDouble(matcher.group(4)), 0.000002);
	}
}
