package pl.com.norveno.android.libs.mlas.toolbar;

import java.util.List;

/**
 * Builds the items of the toolbar sections and of the context ring; a release registers its own
 * factory at start.
 */
public abstract class ToolbarItemListFactory {

	private static ToolbarItemListFactory instance = null;

	public static void registerInstance(ToolbarItemListFactory factory) {
		instance = factory;
	}

	public static ToolbarItemListFactory getInstance() {
		return instance;
	}

	public abstract List<ToolbarItem> getContextToolbarItems();

	public abstract List<ToolbarItem> getMapToolbarItems(ToolbarViewSection selectedSection);
}
