package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Stores selections of records. The ids passed to getSelection and removeSelection are
 * RecordSelectionInfo.selectionId values.
 */
public interface RecordSelectionService {
	
	/**
	 * Adds record selection
	 * @param selectionInfo selection metadata
	 * @param guids identifiers of elements that are members of selection
	 * @return RecordSelectionInfo of the added selection
	 */
	public abstract RecordSelectionInfo addSelection(RecordSelectionInfo selectionInfo, Collection<Long> guids);
	
	/**
	 * Obtains selection metadata
	 * @param selectionId unique identifier of the selection
	 * @return metadata
	 */
	public abstract RecordSelectionInfo getSelection(long selectionId);
	
	/**
	 * Obtains selections limited by provided maxResults
	 * @param maxResults limit of results returned
	 * @return metadata
	 */
	public abstract Collection<RecordSelectionInfo> getSelectionList(int maxResults);

	/**
	 * Obtains most recent selection ID
	 * @return ID of most recent selection
	 */
	public abstract Long getLastSelectionId();
	
	/**
	 * Removes single selection
	 * @param selectionId ID of selection to remove
	 */
	public abstract void removeSelection(long selectionId);
	
	/**
	 * Removes all selections
	 */
	public abstract void clearSelection();

}
