package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Receives the messages of a tile provider on the provider's worker thread: message type 1 when
 * its pending tasks are done, 2 when a task is added, 4 for a tile that is ready (with its
 * address).
 */
public abstract class TileProviderCallbackHandler {

	public abstract void handleMessage(String providerType, int messageType, TileUrl tileUrl);

	public void sendMessage(String providerType, int messageType, TileUrl tileUrl) {
		handleMessage(providerType, messageType, tileUrl);
	}

	public void sendEmptyMessage(String providerType, int messageType) {
		handleMessage(providerType, messageType, null);
	}
}
