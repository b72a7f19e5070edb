package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

/**
 * What the import steps take from the running import: its resources (SQL scripts, texts), its
 * progress reporting and the predefined layer styles.
 */
public interface AMLDatabaseImportContext {

	String getResourceEntryName(int resId);

	String getStringResources(int stringResId);

	String getTextFromRawResources(int rawResId);

	void publishProgress(String info);

	List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions();
}
