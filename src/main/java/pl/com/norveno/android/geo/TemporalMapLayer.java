package pl.com.norveno.android.geo;

import pl.com.norveno.android.drawing.AMLDrawOnCanvas;

/**
 * A layer held in memory and drawn over the map (measurements, selections, goto points).
 */
public interface TemporalMapLayer {

	enum ChangeType {
		ADDED,
		REMOVED,
		UPDATED,
		SELECTION_CHANGED,
		VISIBLE_CHANGED
	}

	/**
	 * What changed in a layer and where.
	 */
	class OnChangeArgument {
		public final MapExtent geometryExtent;
		public final ChangeType changeType;

		public OnChangeArgument(MapExtent geometryExtent, ChangeType changeType) {
			this.geometryExtent = geometryExtent;
			this.changeType = changeType;
		}
	}

	interface OnChangeListener {
		void onChange(TemporalMapLayer sender, OnChangeArgument arg);
	}

	void draw(AMLDrawOnCanvas drawOnCanvas);

	MapExtent getExtent();

	boolean isVisible();

	void setVisible(boolean visible);

	void setOnChangeListener(OnChangeListener onChangeListener);

	/**
	 * Transforms every geometry of the layer into the target system of the transformation.
	 */
	void transformGeometry(SRSTransformation srsTransformation);
}
