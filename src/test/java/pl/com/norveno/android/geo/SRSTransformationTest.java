/*
 * Checks SRSTransformation between PL-1992 (EPSG:2180), WGS84 and 900913. It also checks how
 * ReferenceSystemCompatibility accepts or refuses points and multi-geometries by whether they lie
 * within the target system.
 */
package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

@RunWith(RobolectricTestRunner.class)
public class SRSTransformationTest {

	@Before
	public void registerEpsgFile() {
		// The EPSG definitions are found through the application, so each test registers the
		// finder first.
		SRSTransformation.registerFileFinderIfNeeded(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pointFrom2180To4326AndBackLandsWithinACentimetre() {
		MapPoint warsaw = new MapPoint(637000.0, 486000.0);

		MapPoint wgs = new SRSTransformation(2180, 4326).transform(warsaw);
		// Warsaw: about 21.0 E, 52.2 N
		assertEquals(21.0, wgs.x, 0.1);
		assertEquals(52.2, wgs.y, 0.1);

		MapPoint back = new SRSTransformation(4326, 2180).transform(wgs);
		// A tolerance of 0.01 projected metres is one centimetre after the round trip.
		assertEquals(warsaw.x, back.x, 0.01);
		assertEquals(warsaw.y, back.y, 0.01);
	}

	@Test
	public void centralMeridianOf2180MapsToFalseEastingAnd900913IsMercator() {
		MapPoint onMeridian = new SRSTransformation(4326, 2180).transform(new MapPoint(19.0, 52.0));
		// In PL-1992, 19°E is the central meridian and carries the false easting of 500000 m.
		assertEquals(500000.0, onMeridian.x, 0.001);

		SRSTransformation toGoogle = new SRSTransformation(4326, 900913);
		// The 900913 code is mapped to 3857.
		assertEquals(3857, toGoogle.getDstSRID());
		MapPoint mercator = toGoogle.transform(new MapPoint(19.0, 52.0));
		// Spherical Mercator x is 6378137 × 19° in radians = 6378137 × 0.3316126 ≈ 2115070.33.
		assertEquals(2115070.33, mercator.x, 0.01);
		assertEquals(6800125.45, mercator.y, 0.01);
	}

	@Test
	public void centerTransferIsRefusedOutsideTheTargetSystem() {
		assertTrue(ReferenceSystemCompatibility.isCenterTransfer(new Coordinate(19.0, 52.0), 4326, 2180));
		// 60 W lies far outside the PL-1992 extent.
		assertFalse(ReferenceSystemCompatibility.isCenterTransfer(new Coordinate(-60.0, 52.0), 4326, 2180));
	}

	@Test
	public void multiGeometriesAreCheckedAgainstTheTargetSystem() throws Exception {
		WKTReader reader = new WKTReader(new GeometryFactory(new PrecisionModel(), 4326));
		Geometry inPoland = reader.read("MULTIPOLYGON (((19 52, 19.1 52, 19.1 52.1, 19 52)), ((20 52, 20.1 52, 20 52.1, 20 52)))");
		// Every part of this multipolygon lies in Poland, so the geometry fits.
		assertTrue(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(inPoland, 2180));
		Geometry overTheOcean = reader.read("MULTILINESTRING ((-60 52, -59 52), (19 52, 20 52))");
		// One part at 60°W is enough to refuse the whole geometry, even though the other part lies
		// in Poland.
		assertFalse(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(overTheOcean, 2180));
	}
}
