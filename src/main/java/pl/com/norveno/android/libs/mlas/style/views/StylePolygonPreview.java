/*
 * Previews polygon fill and outline on a closed four-vertex shape in a fixed 512 by 256 view.
 * onMeasure rebuilds and closes the path from the paired ratio arrays. onDraw then layers three
 * passes: an underline stroke for DASHED_WITH_COLOR, the fill unless the fill style is NONE, and
 * the main stroke unless the stroke style is NONE. The fill and stroke style setters redraw at
 * once, while the symbolizer setters wait for the next redraw. The animated setter changes the
 * fill pattern of the main symbolizer only.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.style.LayerStyleLineLayout.LineStyle;
import pl.com.norveno.android.libs.mlas.style.LayerStylePolygonLayout.FillStyle;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

public class StylePolygonPreview extends View {

	/**
	 * These are width and height ratios for each vertex. For example, the first vertex is 512 *
	 * .25 = 128 and 256 * .1 = 25.6. The arrays must match in length and be non-empty, or
	 * onMeasure throws.
	 */
	private static final float[] POINT_X_RATIOS = { .25f, .15f, .8f, .7f };
	private static final float[] POINT_Y_RATIOS = { .1f, .8f, .95f, .3f };
	private static final long CROSSFADE_DURATION = 100;

	private final Path previewPath;
	private PolygonSymbolizer polygonSymbolizer;
	private PolygonSymbolizer underlineSymbolizer;
	private FillStyle fillStyle;
	private LineStyle strokeStyle;

	public StylePolygonPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		previewPath = new Path();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = 512;
		int h = 256;

		setMeasuredDimension(w, h);
		if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0)
			throw new IllegalStateException("Invalid preview polygon params");
		int previewPoints = POINT_X_RATIOS.length;
		previewPath.reset();
		previewPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
		for (int i = 1; i < previewPoints; i++)
			previewPath.lineTo(w * POINT_X_RATIOS[i],h * POINT_Y_RATIOS[i]);
		// Closing adds the edge from the last vertex back to the first, so the stroke outlines the
		// whole shape.
		previewPath.close();
	}

	public void setPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
		this.polygonSymbolizer = polygonSymbolizer;
	}
	
	public void setUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer){
		this.underlineSymbolizer = underlineSymbolizer;
	}

	public void setFillStyle(FillStyle fillStyle) {
		this.fillStyle = fillStyle;
		invalidate();
	}

	public void setStrokeStyle(LineStyle strokeStyle) {
		this.strokeStyle = strokeStyle;
		invalidate();
	}

	/**
	 * Set fill pattern animated - crossfade.
	 * 
	 * @param fillPattern
	 *            new polygon shape for this preview
	 */
	public void animatedSetFillPattern(final ShapeSymbols fillPattern) {
		// The view fades to 0.2 over half the duration. A posted runnable then sets the new
		// pattern on the main symbolizer, redraws and fades back to 1. Clearing the listener stops
		// the fade-in from running this callback again.
		this.animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				StylePolygonPreview.this.post(new Runnable() {
					@Override
					public void run() {
						StylePolygonPreview.this.polygonSymbolizer.setFillPattern(fillPattern);
						StylePolygonPreview.this.invalidate();
						StylePolygonPreview.this.animate().alpha(1.0f).setDuration(CROSSFADE_DURATION / 2)
								.setListener(null);
					}
				});
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// The underline is drawn first so that the fill and the main stroke cover it.
		if(LineStyle.DASHED_WITH_COLOR.equals(strokeStyle)){
			canvas.drawPath(previewPath, underlineSymbolizer.getPolygonStrokePaint());
		}
		
		// A null fill style does not equal NONE, so the fill is drawn even before setFillStyle is
		// called. The stroke check below behaves the same way for a null stroke style.
		if (!FillStyle.NONE.equals(fillStyle)) {
			canvas.drawPath(previewPath, polygonSymbolizer.getPolygonFillPaint());
		}
		
		if (!LineStyle.NONE.equals(strokeStyle)) {
			canvas.drawPath(previewPath, polygonSymbolizer.getPolygonStrokePaint());
		}
	
		super.onDraw(canvas);
	}
}
