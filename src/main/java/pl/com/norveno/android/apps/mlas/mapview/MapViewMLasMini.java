/*
 * A map view variant that adds one button which opens the go-to point list dialog. The button is
 * looked up in the layout returned by getLayoutResource. Its enabled state follows whether the map
 * component is initialized. The constructor runs updateMapViewControlsState once more after the
 * button exists, because the inherited controls update is skipped while the button is still null.
 */
package pl.com.norveno.android.apps.mlas.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowGotoPointListDialogCommand;
import pl.com.norveno.android.mapview.MapView;

public class MapViewMLasMini extends MapView {

	private final View addGotoButton;

	public MapViewMLasMini(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		addGotoButton = findViewById(R.id.map_view_addGoToButton);
		// One listener object handles the clicks and dispatches on the view id.
		addGotoButton.setOnClickListener(new MLasMiniMapButtonClickListener());
		addGotoButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
		// This catches up the button state and the base controls, both of which were skipped if
		// the super constructor triggered this update early.
		updateMapViewControlsState();
	}

	@Override
	protected void updateMapViewControlsState() {
		// may be called from the super constructor before the button is assigned
		if (addGotoButton != null) {
			addGotoButton.setEnabled(mapComponent.isInitialized());
			// The inherited controls update sits inside the null check, so it is skipped too
			// during super construction.
			super.updateMapViewControlsState();
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view_mlas_mini;
	}

	protected class MLasMiniMapButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Any other view given this listener is ignored.
			if (id == R.id.map_view_addGoToButton) {
				// A new command object is built for each click.
				new ShowGotoPointListDialogCommand(getFragmentManager()).executeCommand();
			}
		}
	}

}
