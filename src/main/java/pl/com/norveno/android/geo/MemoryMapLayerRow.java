package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

/**
 * One row of a MemoryMapLayer: a geometry, an optional tag and the selection state.
 */
public class MemoryMapLayerRow<G extends Geometry, T> {

	public final G geometry;
	public final T tag;
	public boolean selected;

	public MemoryMapLayerRow(G geometry) {
		this(geometry, null);
	}

	public MemoryMapLayerRow(G geometry, T tag) {
		this.geometry = geometry;
		this.tag = tag;
		this.selected = false;
	}

	/**
	 * Copy of row with another geometry; tag and selection are kept.
	 */
	public MemoryMapLayerRow(MemoryMapLayerRow<G, T> row, G geometry) {
		this(geometry, row.tag);
		this.selected = row.selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
