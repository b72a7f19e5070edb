/*
 * A horizontal scroller that snaps to one square option at a time and reports which index is
 * chosen. setOptions places the options in a horizontal LinearLayout between two Space paddings.
 * onMeasure sizes those paddings from the option size and the view width, and records the scroll
 * offsets where the options begin and end. Release, tap and fling each turn a scroll position or a
 * gesture into an index, smooth-scroll to that option and notify the listener only when the index
 * changed. After the first layout, and again after the view becomes visible, the scroll jumps
 * straight to the current index.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.List;

public class OptionChooserScroll extends HorizontalScrollView {
	
	private final static String TAG = OptionChooserScroll.class.getSimpleName();
	
	private static final String CURRENT_INDEX_PARAM = "currentIndex";
	// view for options preview
	private View leftPadding;
	private View rightPadding;

	// indexes for scrolling through symbols
	private int currentOptionIndex = 0;
	/**
	 * Equals options.size() - 1, so it is -1 for an empty list.
	 */
	private int maxOptionIndex;
	
	private int singleOptionSize; // possible option view width and height, always square
	private int paddingWidth;
	/**
	 * Scroll x at which option 0 is selected; option i is selected at firstElementLeft + i *
	 * singleOptionSize.
	 */
	private int firstElementLeft;
	/**
	 * First scroll x past the last option, used as the exclusive upper bound when mapping scroll
	 * positions to indexes.
	 */
	private int afterLastElementLeft;

	// gesture detector so we can receive fling events and do scrolling
	private GestureDetector mGestureDetector;

	/**
	 * Fling minimum distance is in pixels between down and current x; the velocity threshold is in
	 * pixels per second as GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private OnOptionChangedListener listener;
	
	// measuring calculations must be done only after layout is finished
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() {
			// The listener removes itself, so each registration yields one scroll restore; API 16
			// renamed the removal method.
			if (Build.VERSION.SDK_INT < 16) {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Posting runs the scroll after the current layout pass, once the padding sizes are
			// applied; a hidden chooser is left alone.
			post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "Chooser visibility: " + OptionChooserScroll.this.getVisibility());
					if(OptionChooserScroll.this.getVisibility() == View.VISIBLE) {
						setCurrentScroll();
					}
				}
			});
		}
	};
	
	public OptionChooserScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
	}
	
	/**
	 * Only stores the index: it neither scrolls nor notifies the listener, and it takes effect at
	 * the next global layout callback.
	 */
	public void setCurrentOptionIndex(int newOptionIndex) {
		currentOptionIndex = newOptionIndex;
	}
	
	public int getCurrentOptionIndex() {
		return currentOptionIndex;
	}

	private void setCurrentScroll() {
		Log.d(TAG, "Scrolling to: " + firstElementLeft);
		// With option size s, firstElementLeft is s, so index i scrolls to (i + 1) * s; for s =
		// 100 and index 2 that is 300.
		setScrollX(firstElementLeft + currentOptionIndex * getSingleOptionSize());
	}

	public void setOnSymbolChangesListener(OnOptionChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass supplies the measured width that measureOptions needs to size the right
		// padding.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureOptions(getMeasuredWidth());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); // again with the paddings just sized
	}
	
	public void setOptions(List<? extends OptionPreviewView> options) {
	    
	    // A second call replaces all earlier option views and the wrapper.
	    if(getChildCount() > 0) {
	        removeAllViews();
	    }
	    
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		addView(internalWrapper);
		
		if(options == null) {
			throw new IllegalStateException("Options not set in " + TAG + ", cannot instantiate");
		}
		
		// With an empty list no paddings, touch listener or gesture detector are created, and
		// measureOptions then skips its work.
		maxOptionIndex = options.size() - 1;

		if (!options.isEmpty()) {

			// New options always start at the first index.
			currentOptionIndex = 0;
			
			// create layout with padding for symbols
			leftPadding = new Space(getContext());
			rightPadding = new Space(getContext());
			internalWrapper.addView(leftPadding);
			for (View view : options) {
				internalWrapper.addView(view);
			}
			internalWrapper.addView(rightPadding);

			// Taps and flings go to the gesture detector first. Only an unhandled release or
			// cancel snaps to the nearest option, and other unhandled events return false so the
			// scroll view still drags.
			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!mGestureDetector.onTouchEvent(event)) {
						// if gesture detector didn't handle this event, we
						// should handle it
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							int scrollX = getScrollX();
							int oldSymbolIndex = currentOptionIndex;
							if (scrollX >= firstElementLeft && scrollX < afterLastElementLeft) {
								// on one of the symbol views - find which of them and select that symbol index after scroll is finished
								currentOptionIndex = (scrollX - firstElementLeft + getSingleOptionSize() / 2) / getSingleOptionSize();
								// Rounding up near the end can yield maxOptionIndex + 1, hence the
								// clamp.
								if (currentOptionIndex > maxOptionIndex)
									currentOptionIndex = maxOptionIndex;
							} else {
								// before first symbol or after last one, so we can use the same computation, but lets just set it manually
								if (scrollX < firstElementLeft) {
									currentOptionIndex = 0;
								} else {
									currentOptionIndex = maxOptionIndex;
								}
							}

							int scrollTo = firstElementLeft + currentOptionIndex * getSingleOptionSize();
							smoothScrollTo(scrollTo, 0);
							
							if(listener != null && currentOptionIndex != oldSymbolIndex) {
								Log.d(TAG, "New selected index: " + currentOptionIndex);
								listener.onOptionChanged(currentOptionIndex);
							}
							return true;
						}
						return false;
					}
					return true;
				}
			});
			
			mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "Scroll X: " + getScrollX());
			Log.d(TAG, "Event X: " + e.getX());
			// The selected option sits one option width from the left edge. Subtracting s from the
			// tapped content x lines the tap up with the option indexes. With s = 100, scrollX 100
			// and a tap at x 350, xOffset is 350 and the index is (350 - 100) / 100 = 2.
			int xOffset = (int) (e.getX() + getScrollX() - getSingleOptionSize());
			// A tap on the paddings is not consumed, so the release snapping in the touch listener
			// handles it.
			if (xOffset < firstElementLeft || xOffset >= afterLastElementLeft)
				return false;
			int oldSymbolIndex = currentOptionIndex;
			currentOptionIndex = (xOffset - firstElementLeft) / getSingleOptionSize();
			if (currentOptionIndex > maxOptionIndex)
				currentOptionIndex = maxOptionIndex;

			int scrollTo = firstElementLeft + currentOptionIndex * getSingleOptionSize();
			smoothScrollTo(scrollTo, 0);
			
			if(listener != null && currentOptionIndex != oldSymbolIndex) {
				Log.d(TAG, "New selected index: " + currentOptionIndex);
				listener.onOptionChanged(currentOptionIndex);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// e1 is the down event; a fast leftward swipe moves exactly one option forward
				// whatever its speed, and a rightward one moves one back.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// right to left swipe, we move to next option if available
					int oldSymbolIndex = currentOptionIndex;
					currentOptionIndex = currentOptionIndex < maxOptionIndex ? currentOptionIndex + 1 : maxOptionIndex;
					smoothScrollTo(firstElementLeft + currentOptionIndex * getSingleOptionSize(), 0);
					if(listener != null && currentOptionIndex != oldSymbolIndex) {
						Log.d(TAG, "New selected index: " + currentOptionIndex);
						listener.onOptionChanged(currentOptionIndex);
					}
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe, we move to previous option if available
					int oldSymbolIndex = currentOptionIndex;
					currentOptionIndex = currentOptionIndex > 0 ? currentOptionIndex - 1 : 0;
					smoothScrollTo(firstElementLeft + currentOptionIndex * getSingleOptionSize(), 0);
					if(listener != null && currentOptionIndex != oldSymbolIndex) {
						Log.d(TAG, "New selected index: " + currentOptionIndex);
						listener.onOptionChanged(currentOptionIndex);
					}
					return true;
				}
			} catch (Exception e) {
				// An exception reports the fling as not handled, so the release snapping applies
				// instead.
				Log.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}

	private void measureOptions(int width) {
		// paddings exist only after non-empty options were set
		if (getChildCount() > 0 && leftPadding != null) {
			Log.d(TAG, "Setting proper sizes, width is " + width);
			// The left padding is two options wide, which puts option 0 at scroll s. With s = 100
			// and three options, first is 100 and afterLast is 400.
			paddingWidth = getSingleOptionSize() * 2;
			firstElementLeft = paddingWidth - getSingleOptionSize();
			afterLastElementLeft = firstElementLeft + (maxOptionIndex + 1) * getSingleOptionSize();
			
			leftPadding.setLayoutParams(new LinearLayout.LayoutParams(paddingWidth, LayoutParams.WRAP_CONTENT));
			// The right padding of width minus one option leaves enough room past the last option
			// to scroll it to its selected position.
			rightPadding.setLayoutParams(new LinearLayout.LayoutParams(width - getSingleOptionSize(), LayoutParams.WRAP_CONTENT));
		}
	}
	
	private int getSingleOptionSize() {
		// Zero means not yet read; the size is then cached for all later layout and touch math.
		if(singleOptionSize == 0) {
			singleOptionSize = OptionPreviewView.getViewSize(getContext());
		}
		return singleOptionSize;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// This fires for changes of this view or an ancestor; re-registering restores the scroll
		// after the next layout once shown.
		if(visibility == View.VISIBLE) {
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		
	}
	
	/**
	 * Called with the new index only after a user gesture changed it.
	 */
	public interface OnOptionChangedListener {
		public void onOptionChanged(int newOptionIndex);
	}
}
