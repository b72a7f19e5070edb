/*
 * Main map activity for the mini edition, supplying its own menu, layout and MLasMiniLoader to the
 * base activity. The layers item opens SimpleMapLayerConfigActivity for a result, and the data
 * item shows MLasMiniDataDialog. Any other item goes to the base class.
 */
package pl.com.norveno.android.apps.mlas;

import android.content.Intent;
import android.view.MenuItem;

import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.apps.mlas.maptools.MLasMiniLoader;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

public class MLasMiniMainActivity extends MLasMainActivity {

	@Override
	protected int getMenuResourceId() {
		return R.menu.map_menu_mini;
	}

	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.geo_main_mlas_mini;
	}
	
	@Override
	protected MapLoader getMapLoader(boolean initDb, int requestedMapId) {
		// Passes the base activity's helper, map view and style listener through, along with the
		// screen metrics and the initDb and requestedMapId arguments unchanged.
		return new MLasMiniLoader(getHelper(), mapView, this.styleLoadFinishListener, getResources().getDisplayMetrics(), this, initDb, requestedMapId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.map_menu_layers:
			Intent editMapIntent = new Intent(this, SimpleMapLayerConfigActivity.class);
			// The result comes back under LAYERS_REQUEST_CODE. It is either RESULT_OK,
			// RESULT_CANCELED or -44 from onZoomToLayer.
			this.startActivityForResult(editMapIntent, LAYERS_REQUEST_CODE);
			handled = true;
			break;
		case R.id.map_menu_data:
			new MLasMiniDataDialog().show(getFragmentManager(), MLasMiniDataDialog.TAG);
			handled = true;
			break;
			
		default:
			// Falls back to the base class so shared menu items keep working, and the return value
			// reports whether that handler took the item.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
}
