/*
 * Copies one asset to a file path, first creating any missing parent folders, and overwrites an
 * existing file; the Context overload only fetches the AssetManager.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.res.AssetManager;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files shipped in assets/ to the file system.
 */
public final class AssetManagerHelper {

	private AssetManagerHelper() {
	}

	public static void copyAssetToFileStorage(Context context, String assetPath, String filePath) throws IOException {
		copyAssetToFileStorage(context.getAssets(), assetPath, filePath);
	}

	public static void copyAssetToFileStorage(AssetManager assetManager, String assetPath, String filePath)
			throws IOException {
		File file = new File(filePath);
		// A bare file name has no parent, so there is nothing to create. The result of mkdirs is
		// ignored, and a failure shows up when the output stream opens.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		InputStream in = assetManager.open(assetPath);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
