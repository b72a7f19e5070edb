package pl.com.norveno.android.amldata.dataimport;

/**
 * Makes the task that imports the shapefiles of a data package.
 */
public abstract class ShpFileImportTaskFactory {

	public abstract ShpFileImportTask createTask();

	public static ShpFileImportTaskFactory getInstance() {
		return ShpFileImportTask.DEFAULT_FACTORY;
	}
}
