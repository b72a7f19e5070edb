/*
 * Launches the app as the system launcher does, from the package manager's launch intent, with a
 * LocalMapServer on the port of the map.server.url system property. The screen is redrawn into a
 * bitmap until the tile requests settle, then saved as a PNG and described on standard output. The
 * asserts require map "main" in EPSG:2180, the local server's attribution, a map extent and at
 * least one tile request.
 */
package pl.com.norveno.android.apps.mlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import mapserver.LocalMapServer;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The start: the manifest's launcher activity under the manifest's application, with the local map
 * server answering the base layer. Writes target/start-screen.png and prints what the screen holds.
 * Run alone: mvn -B verify -Dtest=MLasMiniStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class MLasMiniStartTest {

	/**
	 * Upper bound on the drawing loop; when it passes the loop ends without failing and the
	 * asserts below decide.
	 */
	private static final long LOAD_TIMEOUT_MS = 60000;

	@Test
	public void launcherShowsMapMainWithItsBaseLayer() throws Exception {
		// Only the URL's port is used; the server is started on it.
		LocalMapServer server = LocalMapServer.start(new URL(System.getProperty("map.server.url")).getPort());
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launch component's class is loaded by name; asSubclass throws ClassCastException
			// unless it is an Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// visible() attaches the window so the decor view has a size for the bitmap; the cast
			// requires the launcher to be an MLasMainActivity.
			MLasMainActivity activity = (MLasMainActivity) Robolectric.buildActivity(launcher, launch)
					.setup().visible().get();
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);

			// the map loader runs on its own thread; the tiles come from the server on others: draw
			// until the server has been asked and the requests stop
			MapComponent map = MapComponent.getInstance();
			long deadline = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
			// Starts at -1 so the first round can never count as quiet.
			int lastCount = -1;
			int quietRounds = 0;
			while (quietRounds < 8 && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				screen.draw(new Canvas(bitmap));
				int count = server.getRequestCount();
				// A round is quiet only when some tile has been requested, the count is unchanged
				// and the tile provider is ready; any change resets it to 0, so 8 rounds of 250 ms
				// need about 2 s without new requests.
				quietRounds = count > 0 && count == lastCount && map.isMainTileProviderInitialized() ? quietRounds + 1 : 0;
				lastCount = count;
				Thread.sleep(250);
			}
			File png = new File("target/start-screen.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			MetaDatabaseHelper helper = activity.getHelper();
			Map current = QueryHelper.getCurrentMap(helper);
			System.out.println("Screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
			System.out.println("Map: " + current.getName() + ", EPSG:" + current.getCrs());
			// The layers of the current map, each with its type, and "hidden" appended for
			// invisible ones.
			for (MapLayer layer : QueryHelper.getAllMapLayersWithLayers(helper, current.getId())) {
				System.out.println("Layer: " + layer.getName() + " (" + layer.getLayer().getType() + ")"
						+ (layer.isVisible() ? "" : " hidden"));
			}
			String attribution = ((TextView) activity.findViewById(R.id.map_attribution)).getText().toString();
			System.out.println("Attribution: " + attribution);
			System.out.println("Extent: " + map.getMapViewSettings().getMapExtent());
			System.out.println("Tile requests answered by the map server: " + server.getRequestCount());

			assertEquals("main", current.getName());
			assertEquals(2180, current.getCrs());
			assertEquals("Local map server", attribution);
			assertNotNull(map.getMapViewSettings().getMapExtent());
			assertTrue("the base layer's tiles were fetched", server.getRequestCount() > 0);
		} finally {
			// Stopped in finally so a failing assert does not leave the server running.
			server.stop();
		}
	}
}
