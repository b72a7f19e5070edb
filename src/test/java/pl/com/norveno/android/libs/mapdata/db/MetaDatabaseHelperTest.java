/*
 * Robolectric test of the meta database copied from the assets. After project main (CRS 2180) is
 * opened and the database created, a MetaDatabaseHelper is expected to find exactly one map, main
 * in CRS 2180. The map must have one visible TMS layer whose URL points at the local loopback
 * address, and no visible WMS layers. The helper is closed in a finally block, even when an
 * assertion fails.
 */
package pl.com.norveno.android.libs.mapdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

@RunWith(RobolectricTestRunner.class)
public class MetaDatabaseHelperTest {

	@Test
	public void metaDatabaseFromAssetsHoldsMainMapWithItsBaseLayer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		// The database file is created from the assets before the helper that opens it is
		// constructed.
		MetaDatabaseHelper.createFromAssets(context);
		MetaDatabaseHelper helper = new MetaDatabaseHelper(context);
		try {
			List<Map> maps = helper.getDaoFor(Map.class).queryForAll();
			assertEquals(1, maps.size());
			assertEquals("main", maps.get(0).getName());
			assertEquals(2180, maps.get(0).getCrs());

			List<MapLayer> layers = QueryHelper.getVisibleMapLayersByType(helper, maps.get(0).getId(), Layer.LayerType.TMS);
			assertEquals(1, layers.size());
			// The layer's data is loaded here; the cast on the next line reads that loaded data.
			QueryHelper.getLayerData(helper, layers.get(0).getLayer());
			LayerTms tms = (LayerTms) layers.get(0).getLayer().getData();
			assertTrue(tms.getUrl(), tms.getUrl().startsWith("http://127.0.0.1:"));
			// With the single TMS layer in place, the next order key for TMS on this map is
			// expected to be 2.
			assertEquals(2, QueryHelper.getNextOrderKey(helper, maps.get(0).getId(), Layer.LayerType.TMS.toString()));
			assertTrue(QueryHelper.getVisibleMapLayersByType(helper, maps.get(0).getId(), Layer.LayerType.WMS).isEmpty());
		} finally {
			helper.close();
		}
	}
}
