/*
 * Previews a point symbol centred in a fixed 256 by 256 view, optionally drawn over a halo symbol
 * from a second symbolizer. onMeasure stores the centre that onDraw passes to DrawGeometry for
 * both symbols. The halo is drawn first so the point lies on top of it. The point symbolizer must
 * be set before drawing. The animated mark change writes the new mark into both symbolizers, so
 * both must be set before it runs.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;

public class StylePointPreview extends View {
	
	public static final int DEFAULT_POINT_RADIUS_SIZE = 30;
	public static final int HALO_THICKNESS = 3;
	private static final long CROSSFADE_DURATION = 100;

	private PointSymbolizer pointSymbolizer;
	private PointSymbolizer haloSymbolizer;
	
	/**
	 * This starts false, so onDraw reads the halo symbolizer only after setHalo(true) has been
	 * called.
	 */
	private boolean withHalo;

	private PointF canvasCenter;

	public StylePointPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		withHalo = false;
		canvasCenter = new PointF();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = 256;
		int h = 256;
		
		// The centre is taken from the fixed size rather than from the measure specs, which gives
		// (128, 128).
		canvasCenter.set((float)w / 2, (float)h / 2);
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(withHalo){
			DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
		}
		
		DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
		
		super.onDraw(canvas);
	}

	public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
		this.pointSymbolizer = pointSymbolizer;
	}
	
	public void setHaloSymbolizer(PointSymbolizer haloSymbolizer){
		this.haloSymbolizer = haloSymbolizer;
	}
	
	/**
	 * Unlike the symbolizer setters, this redraws at once.
	 */
	public void setHalo(boolean withHalo){
		this.withHalo = withHalo;
		invalidate();
	}
	
	/**
	 * Set point mark animated - crossfade.
	 * 
	 * @param pointStyle
	 *            new point mark for this preview
	 */
	public void animatedSetMark(final PointSymbolizer.Marks pointStyle) {
		// The view fades to 0.2 over half the duration. A posted runnable then sets the new mark
		// on both symbolizers, redraws and fades back to 1. Clearing the listener keeps the
		// fade-in from running this callback again.
		this.animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				StylePointPreview.this.post(new Runnable() {
					@Override
					public void run() {
						StylePointPreview.this.pointSymbolizer.setPointStyle(pointStyle);
						StylePointPreview.this.haloSymbolizer.setPointStyle(pointStyle);
						StylePointPreview.this.invalidate();
						StylePointPreview.this.animate().alpha(1.0f).setDuration(CROSSFADE_DURATION / 2)
								.setListener(null);
					}
				});
			}
		});
	}
}
