/*
 * Unit tests for MapExtent's static helpers, its validity check and its text round trip, plus
 * ImmutableMapExtent's refusal to grow.
 */
package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapExtentTest {

	@Test
	public void incrementOrReturnCopiesTheFirstAndGrowsTheNext() {
		MapExtent first = new MapExtent(0, 0, 10, 10);
		// Given null, the helper returns a copy of the extent. So changing the result leaves first
		// at maxX 10.
		MapExtent layer = MapExtent.incrementOrReturn(null, first);
		layer.setMaxX(5);
		assertEquals(10, first.getMaxX(), 0);

		// Given an extent, the helper grows it in place and returns that same object. The union of
		// (0,0,5,10) and (-5,2,3,20) is (-5,0,5,20); maxX stays 5 because 3 is smaller.
		assertSame(layer, MapExtent.incrementOrReturn(layer, new MapExtent(-5, 2, 3, 20)));
		assertEquals(-5, layer.getMinX(), 0);
		assertEquals(0, layer.getMinY(), 0);
		assertEquals(5, layer.getMaxX(), 0);
		assertEquals(20, layer.getMaxY(), 0);
	}

	@Test
	public void intersectsContainsAndTouchesIncludeEdges() {
		MapExtent full = new MapExtent(0, 0, 100, 100);
		// Sharing only the corner 100,100 counts as intersecting, while a 0.1 gap does not; a null
		// extent never intersects.
		assertTrue(MapExtent.intersects(full, new MapExtent(100, 100, 200, 200)));
		assertFalse(MapExtent.intersects(full, new MapExtent(100.1, 0, 200, 100)));
		assertFalse(MapExtent.intersects(full, null));

		assertTrue(MapExtent.contains(full, new MapExtent(0, 0, 100, 100)));
		assertFalse(MapExtent.contains(full, new MapExtent(-1, 0, 50, 50)));

		// Touching means sharing a boundary: this extent reaches maxX 100, while one strictly
		// inside does not touch.
		assertTrue(MapExtent.touches(full, new MapExtent(10, 10, 100, 50)));
		assertFalse(MapExtent.touches(full, new MapExtent(10, 10, 90, 90)));
	}

	@Test
	public void invalidExtentsAndTextForm() {
		// A zero-size extent is valid; min greater than max, or a NaN, makes an extent invalid.
		assertFalse(new MapExtent(0, 0, 0, 0).isInvalid());
		assertTrue(new MapExtent(10, 0, 0, 10).isInvalid());
		assertTrue(new MapExtent(0, 0, Double.NaN, 10).isInvalid());

		// serialize followed by fromString gives back exact values, including fractions and 4e6.
		// Three fields or null yield null.
		MapExtent read = MapExtent.fromString(new MapExtent(-1.5, 2, 300000.25, 4e6).serialize());
		assertEquals(-1.5, read.getMinX(), 0);
		assertEquals(300000.25, read.getMaxX(), 0);
		assertEquals(4e6, read.getMaxY(), 0);
		assertNull(MapExtent.fromString("1,2,3"));
		assertNull(MapExtent.fromString(null));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void immutableExtentCannotGrow() {
		new ImmutableMapExtent(0, 0, 1, 1).incrementBy(new MapExtent(0, 0, 2, 2));
	}
}
