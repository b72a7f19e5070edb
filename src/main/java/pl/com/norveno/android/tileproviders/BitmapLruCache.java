package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

public final class BitmapLruCache {

	private static final String TAG = BitmapLruCache.class.getSimpleName();
	
	/** Size-limited LRU cache of bitmaps */
	private LruCache<Long, CachedBitmap> bitmapCache;

	/** Tile whose bitmap is being removed and kept by the caller, so it must not go to the pool */
	private Long retainedTileId;

	private static BitmapLruCache instance = null;

	/**
	 * Static info class keeping tile bitmap and external code's info on bitmap status (whether it is 
	 * complete bitmap or is just a replacement for an absent one).
	 */
	public static class CachedBitmap {

		/**
		 * Bitmap that is not to be drawn.
		 */
		public static final int DO_NOT_UPDATE = 0;

		/**
		 * Incomplete bitmap.
		 */
		public static final int INCOMPLETE = 1;

		/**
		 * Complete bitmap.
		 */
		public static final int COMPLETE = 2;

		/** Cached bitmap */
		private Bitmap bitmap;

		/** Status, including COMPLETE or INCOMPLETE. Describes to external code whether this
	  	 * bitmap should be used in caller's evaluations. */
		private int status;

		public CachedBitmap(Bitmap bmp, int status) {
			this.bitmap = bmp;
			this.status = status;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}

		public boolean isComplete() {
			return status == COMPLETE;
		}

		public boolean isToDraw() {
			return status != DO_NOT_UPDATE;
		}

		public boolean isRecycled() {
			// A missing bitmap counts as recycled, so callers treat it as unusable.
			return bitmap == null || bitmap.isRecycled();
		}
		public void setStatus(int status) {
			this.status = status;
		}

		public void setBitmap(Bitmap replacement) {
			bitmap = replacement;
		}

		@Override
		public boolean equals(Object obj) {

			boolean result = true;

			if(obj != this) {
				final CachedBitmap other = (CachedBitmap)obj;

				// Equal when the statuses match and both bitmaps are null or equal.
				if(other.status != status || (bitmap != null &&
						other.bitmap == null) || (other.bitmap != null &&
						(bitmap == null || !bitmap.equals(other.bitmap)))) {
					result = false;
				}
			}
			return result;
		}
	}

	public BitmapLruCache(int cacheSize) {
		// The limit passed in is in bytes.
		bitmapCache = new LruCache<Long, CachedBitmap>(cacheSize) {
      
			@Override
			protected int sizeOf(Long key, CachedBitmap cachedBitmap) {
				// Capacity is counted in bitmap bytes, and an entry without a bitmap costs nothing
				// toward the limit.
				return cachedBitmap.bitmap == null ? 0 : cachedBitmap.bitmap.getByteCount();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, Long key, CachedBitmap oldValue, CachedBitmap newValue) {
				// A removal, whether eviction, replacement by put, remove or evictAll, hands the
				// old bitmap to the shared pool for reuse, unless the new entry still holds it or
				// the removing caller keeps it.
				if(!key.equals(retainedTileId) && (newValue == null || newValue.bitmap != oldValue.bitmap)) {
					TemporaryBitmapPool.getInstance().pushBitmap(oldValue.bitmap);
				}
				super.entryRemoved(evicted, key, oldValue, newValue);
			}		
		};
	}

	/**
	 * Removes all bitmaps from cache.
	 */
	public void clear() {
		synchronized (this) {
			bitmapCache.evictAll();
		}
	}

	/**
	 * Get cached bitmap by url.
	 *
	 * @param tileUrl url of tile
	 */
	public CachedBitmap get(TileUrl tileUrl) {
		synchronized (this) {
			// get counts toward the hit and miss statistics and marks a found entry most recently
			// used.
			Long key = tileUrl.getTileId();
			return bitmapCache.get(key);
		}
	}

	/**
	 * Gets cache statistics.
	 *
	 * @return string informations about cache
	 */
	public String getCacheInformation() {
		String cacheInfo = "Cache parameters: " + String.format("%n");
		cacheInfo += String.format("evictionCount=%d %n", bitmapCache.evictionCount());
		cacheInfo += String.format("hitCount=%d %n", bitmapCache.hitCount());
		cacheInfo += String.format("missCount=%d %n", bitmapCache.missCount());
		cacheInfo += String.format("allCount=%d %n", bitmapCache.hitCount() + bitmapCache.missCount());
		cacheInfo += String.format("putCount=%d %n", bitmapCache.putCount());
		// In bytes, as measured by sizeOf.
		cacheInfo += String.format("size=%d %n", bitmapCache.size());
		return cacheInfo;
	}

