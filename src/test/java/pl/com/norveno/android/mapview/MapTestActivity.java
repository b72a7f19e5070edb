package pl.com.norveno.android.mapview;

import android.app.Activity;
import android.os.Bundle;

import pl.com.norveno.android.apps.mlas.mapview.MapViewMLasMini;

/**
 * A plain host for the map view in tests: the screen holds only the app's map view.
 */
public class MapTestActivity extends Activity {

	private MapViewMLasMini mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapViewMLasMini(this, null);
		setContentView(mapView);
	}

	public MapViewMLasMini getMapView() {
		return mapView;
	}
}
