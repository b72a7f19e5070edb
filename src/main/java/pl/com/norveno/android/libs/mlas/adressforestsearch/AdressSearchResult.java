package pl.com.norveno.android.libs.mlas.adressforestsearch;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;

/**
 * The selection stored by an address search; empty when nothing was stored or it holds no record.
 */
public class AdressSearchResult {

    public final RecordSelectionInfo selectionInfo;
    private final boolean empty;

    public AdressSearchResult(RecordSelectionInfo selectionInfo) {
        this.selectionInfo = selectionInfo;
        if (selectionInfo == null || selectionInfo.selectionId == null) {
            empty = true;
        } else {
            // the stored selection tells how many records it holds
            RecordSelectionInfo stored = RecordSelectionServiceFactory.getInstance().getService()
                    .getSelection(selectionInfo.selectionId);
            empty = stored == null || stored.itemsCount == null || stored.itemsCount == 0;
        }
    }

    public boolean isEmpty() {
        return empty;
    }
}
