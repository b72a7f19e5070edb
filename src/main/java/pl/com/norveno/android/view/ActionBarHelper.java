package pl.com.norveno.android.view;

import android.content.Context;
import android.util.TypedValue;

/**
 * Action bar measures from the context's theme.
 */
public final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * The theme's action bar height in pixels; 0 when the theme gives none.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
