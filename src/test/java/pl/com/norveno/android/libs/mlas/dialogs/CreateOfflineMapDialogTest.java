/*
 * Robolectric test of offline map creation against a local tile server, started before each test
 * on the port named by the map.server.url system property. The map is centred and set two levels
 * above the deepest scale, and the toolbar item opens the dialog, which shows an estimated
 * download size. Its create button starts OfflineMapCreatorService, which the test runs
 * synchronously by handling the started intent by hand. The test then checks that every tile of
 * the visible extent at the deeper real levels is in the TMS cache database, and that a second run
 * sends no request to the server.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mapserver.LocalMapServer;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.CreateOfflineMapToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * An offline map made on the main screen from the toolbar's map section: the dialog estimates it,
 * the service caches the tiles of every deeper level of the extent shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateOfflineMapDialogTest {

    private LocalMapServer server;
    private ActivityController<MLasMiniMainActivity> controller;

    @Before
    public void startMainScreen() throws Exception {
        // Only the port is taken from the URL; the server is started on it before the main screen
        // loads.
        server = LocalMapServer.start(URI.create(System.getProperty("map.server.url")).getPort());
        controller = MainScreen.start();
    }

    @After
    public void stopMainScreen() {
        MainScreen.stop(controller);
        server.stop();
        // The cache singleton is closed before its file is deleted, so the next test opens a
        // fresh, empty cache rather than a handle to the removed one.
        TMSDatabaseCache.closeDbInstance();
        new File(AppProperties.getInstance().getCachePath() + "_tms.sqlite").delete();
    }

    @Test
    public void cachesTheTilesOfTheDeeperLevelsOfTheExtentShownSoTheServerIsNotAskedAgain() throws Exception {
        final MLasMiniMainActivity activity = controller.get();
        MapComponent map = MapComponent.getInstance();
        int maxScale = map.getMaxScaleIndex();
        map.centerMapTo(500000, 480000);
        // At scale maxScale - 2 the deeper levels are maxScale - 1 and maxScale, the two levels
        // that the loop below checks.
        map.setScaleIndex(maxScale - 2);
        MapViewSettings settings = map.getMapViewSettings();

        MainScreen.clickToolbarItem(activity, ToolbarViewSection.MAP_TOOLS, CreateOfflineMapToolbarItem.class);
        shadowOf(Looper.getMainLooper()).idle();
        CreateOfflineMapDialog dialog = (CreateOfflineMapDialog) activity.getFragmentManager()
                .findFragmentByTag(CreateOfflineMapDialog.class.getSimpleName());
        assertNotNull("the request shows the dialog", dialog);
        final View view = dialog.getView();
        MainScreen.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The size estimate is computed in the background, and its message becomes visible
                // only when it is ready.
                return view.findViewById(R.id.download_size_msg).getVisibility() == View.VISIBLE;
            }
        });
        String sizeMsg = ((TextView) view.findViewById(R.id.download_size_msg)).getText().toString();
        // Accepts messages such as "About 12KB ..." or "About 3MB ...": digits, an optional K or
        // M, then B and a space.
        assertTrue(sizeMsg, sizeMsg.matches("About \\d+[KM]?B .*"));

        view.findViewById(R.id.create_cache).performClick();
        // Robolectric records the started service instead of running it. The intent is taken from
        // the shadow, and its initScale must be the current scale.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(maxScale - 2, start.getIntExtra("initScale", -1));
        // handleIntent runs the service's work on the test thread, so the tiles are stored by the
        // time it returns.
        Robolectric.buildIntentService(OfflineMapCreatorService.class, start).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.create_offline_result_ok),
                ((TextView) view.findViewById(R.id.create_offline_result)).getText().toString());

        // The first visible map layer that is neither vector nor raster is the TMS base layer
        // whose tiles the service caches.
        List<MapLayer> layers = QueryHelper.getVisibleNonVectorNonRasterLayers(activity.getHelper());
        Layer base = layers.get(0).getLayer();
        assertEquals(Layer.LayerType.TMS.toString(), base.getType());
        QueryHelper.getLayerData(activity.getHelper(), base);
        LayerTms layerTms = (LayerTms) base.getData();
        int cached = 0;
        for (int scale = maxScale - 1; scale <= maxScale; scale++) {
            // Levels outside the layer's zoom range, and virtual levels, are skipped, since no
            // tiles of theirs are checked.
            if (layerTms.zoomLevelExeedsRange(scale) || layerTms.isVirtualLevel(scale)) {
                continue;
            }
            // Tile URLs for the same extent and scale are computed with the view settings, and
            // each must be in the cache under the base layer's id.
            for (TileUrl tileUrl : settings.calculateTileUrlsForExtentAndScale(settings.getMapExtent(), scale)) {
                assertTrue(tileUrl + " cached", TMSDatabaseCache.getInstance().isTileInDB(tileUrl, base.getId()));
                cached++;
            }
        }
        // A count above zero guards against passing when every level was skipped.
        assertTrue(cached > 0);

        int requests = server.getRequestCount();
        Robolectric.buildIntentService(OfflineMapCreatorService.class, start).handleIntent();
        // The server's request count must not grow on the second run, since every tile already
        // comes from the cache. The service must also report that it has stopped.
        assertEquals("all from the cache", requests, server.getRequestCount());
        assertFalse(OfflineMapCreatorService.isCurrentlyRunning());
    }
}
