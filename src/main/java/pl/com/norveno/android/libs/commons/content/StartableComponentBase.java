package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * A component that is started once with a context and may own child components, which are
 * started after it and stopped before it, in reverse order of adding.
 */
public abstract class StartableComponentBase {
	private static final String TAG = StartableComponentBase.class.getSimpleName();

	private final ArrayList<StartableComponentBase> startableComponents = new ArrayList<StartableComponentBase>();
	private boolean started = false;

	protected void addStartableComponent(StartableComponentBase component) {
		startableComponents.add(component);
		// A child added to a running component starts at once.
		if (started) {
			component.startComponent(context);
		}
	}

	private Context context = null;

	public boolean isStartedComponent() {
		return started;
	}

	public void startComponent(Context context) {
		if (!started) {
			Log.d(TAG, "startComponent: " + getClass().getSimpleName());
			this.context = context;
			startComponentInstance(context);
		}
	}

	public void stopComponent() {
		if (started) {
			Log.d(TAG, "stopComponent: " + getClass().getSimpleName());
			stopComponentInstance();
		}
	}

	/**
	 * Subclasses call the super method, which starts the child components.
	 */
	protected void startComponentInstance(Context context) {
		started = true;
		for (StartableComponentBase component : startableComponents) {
			component.startComponent(context);
		}
	}

	protected void stopComponentInstance() {
		for (int i = startableComponents.size() - 1; i >= 0; i--) {
			startableComponents.get(i).stopComponent();
		}
		started = false;
	}
}
