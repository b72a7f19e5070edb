package pl.com.norveno.android.amldata;

/**
 * Hands out the record selection service, which keeps selections in the vector database.
 */
public class RecordSelectionServiceFactory {

	private static final RecordSelectionServiceFactory INSTANCE = new RecordSelectionServiceFactory();

	private final RecordSelectionService service = new DorvoZaRecordSelectionService();

	public static RecordSelectionServiceFactory getInstance() {
		return INSTANCE;
	}

	public RecordSelectionService getService() {
		return service;
	}
}
