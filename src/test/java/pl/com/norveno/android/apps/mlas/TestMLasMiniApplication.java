package pl.com.norveno.android.apps.mlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The manifest's application as the tests run it (Robolectric takes the Test-named subclass of
 * the manifest's application where there is one). It decodes a tile file once on the main thread
 * first: Robolectric binds a native method of BitmapFactory.decodeFile on its first call, and two
 * tile threads of the map making that first call at once can deadlock the test JVM.
 */
public class TestMLasMiniApplication extends MLasMiniApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			File tile = File.createTempFile("tile", ".png", getCacheDir());
			FileOutputStream out = new FileOutputStream(tile);
			try {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			BitmapFactory.decodeFile(tile.getPath());
			tile.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
