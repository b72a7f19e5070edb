package pl.com.norveno.android.tileproviders;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Provider of the online ARS application's tiles. The main provider holds a place for it but no
 * map of this application has such a layer, so none is created.
 */
public abstract class ARSProvider extends BaseTileProvider {

	protected ARSProvider(Context applicationContext, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler rejectedExecutionHandler,
			MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int layerCacheSize) {
		super(applicationContext, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				rejectedExecutionHandler, mapViewSettings, callbackHandler, layerCacheSize);
	}
}
