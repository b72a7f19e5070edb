/*
 * Robolectric round trip through the two tile caches. The TMS cache keeps PNG bytes per tile and
 * id, and returns them as a bitmap equal to the original. The vector cache keeps a bitmap or an
 * empty marker per tile and map id. In a batch lookup, an empty tile maps to null while a tile
 * never stored is left out. Clearing map 3 removes its tiles, and the vector database file is
 * deleted at the end.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

import com.jni.bitmap_operations.JniBitmapHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

@RunWith(RobolectricTestRunner.class)
public class TileDatabaseCacheTest {

    @Test
    public void storedTilesComeBackEqualAndEmptyTilesAsNull() throws Exception {
        MapProjectManager.openProject("main", 2180, RuntimeEnvironment.getApplication(),
                MapProjectManager.NO_LISTENER);
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        // One red pixel on a green tile makes the sameAs checks sensitive to wrong or moved
        // pixels. PNG is lossless, so the bytes decode to an equal bitmap.
        tile.setPixel(10, 20, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);

        TileUrl stored = new TileUrl(5, 17, 9);
        // The same numbers as the stored tile, with the last two swapped, so the lookup must tell
        // coordinate positions apart.
        TileUrl other = new TileUrl(5, 9, 17);
        TMSDatabaseCache tms = TMSDatabaseCache.getInstance();
        tms.addTileDataToDB(stored, 1, png.toByteArray());
        assertTrue(tms.isTileInDB(stored, 1));
        assertFalse(tms.isTileInDB(other, 1));
        // The same tile under id 2 is not found: the id is part of the lookup.
        assertFalse(tms.isTileInDB(stored, 2));
        Bitmap back = tms.getHolderFromDB(stored, 1).getBitmapAndFree();
        assertTrue(tile.sameAs(back));

        VectorDatabaseCache vector = VectorDatabaseCache.getInstance();
        vector.addTileToDB(stored, 3, tile);
        vector.addEmptyTileToDB(other, 3);
        TreeMap<TileUrl, JniBitmapHolder> tiles = vector.getTilesArray(
                Arrays.asList(stored, other, new TileUrl(6, 0, 0)), 3);
        // Of the three tiles asked for, the stored one and the empty one come back. TileUrl(6, 0,
        // 0) was never stored and is left out.
        assertEquals(2, tiles.size());
        assertTrue(tile.sameAs(tiles.get(stored).getBitmapAndFree()));
        assertTrue(tiles.containsKey(other));
        // containsKey plus a null value is how an empty tile differs from one that is not cached.
        assertNull(tiles.get(other));

        // Clearing map 3 removes the stored tile, as the next line checks.
        CacheManager.clearVectorCacheForMap(3);
        assertFalse(vector.isTileInDB(stored, 3));
        assertTrue(VectorDatabaseCache.deleteDbFile());
    }
}
