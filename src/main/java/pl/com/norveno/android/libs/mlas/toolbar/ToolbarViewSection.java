package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * The sections of the toolbar.
 */
public enum ToolbarViewSection {
	FOREST_TOOLS,
	MAP_TOOLS
}
