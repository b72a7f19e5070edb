package pl.com.norveno.android.settings;

/**
 * Factory of the settings update items; a release registers the one it uses at start.
 */
public class SettingsUpdateItemFactory {

	public static final SettingsUpdateItemFactory DEFAULT_INSTANCE = new SettingsUpdateItemFactory();

	private static SettingsUpdateItemFactory instance = DEFAULT_INSTANCE;

	public static void registerInstance(SettingsUpdateItemFactory factory) {
		instance = factory;
	}
}
