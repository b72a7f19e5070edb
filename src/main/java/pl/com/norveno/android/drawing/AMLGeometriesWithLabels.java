package pl.com.norveno.android.drawing;

import java.util.List;

import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Pairs label data with their text symbolizers. Both lists are kept as passed, not copied.
 */
public final class AMLGeometriesWithLabels {

	public final List<AMLLabelData> labelDataList;
	public final List<TextSymbolizer> textSymbolizers;

	/**
	 * Instantiates a new geometries with labels.
	 * 
	 * @param labelDataList
	 *            the labelDataList
	 * @param textSymbolizers
	 *            the text symbolizers
	 */
	public AMLGeometriesWithLabels(List<AMLLabelData> labelDataList, List<TextSymbolizer> textSymbolizers) {
		this.labelDataList = labelDataList;
		this.textSymbolizers = textSymbolizers;
	}

}
