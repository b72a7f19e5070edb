/*
 * Adds a WMS layer end to end against the local map server: the address is typed, the capabilities
 * load, a layer is ticked, and the stored records are read back through the meta database helper.
 * After the editor is saved, one row of the main screen's bitmap is scanned for red grid lines. A
 * second layer editor then deletes the layer, and the test checks that its tile cache folder is
 * gone. The server and its URL are set before the test, and the server is stopped after it.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import mapserver.LocalMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * A WMS server typed into the screen, read from the local map server, and one of its layers added
 * through the layer editor to a new map (EPSG:2180) made from the main screen, drawn, then removed in
 * the layer editor with its tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class AddWMSActivityTest {

	/** 4 km of the map at scale index 7, where the served grid has a line each kilometre. */
	private static final MapExtent EXTENT = new MapExtent(548500, 348500, 552500, 352500);

	private LocalMapServer server;
	/**
	 * The map.server.url property as given, with its scheme; it is typed without the scheme and
	 * compared with the stored address.
	 */
	private String serverUrl;

	@Before
	public void startTheMapServer() throws Exception {
		serverUrl = System.getProperty("map.server.url");
		server = LocalMapServer.start(URI.create(serverUrl).getPort());
	}

	@After
	public void stopTheMapServer() {
		server.stop();
	}

	@Test
	public void aTickedLayerOfATypedServerIsAddedToTheMapDrawnAtOnceAndRemovedWithItsTiles() throws Exception {
		ActivityController<MLasMiniMainActivity> mainController = MainScreen.start();
		try {
			MLasMiniMainActivity main = mainController.get();
			MetaDatabaseHelper helper = main.getHelper();
			// The view is set to EXTENT before the new map is made, and the main screen later
			// shows the new map at this place.
			MapComponent.getInstance().setMapExtent(EXTENT, -1);
			ActivityController<MapLayerConfigActivity> editor = MainScreen.openNewMapInLayerEditor(main, "Overlays");
			// Read right after the new map is opened, so this is the new map's id.
			int mapId = AppProperties.getInstance().getSelectedMapId();
			editor.get().findViewById(R.id.wmsAdd).performClick();
			ActivityController<AddWMSActivity> controller = MainScreen.startedForResult(editor.get(), AddWMSActivity.class);
			final AddWMSActivity activity = controller.get();
			// typed without its scheme
			((EditText) activity.findViewById(R.id.wms_url)).setText(serverUrl.substring("http://".length()) + "/wms");
			// The OK frame becomes visible only once the server's capabilities are read, so the
			// test idles until then.
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.findViewById(R.id.wms_ok_frame).getVisibility() == View.VISIBLE;
				}
			});

			// The server's layers and title are offered; the server is stored with its EPSG codes.
			ListView layers = (ListView) activity.findViewById(android.R.id.list);
			// Two layers are listed for the server.
			assertEquals(2, layers.getAdapter().getCount());
			assertEquals("Local grid", ((EditText) activity.findViewById(R.id.wms_title)).getText().toString());
			List<Integer> codes = new ArrayList<Integer>();
			for (WmsServerCrs crs : helper.getDaoFor(WmsServerCrs.class).queryForAll()) {
				codes.add(crs.getCrs());
			}
			// Sorted so the check does not depend on the order in which the DAO returns the codes.
			Collections.sort(codes);
			assertEquals("[2180, 3857, 4326]", codes.toString());

			// Ticks the first listed layer, the one later stored as grid.
			layers.performItemClick(layers.getAdapter().getView(0, null, layers), 0, 0);
			activity.findViewById(R.id.ok).performClick();
			// The screen finishes some time after OK, so the test idles until it does.
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.isFinishing();
				}
			});
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

			// Only the visible WMS layers of the new map count; exactly one must be there, named
			// after the server's title.
			List<MapLayer> wmsLayers = QueryHelper.getVisibleMapLayersByType(helper, mapId, Layer.LayerType.WMS);
			assertEquals(1, wmsLayers.size());
			assertEquals("Local grid", wmsLayers.get(0).getName());
			// The layer's data is read through QueryHelper before getData is cast to LayerWms.
			QueryHelper.getLayerData(helper, wmsLayers.get(0).getLayer());
			LayerWms layerWms = (LayerWms) wmsLayers.get(0).getLayer().getData();
			assertEquals("grid", layerWms.getLayerList());
			// Stored in EPSG 2180, the system of the new map.
			assertEquals(2180, layerWms.getCrs());
			// the server's address as its capabilities give it
			assertEquals(serverUrl + "/wms", layerWms.getWmsServer().getUrl());

			MainScreen.returnResult(editor, controller);
			editor.get().findViewById(R.id.save).performClick();
			MainScreen.returnResult(mainController, editor);
			MainScreen.waitForMapLoader();

			// The main screen draws the served grid where it was left: red lines at each full kilometre.
			MapComponent mapComponent = MapComponent.getInstance();
			Bitmap screen = MainScreen.drawMap((MapView) main.findViewById(R.id.map_view), mapComponent.getMainTileProvider());
			// Map units per screen pixel at the current scale index; a line pixel may lie up to
			// two of these from its kilometre.
			double resolution = mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex());
			// Only y is used: the row through northing 350500, inside EXTENT, is scanned across
			// its whole width.
			PointF middle = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(550000, 350500);
			List<Long> lines = new ArrayList<Long>();
			for (int x = 0; x < screen.getWidth(); x++) {
				int c = screen.getPixel(x, Math.round(middle.y));
				// Strong red with little green counts as a grid line pixel.
				if (Color.red(c) > 150 && Color.green(c) < 80) {
					MapPoint p = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, middle.y);
					// Each red pixel must map back to within 2 * resolution of a full kilometre;
					// for example, 549998.7 rounds to 550000 and is off by 1.3.
					assertEquals(Math.round(p.x / 1000) * 1000, p.x, 2 * resolution);
					// Math.round on a double gives a long, so the kilometre number (550 for x
					// 550000) is stored as a Long, and a line several pixels wide is counted once.
					if (!lines.contains(Math.round(p.x / 1000))) {
						lines.add(Math.round(p.x / 1000));
					}
				}
			}
			// 550000 is the middle of EXTENT's 548500 to 552500; at least three distinct
			// kilometres from 549 to 552 must show.
			assertTrue(lines.toString(), lines.contains(550L) && lines.size() >= 3);

			// Removed from all maps and data in the layer editor, the layer takes its cached tiles along.
			File tiles = new File(WMTSDatabaseCache.getCacheDir(), wmsLayers.get(0).getLayer().getId() + File.separator + "2180");
			assertTrue(tiles.list().length > 0);
			// A new editor is built directly, and its list fills asynchronously, so the test waits
			// for the one WMS row.
			ActivityController<MapLayerConfigActivity> layersEditor = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
			final ListView wmsList = (ListView) layersEditor.get().findViewById(R.id.wmsList);
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return wmsList.getAdapter().getCount() == 1;
				}
			});
			wmsList.getAdapter().getView(0, null, wmsList).findViewById(R.id.layers_row_options_button).performClick();
			// Runs the click's posted work so that the options dialog exists.
			ShadowLooper.idleMainLooper();
			Dialog options = ShadowDialog.getLatestDialog();
			// Two clicks in the same dialog: the delete button, then the total one.
			options.findViewById(R.id.delete_layer_btn).performClick();
			options.findViewById(R.id.delete_total_btn).performClick();
			MainScreen.idleUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return wmsList.getAdapter().getCount() == 0;
				}
			});
			// The whole folder named by the layer id is gone, not only its 2180 folder.
			assertFalse(tiles.getParentFile().exists());
			layersEditor.destroy();
		} finally {
			// Stopped in finally, so a failed assertion still closes the main screen.
			MainScreen.stop(mainController);
		}
	}
}
