/*
 * Draws a horizontal track with two thumbs and maps touches on it to a chosen sub-range of the
 * absolute bounds. Positions are kept as fractions 0..1. toScreen and toNormalized convert between
 * fractions and pixels, leaving one thumb radius of margin at each end, and toValue turns a
 * fraction back into the bounds' numeric type. onTouchEvent picks a thumb on ACTION_DOWN, moves
 * that thumb on the events that follow and reports both values to the listener.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs choosing a range between an absolute minimum and maximum. A touch moves the
 * nearer thumb; the listener hears the range after each move.
 *
 * @param <T> Integer, Long, Float or Double
 */
public class RangeSeekBar<T extends Number> extends View {

	private static final String TAG = RangeSeekBar.class.getSimpleName();
	private static final float THUMB_RADIUS_DP = 12f;
	private static final float LINE_HEIGHT_DP = 4f;

	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Sizes are given in dp and converted to pixels once, using the screen density at
	 * construction.
	 */
	private final float thumbRadius;
	private final float lineHeight;
	/** Chosen minimum and maximum, as fractions of the absolute range. */
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	/**
	 * Chosen on ACTION_DOWN and kept for the rest of the gesture, so move and up events keep
	 * dragging the same thumb.
	 */
	private boolean movingMinThumb;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = THUMB_RADIUS_DP * density;
		lineHeight = LINE_HEIGHT_DP * density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever width is offered and is one thumb diameter tall; the +0.5f rounds to
		// nearest instead of truncating.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (thumbRadius * 2 + 0.5f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		// The track runs between the thumb centres at fractions 0 and 1, inset by thumbRadius so
		// the thumbs are not clipped at the edges.
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
		// The highlight spans the chosen range. The max thumb is drawn last, in a darker colour,
		// so it lies on top when the two thumbs meet.
		canvas.drawRect(toScreen(normalizedMin), centerY - lineHeight / 2, toScreen(normalizedMax), centerY + lineHeight / 2, paint);
		canvas.drawCircle(toScreen(normalizedMin), centerY, thumbRadius, paint);
		paint.setColor(Color.rgb(0x00, 0x66, 0x99));
		canvas.drawCircle(toScreen(normalizedMax), centerY, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double touched = toNormalized(event.getX());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb moves, and ties go to the max thumb. The exception is when both
				// thumbs share a spot and the touch is left of it: then the min thumb moves,
				// because the max thumb would be clamped at the min and could not follow.
				movingMinThumb = Math.abs(touched - normalizedMin) < Math.abs(touched - normalizedMax)
						|| (normalizedMin == normalizedMax && touched < normalizedMin);
				// Stops a scrolling parent from taking over the horizontal drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// falls through: the thumb jumps to the touch
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (movingMinThumb) {
					// Each thumb is clamped at the other, so normalizedMin never passes
					// normalizedMax.
					normalizedMin = Math.min(touched, normalizedMax);
				} else {
					normalizedMax = Math.max(touched, normalizedMin);
				}
				invalidate();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.d(TAG, "Range " + normalizedMin + " - " + normalizedMax);
				}
				if (listener != null) {
					// The listener is called on every down, move and up event, not only when the
					// gesture ends.
					listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
				}
				return true;
			default:
				// Other actions, such as ACTION_CANCEL, leave the range as it is.
				return super.onTouchEvent(event);
		}
	}

	private float toScreen(double normalized) {
		// Example: with width 500 px and thumbRadius 30 px, fraction 0.5 gives 30 + 0.5 * 440 =
		// 250.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float screenX) {
		float width = getWidth() - 2 * thumbRadius;
		// Before layout, or when the view is narrower than two thumbs, there is no track to divide
		// by, so every touch maps to 0.
		if (width <= 0) {
			return 0d;
		}
		// With the sizes above, x = 140 gives 110 / 440 = 0.25; touches beyond the track ends are
		// clamped to 0 or 1.
		return Math.min(1d, Math.max(0d, (screenX - thumbRadius) / width));
	}

	/**
	 * The value at a fraction of the range, in the type of the absolute bounds.
	 */
	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double min = absoluteMinValue.doubleValue();
		// With bounds 10 and 50, fraction 0.25 gives 10 + 0.25 * 40 = 20.
		double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
		Number result;
		// The type is taken from the minimum bound. Integer and Long results are rounded to
		// nearest, while Float keeps the fraction.
		if (absoluteMinValue instanceof Integer) {
			result = Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Long) {
			result = Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			result = Float.valueOf((float) value);
		} else {
			result = Double.valueOf(value);
		}
		return (T) result;
	}

	/**
	 * Hears the chosen range after each move of a thumb.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
