/*
 * Toolbar entry that, when started as a map tool, opens the forest address search dialog by adding
 * it as a fragment through the map view's fragment manager.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

public class AdressForestSearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public AdressForestSearchToolbarItem() {
		super(R.drawable.adress_forest_search, R.string.adress_forest_search_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		AdressForestSearchDialog forestSearchDlg = new AdressForestSearchDialog();
		// adding AdressForestSearchDialog to current activity
		MapView mapView = mapComponent.getMapView();
		// The fragment manager is reached through the map view, so a missing map view fails here
		// before any transaction starts.
		if(mapView == null){
			throw new IllegalStateException("MapView cannot be null reference.");
		}
		FragmentTransaction trans = mapView.getFragmentManager().beginTransaction();
		trans.add(forestSearchDlg, AdressForestSearchDialog.TAG);
		// Allowing state loss lets the add go through even after the activity has saved its state.
		trans.commitAllowingStateLoss();
	}

}
