/*
 * Measures a 100 m square in EPSG:2180 and a short meridian arc in EPSG:4326, after picking
 * hectares as the area unit in the measurement settings dialog. It checks the measured values and
 * the text that MeasureHelper formats for them.
 */
package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.AreaUnits;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class MeasureHelperTest {

	/** A 100 m square near Warsaw in EPSG:2180, closed. */
	private static final Coordinate[] SQUARE = new Coordinate[] {
			new Coordinate(637000, 486000), new Coordinate(637100, 486000), new Coordinate(637100, 486100),
			new Coordinate(637000, 486100), new Coordinate(637000, 486000) };

	@Before
	public void setUp() {
		// EPSG lookups need the application's file finder, which is registered before any
		// measurement.
		SRSTransformation.registerFileFinderIfNeeded(RuntimeEnvironment.getApplication());
		if (AppProperties.getInstance() == null) {
			// The properties instance is created only if none exists. Its values are then reloaded
			// for every test.
			AppProperties.initInstance(RuntimeEnvironment.getApplication());
		}
		AppProperties.getInstance().initProperties(RuntimeEnvironment.getApplication());
	}

	@Test
	public void squareLengthAndAreaInTheUnitChosenInTheSettings() {
		// the settings dialog: "Area unit" -> hectares, then close
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new MeasurementToolSettingsDialog(activity).showDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog unitsDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the units list is the one stored as "ha", as the assertion below shows.
		shadowOf(unitsDialog).clickOnItem(1);
		unitsDialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		String unit = AppProperties.getInstance().getMeasurementAreaUnit();
		assertEquals("ha", unit);

		// the perimeter and area on the ellipsoid differ from the plane of EPSG:2180 by its scale
		double length = MeasureHelper.measureLineLength(SQUARE, 2180);
		// The perimeter is 4 × 100 m, allowed 0.5 m of scale difference.
		assertEquals(400.0, length, 0.5);
		assertEquals("400 m", MeasureHelper.getLengthWithUnit(length));

		// The ring is passed open, with four vertices. measurePolygonArea closes it in place,
		// which is why its size is 5 afterwards.
		List<Coordinate> ring = new ArrayList<Coordinate>(Arrays.asList(SQUARE).subList(0, 4));
		double area = MeasureHelper.measurePolygonArea(ring, 2180);
		// The area is 100 × 100 m, with 20 m² of tolerance for the projection's scale.
		assertEquals(10000.0, area, 20.0);
		assertEquals(5, ring.size());
		assertEquals("1.00 ha", MeasureHelper.getAreaWithUnit(area, AreaUnits.findAreaUnitByPropertiesStrign(unit)));
		// 250 m² is 2.5 ares, so with hectares chosen a small area is shown in ares rather than as
		// 0.03 ha.
		assertEquals("2.50 a", MeasureHelper.getAreaWithUnit(250.0, AreaUnits.HA));
		// a meridian arc of 0.01 degree in WGS84: the projected length matches the ellipsoidal one
		Coordinate north = new Coordinate(21.0, 52.0);
		Coordinate south = new Coordinate(21.0, 52.01);
		// The 0.01° step in latitude is about 1.11 km. The formatter gives kilometres here, where
		// the 400 m perimeter was given in metres.
		double arc = MeasureHelper.measureLineLength(Arrays.asList(north, south), 4326);
		assertEquals(MeasureHelper.calcDistance(north, south), arc, 1.0);
		assertEquals("1.11 km", MeasureHelper.getLengthWithUnit(arc));
	}
}
