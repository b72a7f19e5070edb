package pl.com.norveno.android.geo;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Holds the current record selection and a single change listener. A null selectionInfo means the
 * selection is empty.
 */
public class SelectionLayerManager {

    /**
     * Interfejs słuchacza zmiany w obiekcie zaznaczenia.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChange(SelectionLayerManager sender);
    }

    /**
     * Informacja o obiektach wyróżnionych
     */
	private RecordSelectionInfo selectionInfo;
	
	/**
	 * Słuchacz zmian obiektu zaznaczenia
	 */
	private OnSelectionChangeListener onSelectionChangeListener = null;
	
	/**
	 * Konstruktor domyślny.
	 */
	public SelectionLayerManager() {
		
	}

	private static final String SELECTION_COLOR = "#FFB020";
	private static final int SELECTION_FILL_OPACITY = 32;
	private static final float SELECTION_LINE_WIDTH = 2.0f;
	
	/**
	 * Czyści zaznaczenie.
	 */
	public void clearSelection() {
		// The listener fires only when a selection was actually cleared. Clearing an empty
		// selection is silent.
		if (selectionInfo != null) {
			selectionInfo = null;
			raiseOnSelectionChange();
		}
	}

	/**
	 * Pobiera zasięg zaznaczenia.
	 * 
	 * @return Zasięg jako {@link MapExtent}.
	 */
	public MapExtent getSelectionExtent() {
		if (selectionInfo != null) {
			// Returns null when nothing is selected.
			return LayerUtils.getSelectionExtent(selectionInfo);
		}
		return null;
	}
	
	/**
	 * Pobiera obiekt potrzebny do ustawienia reakcji na zmiane obiektu zaznaczenia
	 */
	public OnSelectionChangeListener getOnSelectionChangeListener() {
		return onSelectionChangeListener;
	}
	
	/**
	 * Pobiera wartość informującą czy obiekt zaznaczenia jest pusty
	 */
	public boolean isSelectionEmpty() {
		return selectionInfo == null;
	}
	
	/**
	 * Umożliwia ustawienie obiektu wykorzystywanego przy zmianie obiektu zaznaczenia
	 */
	public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
		// Replaces any previous listener; null turns notifications off.
		this.onSelectionChangeListener = onSelectionChangeListener;
	}
	
	public RecordSelectionInfo getSelectionInfo() {
		return selectionInfo;
	}
	
	/**
	 * Ustawia obiekty zaznaczenia na podstawie danych odszukanych w bazie.
	 * 
	 * @param selectionId
	 */
	public void setRecordSelection(long selectionId) {
		RecordSelectionService recordSelectionService = RecordSelectionServiceFactory.getInstance().getService();
		RecordSelectionInfo selectionInfo = recordSelectionService.getSelection(selectionId);
		// An unknown id is a hard error, and the current selection stays unchanged.
		if (selectionInfo == null) {
			throw new IllegalStateException(String.format("Unexpected null result on selection id=%d.", selectionId));
		}
		this.selectionInfo = selectionInfo;
		raiseOnSelectionChange();
	}

	/**
	 * Ustawia obiekty zaznaczenia.
	 * 
	 * @param selectionInfo
	 *            Zbiór obiektów wybranych.
	 */
	public void setSelection(RecordSelectionInfo selectionInfo) {
		setSelection(selectionInfo, true);
	}
	
	/**
	 * Ustawia obiekty zaznaczenia.
	 * 
	 * @param selectionInfo
	 *            Zbiór obiektów wybranych.
	 * @param refreshView flaga definiująca czy wywołać utworzenie nowego widoku dla zaznaczenia
	 */
	public void setSelection(RecordSelectionInfo selectionInfo, boolean refreshView) {
		// Null is accepted and empties the selection. When refreshView is true the listener fires
		// even if the value did not change.
		this.selectionInfo = selectionInfo;
		if (refreshView)
			raiseOnSelectionChange();
	}
	
	/**
	 * Tworzy symbolizację poligonów dla zaznaczonych obiektów.
	 * 
	 * @return Symbolizacja zaznaczenia.
	 */
	public PolygonSymbolizer createPolygonSymbolizer() {

		// Every call builds a new symbolizer, so callers may modify it freely.
		PolygonSymbolizer poly = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill polyFill = new Fill();
		polyFill.setFillColor(SELECTION_COLOR);
		polyFill.setFillOpacity(SELECTION_FILL_OPACITY);
		poly.setFill(polyFill);
		Stroke polyLineStroke = new Stroke();
		polyLineStroke.setStrokeWidth(SELECTION_LINE_WIDTH);
		polyLineStroke.setStrokeColor(SELECTION_COLOR);
		poly.setStroke(polyLineStroke);

		return poly;
	}
	
	/**
	 * Powiadamia o zmianie w obiektach wyróżnionych przy pomocy obiketu słuchacza.
	 */
	private void raiseOnSelectionChange() {
		if (onSelectionChangeListener != null) {
			onSelectionChangeListener.onSelectionChange(this);
		}
	}
}
