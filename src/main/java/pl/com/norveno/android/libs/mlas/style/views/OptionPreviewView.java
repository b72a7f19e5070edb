package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;

/**
 * One option of an OptionChooserScroll: a square getViewSize pixels across, drawn by the subclass.
 */
public abstract class OptionPreviewView extends View {

	public OptionPreviewView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Side of every option, R.dimen.option_preview_size in pixels.
	 */
	public static int getViewSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.option_preview_size);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = getViewSize(getContext());
		setMeasuredDimension(size, size);
	}
}
