/* Stand-in for dorvoza.JniTileWrapper of the JNI tile cache: one cached tile row, its id and its image (null for a tile stored as empty). */
package dorvoza;

import com.jni.bitmap_operations.JniBitmapHolder;

public class JniTileWrapper {

	private final long tileId;

	private final JniBitmapHolder holder;

	public JniTileWrapper(long tileId, JniBitmapHolder holder) {
		this.tileId = tileId;
		this.holder = holder;
	}

	public long getTileId() {
		return tileId;
	}

	public JniBitmapHolder getHolder() {
		return holder;
	}
}
