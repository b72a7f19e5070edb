/*
 * Application class for the mini edition. It registers its own extensions before the base class
 * registers its own. After base initialization it opens the "main" map project in EPSG 2180
 * without a listener.
 */
package pl.com.norveno.android.apps.mlas;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.MLasApplication;

public class MLasMiniApplication extends MLasApplication{

	private static final String DEFAULT_PROJECT_NAME = "main";
	private static final int DEFAULT_PROJECT_EPSG = 2180;
	
	@Override
	protected void registerExtensions() {
		MLasMiniExtensionManager.registerExtensions();
		super.registerExtensions();
	}
	
	@Override
	protected void initializeComponents(Context appContext) {
		super.initializeComponents(appContext);
		
		MapProjectManager.openProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_EPSG, getApplicationContext(), MapProjectManager.NO_LISTENER);
	}
}
