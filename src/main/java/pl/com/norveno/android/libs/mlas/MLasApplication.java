package pl.com.norveno.android.libs.mlas;

import android.app.Application;
import android.content.Context;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * The application of a release: the GPS sources and the release's extensions are registered and
 * the components set up once, before any screen starts.
 */
public abstract class MLasApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Context appContext = getApplicationContext();
		// before the extensions, which set up the GPS info panel through the factory
		GpsComponentFactory.initInstance(appContext);
		registerExtensions();
		initializeComponents(appContext);
	}

	/**
	 * Registers the GPS sources, the phone's own (the default) first. A release registers its
	 * extensions before calling this.
	 */
	protected void registerExtensions() {
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentBluetooth());
	}

	/**
	 * Sets up what the map needs before its first transformation and its first tile: where PROJ
	 * finds the EPSG definitions, and the pool of the tile providers' bitmaps.
	 */
	protected void initializeComponents(Context appContext) {
		SRSTransformation.registerFileFinderIfNeeded(appContext);
		TemporaryBitmapPool.initInstance();
	}
}
