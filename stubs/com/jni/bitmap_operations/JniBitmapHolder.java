/* Stand-in for com.jni.bitmap_operations.JniBitmapHolder (a JNI holder of bitmap pixels kept off the Java heap): here it holds the Bitmap itself. */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

	private Bitmap bitmap;

	public JniBitmapHolder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Hands the bitmap over; the holder is empty afterwards.
	 */
	public Bitmap getBitmapAndFree() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}
}
