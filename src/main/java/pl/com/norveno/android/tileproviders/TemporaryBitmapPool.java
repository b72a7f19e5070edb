/*
 * Keeps soft references to mutable bitmaps so tile rendering can reuse them instead of allocating
 * new ones. One set holds 256-pixel tiles and another holds meta tiles of
 * MapViewSettings.getMetaTileSize(). initInstance must run before getInstance, which otherwise
 * throws. Callers pull a cleared bitmap, draw into it and push it back. Bitmaps of other sizes are
 * created fresh on pull and ignored on push.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TemporaryBitmapPool implements Recyclable {

	private static TemporaryBitmapPool instance = null;

	/**
	 * Soft references let the garbage collector reclaim pooled bitmaps under memory pressure;
	 * cleared entries are pruned while pulling.
	 */
	private final Set<SoftReference<Bitmap>> reusableRegularTiles;
	private final Set<SoftReference<Bitmap>> reusableMetaTiles;

	private boolean recycled = false;

	private TemporaryBitmapPool() {
		// The synchronized wrappers guard single calls only, so every iteration below also takes
		// the set's own lock.
		reusableRegularTiles = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
		reusableMetaTiles = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
	}

	public static void initInstance() {
		instance = new TemporaryBitmapPool();
	}

	public static TemporaryBitmapPool getInstance() {
		if (instance == null) {
			throw new IllegalStateException("TemporaryBitmapPool is not initialized");
		}
		return instance;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		recycled = true;
		synchronized (reusableRegularTiles) {
			Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();
			while (iterator.hasNext()) {
				SoftReference<Bitmap> item = iterator.next();
				Bitmap bmp = item.get();
				if (bmp != null) {
					bmp.recycle();
				}
				iterator.remove();
			}
		}
		synchronized (reusableMetaTiles) {
			Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();
			while (iterator.hasNext()) {
				SoftReference<Bitmap> item = iterator.next();
				Bitmap bmp = item.get();
				if (bmp != null) {
					bmp.recycle();
				}
				iterator.remove();
			}
		}
	}

	/**
	 * Takes the first live, mutable bitmap of exactly the requested size from the matching set and
	 * drops cleared or immutable entries along the way. For example, a 256x256 request searches
	 * only the regular set.
	 */
	public Bitmap pullOrCreateBitmap(int width, int height) {
		Bitmap bmp = null;
		if (width == 256
				&& height == 256) {
			// The isEmpty check outside the lock only skips locking; if the set empties in
			// between, the loop simply finds no match.
			if (reusableRegularTiles.isEmpty() == false) {
				synchronized (reusableRegularTiles) {
					Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();
					while (iterator.hasNext()) {
						SoftReference<Bitmap> item = iterator.next();
						Bitmap bmpFromPool = item.get();
						if (bmpFromPool != null && bmpFromPool.isMutable()) {
							if (bmpFromPool.getWidth() == width
									&& bmpFromPool.getHeight() == height) {
								bmp = bmpFromPool;
								iterator.remove();
								break;
							}
						} else {
							iterator.remove();
						}
					}
				}
			}
		} else if (width == MapViewSettings.getMetaTileSize()
				&& height == MapViewSettings.getMetaTileSize()) {
			if (reusableMetaTiles.isEmpty() == false) {
				synchronized (reusableMetaTiles) {
					Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();
					while (iterator.hasNext()) {
						SoftReference<Bitmap> item = iterator.next();
						Bitmap bmpFromPool = item.get();
						if (bmpFromPool != null && bmpFromPool.isMutable()) {
							if (bmpFromPool.getWidth() == width
									&& bmpFromPool.getHeight() == height) {
								bmp = bmpFromPool;
								iterator.remove();
								break;
							}
						} else {
							iterator.remove();
						}
					}
				}
			}
		}
		// No match, or a size that neither set holds, gives a new ARGB_8888 bitmap.
		if (bmp == null) {
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// Every returned bitmap, reused or new, is cleared to transparent so that no earlier tile
		// content shows through.
		bmp.setHasAlpha(true);
		bmp.eraseColor(Color.TRANSPARENT);
		return bmp;
	}

	/**
	 * Each push wraps the bitmap in a new SoftReference, which compares by identity, so pushing
	 * the same bitmap twice stores two entries.
	 */
	public void pushBitmap(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (width == 256
				&& height == 256) {
			reusableRegularTiles.add(new SoftReference<Bitmap>(bmp));
		} else if (width == MapViewSettings.getMetaTileSize()
				&& height == MapViewSettings.getMetaTileSize()) {
			reusableMetaTiles.add(new SoftReference<Bitmap>(bmp));
		}
	}

}
