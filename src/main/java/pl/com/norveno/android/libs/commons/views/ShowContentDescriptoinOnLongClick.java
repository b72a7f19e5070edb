package pl.com.norveno.android.libs.commons.views;

import android.view.View;
import android.widget.Toast;

/**
 * Shows a view's content description in a toast on a long click, as a hint for icon buttons.
 */
public class ShowContentDescriptoinOnLongClick implements View.OnLongClickListener {

	private static final ShowContentDescriptoinOnLongClick instance = new ShowContentDescriptoinOnLongClick();

	public static ShowContentDescriptoinOnLongClick getInstance() {
		return instance;
	}

	@Override
	public boolean onLongClick(View v) {
		CharSequence description = v.getContentDescription();
		if (description == null || description.length() == 0) {
			return false;
		}
		Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
		return true;
	}
}