	/**
	 * Get instance of bitmap cache.
	 */
	public static BitmapLruCache getInstance() {
		// Null until initInstance has been called.
		return instance;
	}

	/**
	 * Initialize bitmap cache. Cache size in bytes is a memory class fraction given by a resource setting. 
	 *
	 * @param appContext application context
	 */
	public synchronized static void initInstance(Context appContext) {
		if(instance != null) {
			Log.d(TAG, "Reloading bitmap lru cache");
			// Clearing the old instance sends its bitmaps to the pool before a new cache replaces
			// it, sized from the current resource value.
			instance.recycle();
		}
		int bitmapCachePercent = appContext.getResources().getInteger(R.integer.aml_main_bmp_cache_memory_class_percent);
		int cacheSizeInBytes = DeviceMemoryClass.getInstance().getPercentageCacheSize(bitmapCachePercent);
		instance = new BitmapLruCache(cacheSizeInBytes);
	}

	/**
	 * Put to cache a new bitmap with the given status.
	 *
	 * @param tileUrl key (bitmap urls) for a cached bitmap
	 * @param bmp new bitmap for caching
	 * @param status status of the bitmap
	 */
	public void put(TileUrl tileUrl, Bitmap bmp, int status) {
		Long tileId = tileUrl.getTileId();
		synchronized (this) {
			// A previous entry for the same tile is replaced, and its bitmap goes to the pool.
			bitmapCache.put(tileId, new CachedBitmap(bmp, status));
		}
	}

	/**
	 * Put to cache a new bitmap in a CachedBitmap envelope.
	 *
	 * @param tileUrl key (bitmap urls) for a cached bitmap
	 * @param cachedTile new bitmap for caching
	 */
	public void putExisting(TileUrl tileUrl, CachedBitmap cachedTile) {
		Long tileId = tileUrl.getTileId();
		synchronized (this) {
			bitmapCache.put(tileId, cachedTile);
		}
	}
	
	public CachedBitmap getAndRemove(TileUrl tileUrl) {
		long tileId = tileUrl.getTileId();
		synchronized (this) {
			retainedTileId = tileId;
			CachedBitmap removed = bitmapCache.remove(tileId);
			retainedTileId = null;
			return removed;
		}
	}

	/**
	 * Updates status of a cached bitmap. 
	 *
	 * @param tileUrl key (bitmap urls) for a cached bitmap
	 * @param status which status to set the bitmap with
	 * @return true if update was correctly performed (no changes are made if bitmap is absent in cache)
	 */
	public boolean updateExisting(TileUrl tileUrl, int status) {
		Long tileId = tileUrl.getTileId();
		boolean operationSuccessful = false;
		synchronized (this) {
			CachedBitmap cachedImage = bitmapCache.get(tileId);
			if(cachedImage != null) {
				// Status is changed in place. The get above has already marked the entry most
				// recently used, and there is no re-put, so the bitmap is not handed to the pool.
				cachedImage.status = status;
				operationSuccessful = true;
			}
		}
		return operationSuccessful;
	}

	/**
	 * Recycles cache (makes clear()).
	 */
	public boolean recycle() {
		clear();
		return false;
	}
	
	/**
	 * Simply remove a bitmap from cache.
	 *
	 * @param tileUrl url of tile
	 */
	public void remove(TileUrl tileUrl) {
		bitmapCache.remove(tileUrl.getTileId());
	}

	/**
	 * Removes a bitmap from cache with recycling it.
	 *
	 * @param tileUrl url of tile
	 * @return true if recycling was performed, otherwise false
	 */
	public boolean removeWithRecycle(TileUrl tileUrl) {
		boolean recycledBmp = false;
		CachedBitmap bmpToRecycle = null;
		Long tileId = tileUrl.getTileId();
		synchronized (this) {
			bmpToRecycle = bitmapCache.get(tileId);
			retainedTileId = tileId;
			bitmapCache.remove(tileId);
			retainedTileId = null;
		}
		// Recycling runs outside the lock so other cache users are not held up by it.
		if(bmpToRecycle != null) {
			if(bmpToRecycle.getBitmap() != null) {
				bmpToRecycle.getBitmap().recycle();
				recycledBmp = true;
			}
		}
		return recycledBmp;
	}
}
