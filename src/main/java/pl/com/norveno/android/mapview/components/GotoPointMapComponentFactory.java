package pl.com.norveno.android.mapview.components;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Creates the goto point component of the map; one instance for the application.
 */
public class GotoPointMapComponentFactory {

	private static final GotoPointMapComponentFactory instance = new GotoPointMapComponentFactory();

	public static GotoPointMapComponentFactory getInstance() {
		return instance;
	}

	public GotoPointMapComponent create(MapComponent mapComponent) {
		return new GotoPointMapComponent(mapComponent);
	}
}
