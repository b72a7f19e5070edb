/*
 * Writes small image files into the external storage folder and drives the raster import screen
 * with them, once along the full path from the main screen through the layer editor and once on
 * its own. The first test turns map coordinates into screen pixels of the drawn map and checks
 * their colours. The second test checks the error toast, and checks that an import started before
 * the screen is recreated still reaches the new screen. Each test gets a fresh local map server,
 * started before it and stopped after it.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mlas.LayersTestData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.services.ImporterService;

/**
 * A GeoTIFF written by javax.imageio with its ModelPixelScale and ModelTiepoint, in the folder that
 * the file picker opens, imported through the layer editor of a new map.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRasterActivityTest {

	/**
	 * External storage root, the folder the import screens' file picker starts in; both tests
	 * write their files here.
	 */
	private File folder;
	private LocalMapServer server;

	@Before
	public void startTheMapServer() throws Exception {
		folder = Environment.getExternalStorageDirectory();
		// Only the port of the map.server.url system property is used to start the server.
		server = LocalMapServer.start(URI.create(System.getProperty("map.server.url")).getPort());
	}

	@After
	public void stopTheMapServer() {
		// Stopped after each test, so the next test's start can use the same port again.
		server.stop();
	}

	/**
	 * A raster of 200 x 100 pixels of 10 m from (499000, 481000) in EPSG:2180, green above and
	 * magenta below, is drawn at its place on the main screen as soon as the editor closes.
	 */
	@Test
	public void anImportedGeoTiffIsDrawnAtItsPlace() throws Exception {
		// 200 x 100 pixels at 10 m each cover x 499000 to 501000 and y 481000 down to 480000. Rows
		// 0 to 49 (green) span y 481000 to 480500; rows 50 to 99 (magenta) span 480500 to 480000.
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(0, 160, 0));
		g.fillRect(0, 0, 200, 50);
		g.setColor(new java.awt.Color(160, 0, 160));
		g.fillRect(0, 50, 200, 50);
		g.dispose();
		File tiff = new File(folder, "ortho.tif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		// The writer's default metadata for this image type becomes a TIFF directory, so the two
		// GeoTIFF tags can be added and written back through getAsMetadata.
		TIFFDirectory directory = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
		// Pixel size of 10 map units in x and y and 0 in z; the 3 is the count of doubles.
		directory.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 3, new double[] {10, 10, 0}));
		// Raster point (0, 0, 0), the top-left corner, is tied to the model point (499000, 481000,
		// 0).
		directory.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 6, new double[] {0, 0, 0, 499000, 481000, 0}));
		ImageOutputStream out = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(out);
		writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), writer.getDefaultWriteParam());
		// Closing the stream finishes the file before the picker reads it.
		out.close();

		ActivityController<MLasMiniMainActivity> mainController = MainScreen.start();
		try {
			MLasMiniMainActivity main = mainController.get();
			ActivityController<MapLayerConfigActivity> editor = MainScreen.openNewMapInLayerEditor(main, "Ortho");
			editor.get().findViewById(R.id.rastersAdd).performClick();
			ActivityController<AddRasterActivity> screen = MainScreen.startedForResult(editor.get(), AddRasterActivity.class);
			MainScreen.importFile(screen.get(), tiff);
			// Each result is handed back by hand to the screen that started it: the raster
			// screen's result to the editor, then, after save, the editor's to the main screen.
			MainScreen.returnResult(editor, screen);
			editor.get().findViewById(R.id.save).performClick();
			MainScreen.returnResult(mainController, editor);
			MainScreen.waitForMapLoader();

			Bitmap map = MainScreen.drawMap((MapView) main.findViewById(R.id.map_view),
					MapComponent.getInstance().getMainTileProvider());
			// Points 50 m inside the corners: (499050, 480950) is 5 pixels in from the top-left
			// and lies in the green half, and (499050, 480450) lies just below the 480500 split,
			// in the magenta half.
			assertTrue(isGreen(pixelAt(map, 499050, 480950)));
			assertTrue(isGreen(pixelAt(map, 500950, 480550)));
			assertTrue(isMagenta(pixelAt(map, 499050, 480450)));
			assertTrue(isMagenta(pixelAt(map, 500950, 480050)));
			// Points 50 m past each of the four edges must show neither colour.
			for (int outside : new int[] {pixelAt(map, 498950, 480500), pixelAt(map, 501050, 480500),
					pixelAt(map, 500000, 481050), pixelAt(map, 500000, 479950)}) {
				// The pixel's hex value is the failure message.
				assertTrue(Integer.toHexString(outside), !isGreen(outside) && !isMagenta(outside));
			}
		} finally {
			// Stopped in finally, so a failed assertion still closes the main screen.
			MainScreen.stop(mainController);
		}
	}

	/** A file that is no GeoTIFF ends in its own message, and the screen stays open. */
	@Test
	public void aBrokenFileGivesItsMessage() throws Exception {
		// The screen is built here without the main screen, so the layer test data is opened first
		// and deleted in finally.
		LayersTestData.open(RuntimeEnvironment.getApplication());
		try {
			File broken = new File(folder, "broken.tif");
			FileOutputStream out = new FileOutputStream(broken);
			// A few ASCII bytes with no TIFF header.
			out.write("no image".getBytes("UTF-8"));
			out.close();
			ActivityController<AddRasterActivity> controller = Robolectric.buildActivity(AddRasterActivity.class).setup().visible();
			MainScreen.importFile(controller.get(), broken);
			assertEquals(controller.get().getString(R.string.add_raster_invalid_format), ShadowToast.getTextOfLatestToast());
			assertFalse(controller.get().isFinishing());
			// again, with the screen turned while the import runs: the new screen gets the result
			controller.get().findViewById(R.id.ok).performClick();
			// The import service's intent is taken from the old screen before it is recreated.
			Intent service = shadowOf(controller.get()).getNextStartedService();
			controller.recreate();
			// The service handles the intent synchronously here, so the import ends while the
			// recreated screen is in place.
			Robolectric.buildIntentService(ImporterService.class, service).create().handleIntent().destroy();
			// Runs what was posted to the main looper, delivering the service's result.
			shadowOf(Looper.getMainLooper()).idle();
			// OK enabled again on the new screen shows that it received the ended import.
			assertTrue(controller.get().findViewById(R.id.ok).isEnabled());
			controller.destroy();
		} finally {
			LayersTestData.delete();
		}
	}

	/**
	 * Map coordinates become a bitmap pixel through the map view settings, rounded to the nearest
	 * pixel; a point off the bitmap makes getPixel throw.
	 */
	private static int pixelAt(Bitmap map, double x, double y) {
		PointF p = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(x, y);
		return map.getPixel(Math.round(p.x), Math.round(p.y));
	}

	/**
	 * Green must exceed both red and blue by more than 80; the drawn (0, 160, 0) passes with 160
	 * to spare, while grey or white fails.
	 */
	private static boolean isGreen(int c) {
		return Color.green(c) > Color.red(c) + 80 && Color.green(c) > Color.blue(c) + 80;
	}

	/**
	 * Red and blue must each exceed green by more than 80; the drawn (160, 0, 160) passes.
	 */
	private static boolean isMagenta(int c) {
		return Color.red(c) > Color.green(c) + 80 && Color.blue(c) > Color.green(c) + 80;
	}
}
