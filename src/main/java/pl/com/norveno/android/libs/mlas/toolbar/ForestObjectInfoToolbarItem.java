package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Base of the items that show the description of the forest object under a tap; a release gives
 * the tool it starts.
 */
public abstract class ForestObjectInfoToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	protected ForestObjectInfoToolbarItem() {
		super(R.drawable.forest_info_tool, R.string.forest_info_tool_title);
	}
}
