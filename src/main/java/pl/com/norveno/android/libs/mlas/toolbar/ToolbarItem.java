package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * An item of the toolbar or of the context ring: its icon and title. What it starts comes from
 * MapToolStarter and ContextToolStarter.
 */
public abstract class ToolbarItem {

	public final int imageResId;
	public final int titleResId;

	protected ToolbarItem(int imageResId, int titleResId) {
		this.imageResId = imageResId;
		this.titleResId = titleResId;
	}

	public String getToolName() {
		return getClass().getSimpleName();
	}
}
