package pl.com.norveno.android.mapview.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The map view's components, found by their class.
 */
public class MapViewComponentContainer implements View.OnTouchListener {

	private final ArrayList<MapViewComponent> components = new ArrayList<MapViewComponent>();

	public void addComponent(MapViewComponent component) {
		components.add(component);
	}

	/**
	 * @return the first component of exactly this class, or null
	 */
	public <T extends MapViewComponent> T getComponent(Class<T> type) {
		for (MapViewComponent component : components) {
			if (component.getClass() == type) {
				return type.cast(component);
			}
		}
		return null;
	}

	/**
	 * Hands the touch to the active components that listen for touches, in the order they were
	 * added, until one consumes it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		for (MapViewComponent component : components) {
			if (component.isComponentActive() && component instanceof View.OnTouchListener
					&& ((View.OnTouchListener) component).onTouch(v, event)) {
				return true;
			}
		}
		return false;
	}
}
