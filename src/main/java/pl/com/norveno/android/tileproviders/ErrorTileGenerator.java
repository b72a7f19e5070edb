/*
 * Draws a localized error message onto an existing tile bitmap in place, as black text wrapped to
 * the tile width and turned diagonally across it.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Draws an error message onto a tile bitmap.
 */
public class ErrorTileGenerator {

	public static void drawErrorTile(Context context, Bitmap tileBmp) {

		Canvas tileCanvas = new Canvas(tileBmp);

		String errorMsg = context.getString(R.string.error_tile);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18);

		// Wrapping width equals the canvas width, so long messages break into lines and each line
		// is centered horizontally.
		StaticLayout textLayout = new StaticLayout(errorMsg, textPaint, tileCanvas.getWidth(),
	        	Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
		
		int textHeight = textLayout.getHeight();
		
		// Center the text vertically and rotate it diagonally around the tile center
		Matrix matrix = new Matrix();
		// Translation comes before rotation, so the block is centered vertically first; for a
		// 256-pixel tile and 40-pixel text it moves down 108, then turns about (128, 128).
		matrix.setTranslate(0, tileCanvas.getHeight() / 2 - textHeight / 2);
		matrix.postRotate(45, tileCanvas.getWidth() / 2, tileCanvas.getHeight() / 2);
		// The save/restore pair keeps the replaced matrix from lingering on the canvas.
		tileCanvas.save();
		tileCanvas.setMatrix(matrix);

		textLayout.draw(tileCanvas);

		tileCanvas.restore();
	}
}
