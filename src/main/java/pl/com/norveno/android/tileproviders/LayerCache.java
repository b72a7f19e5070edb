package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.LruCache;

import com.jni.bitmap_operations.JniBitmapHolder;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * The memory cache of one provider's layer: the tiles it made, by tile address, up to a size in
 * bytes. A tile with nothing to draw is kept as an empty entry.
 */
public class LayerCache {
	/** Marks an empty tile; counted as one byte. */
	private static final Bitmap EMPTY_TILE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	private final LruCache<Long, Bitmap> cache;
	private final int tileSize;

	public LayerCache(int cacheSizeInBytes, int tileSize) {
		this.tileSize = tileSize;
		this.cache = new LruCache<Long, Bitmap>(Math.max(1, cacheSizeInBytes)) {
			@Override
			protected int sizeOf(Long key, Bitmap value) {
				return value == EMPTY_TILE ? 1 : value.getByteCount();
			}
		};
	}

	public void clear() {
		cache.evictAll();
	}

	/** The size taken, in megabytes. */
	public double getSize() {
		return cache.size() / (1024.0 * 1024.0);
	}

	/**
	 * Draws the cached tile into the target (cleared first).
	 * @return the target, or null when the tile is not cached or is empty
	 */
	public Bitmap getToTarget(TileUrl tileUrl, Bitmap target) {
		Bitmap bmp = cache.get(tileUrl.getTileId());
		if (bmp == null || bmp == EMPTY_TILE) {
			return null;
		}
		target.eraseColor(Color.TRANSPARENT);
		new Canvas(target).drawBitmap(bmp, 0, 0, null);
		return target;
	}

	public boolean isTileEmpty(TileUrl tileUrl) {
		return cache.get(tileUrl.getTileId()) == EMPTY_TILE;
	}

	public boolean isTileInCache(TileUrl tileUrl) {
		return cache.get(tileUrl.getTileId()) != null;
	}

	/**
	 * False only for a tile known to be empty: one not made yet still has to be drawn, so the
	 * composed tile stays incomplete until it comes.
	 */
	public boolean isTileToDraw(TileUrl tileUrl) {
		return cache.get(tileUrl.getTileId()) != EMPTY_TILE;
	}

	/** Keeps a copy of the bitmap, which the caller may reuse. */
	public void putBitmap(TileUrl tileUrl, Bitmap bmp) {
		Bitmap copy = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		new Canvas(copy).drawBitmap(bmp, 0, 0, null);
		cache.put(tileUrl.getTileId(), copy);
	}

	public void putEmptyBitmap(TileUrl tileUrl) {
		cache.put(tileUrl.getTileId(), EMPTY_TILE);
	}

	public void putHolder(TileUrl tileUrl, JniBitmapHolder holder) {
		cache.put(tileUrl.getTileId(), holder.getBitmapAndFree());
	}
}
