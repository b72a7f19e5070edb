/*
 * Set-up for the mini edition. It registers the release version, the mini toolbar items and the
 * default settings update items, and it turns on the GPS info panel.
 * MLasMiniApplication.registerExtensions calls it before the base class does its own registration.
 */
package pl.com.norveno.android.apps.mlas;

import pl.com.norveno.android.apps.mlas.toolbar.MLasMiniToolbarItemListFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.commons.AppRelease;
import pl.com.norveno.android.libs.mlas.commons.AppReleaseVersion;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

public final class MLasMiniExtensionManager {

	/**
	 * Release version with the id "MLAS_MINI" and the display name "mLas mini".
	 */
	private static final AppReleaseVersion MLAS_MINI = new AppReleaseVersion("MLAS_MINI", "mLas mini");
	
	public static void registerExtensions() {
		AppRelease.registerVersion(MLAS_MINI);
		ToolbarItemListFactory.registerInstance(MLasMiniToolbarItemListFactory.INSTANCE);
		SettingsUpdateItemFactory.registerInstance(SettingsUpdateItemFactory.DEFAULT_INSTANCE);
		GpsComponentFactory.getInstance().setAvailabilityOfGpsInfoPanel(true);
	}
}
