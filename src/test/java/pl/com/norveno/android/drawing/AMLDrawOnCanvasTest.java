/*
 * Draws a red-filled square from a MemoryMapLayer onto a 100 by 100 bitmap through AMLDrawOnCanvas
 * and samples pixels inside and outside it. The extent of 1000..2000 over 100 pixels gives 10 map
 * units per pixel, so the square's 1250..1750 maps to pixels 25..75 on both axes.
 */
package pl.com.norveno.android.drawing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;

@RunWith(RobolectricTestRunner.class)
public class AMLDrawOnCanvasTest {

	@Test
	public void filledPolygonOfAMemoryLayerHasItsFillInsideOnly() {
		PolygonSymbolizer style = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(Color.RED);
		style.setFill(fill);

		MemoryMapLayer<Polygon, Object> layer = new MemoryMapLayer<Polygon, Object>(GeometryType.POLYGON, style);
		// Map units 1000..2000 both ways; the square covers the middle 1250..1750.
		layer.addGeometry(new GeometryFactory().createPolygon(new Coordinate[] {
				new Coordinate(1250, 1250), new Coordinate(1750, 1250), new Coordinate(1750, 1750),
				new Coordinate(1250, 1750), new Coordinate(1250, 1250) }));

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The drawing context ties the canvas size to the map extent that is drawn; this is the
		// mapping described above.
		AMLDrawContext drawContext = new AMLDrawContext(new Canvas(bitmap), 100, 100,
				new MapExtent(1000, 1000, 2000, 2000));
		layer.draw(new AMLDrawOnCanvas(drawContext));

		// Pixels (50,50) and (30,70) both fall within 25..75, so they are filled. The square is
		// symmetric, so a flipped y axis would give the same result.
		assertEquals(Color.RED, bitmap.getPixel(50, 50));
		assertEquals(Color.RED, bitmap.getPixel(30, 70));
		// Pixels (10,10) and (90,50) lie outside 25..75 on at least one axis and keep the bitmap's
		// transparent start.
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 10));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(90, 50));
	}
}
