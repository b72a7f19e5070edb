package pl.com.norveno.android.amldata.dataimport;

/**
 * Receives the progress texts and the outcome of a data import.
 */
public interface AMLDatabaseImportFeedback {

	void onImportProgress(String info);

	void onImportFinish(AMLDatabaseImportResult result);
}
