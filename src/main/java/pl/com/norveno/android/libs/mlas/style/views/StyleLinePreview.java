/*
 * Draws a sample polyline across a fixed 768 by 256 view so that a line symbolizer's stroke can be
 * previewed. onMeasure rebuilds the path from the paired ratio arrays. onDraw strokes that path
 * with the underlay paint first, only for DASHED_WITH_COLOR, and then with the main paint on top.
 * Both symbolizers must be set before the first draw, because onDraw reads them without a null
 * check. The style setters trigger a redraw, while the symbolizer setters wait for the next one.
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
import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLinePreview extends View {

	/**
	 * Each vertex is (width * x ratio, height * y ratio). For example, the second vertex is 768 *
	 * .3 = 230.4 and 256 * .2 = 51.2. Both arrays must have the same non-zero length, which
	 * onMeasure checks.
	 */
	private static final float[] POINT_X_RATIOS = { 0f, .3f, .67f, 1f };
	private static final float[] POINT_Y_RATIOS = { .8f, .2f, .7f, .3f };
	private static final long CROSSFADE_DURATION = 100;

	private final Path previewPath;
	private LineSymbolizer lineSymbolizer;
	private LineSymbolizer underlaySymbolizer;
	private LineStyle lineStyle;

	public StyleLinePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		previewPath = new Path();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This fixed size replaces whatever the parent's measure specs asked for, so the path
		// coordinates are always computed from 768 by 256.
		int w = 768;
		int h = 256;
		
		this.setMeasuredDimension(w, h);
		if (POINT_X_RATIOS.length != POINT_Y_RATIOS.length || POINT_X_RATIOS.length == 0)
			throw new IllegalStateException("Invalid preview line params");
		previewPath.reset();
		previewPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
		for (int i = 1; i < POINT_X_RATIOS.length; i++)
			previewPath.lineTo(w * POINT_X_RATIOS[i], h * POINT_Y_RATIOS[i]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The underlay is drawn before the main stroke so that the main stroke paints over it.
		if(LineStyle.DASHED_WITH_COLOR.equals(lineStyle)){
			canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
		}
		canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());

		super.onDraw(canvas);
	}

	public void setLineSymbolizer(LineSymbolizer lineSymbolizer) {
		this.lineSymbolizer = lineSymbolizer;
	}
	
	public void setUnderlaySymbolizer(LineSymbolizer underlaySymbolizer){
		this.underlaySymbolizer = underlaySymbolizer;
		
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
		invalidate();
	}

	/**
	 * Set line style animated - crossfade.
	 * 
	 * @param lineStyle
	 *            new line style
	 */
	public void animatedSetLineStyle(final LineStyle lineStyle) {
		// The view fades to 0.2 over half the duration, swaps the style and redraws, then fades
		// back to 1 over the other half, so the whole crossfade takes 50 + 50 ms. The fade-in
		// clears the listener so that its end does not rerun this callback.
		this.animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				StyleLinePreview.this.post(new Runnable() {
					@Override
					public void run() {
						StyleLinePreview.this.lineStyle = lineStyle;
						StyleLinePreview.this.invalidate();
						StyleLinePreview.this.animate().alpha(1.0f).setDuration(CROSSFADE_DURATION / 2)
								.setListener(null);
					}
				});
			}
		});
	}
}
