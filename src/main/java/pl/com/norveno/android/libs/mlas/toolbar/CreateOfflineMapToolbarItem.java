/*
 * Toolbar entry whose map tool start passes control straight to the map component, which begins
 * building the offline map cache.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class CreateOfflineMapToolbarItem extends ToolbarItem implements MapToolStarter{
    public CreateOfflineMapToolbarItem() {
        super(R.drawable.zoom_to_full_extent, R.string.create_offline_cache_menu);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        mapComponent.initiateOfflineMapCache();
    }
}
