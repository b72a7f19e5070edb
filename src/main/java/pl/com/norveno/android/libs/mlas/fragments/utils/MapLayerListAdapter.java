/*
 * Binds MapLayer items to recycled list rows, each with a visibility checkbox, an options button
 * and an attributes button, and passes taps on them to the MapLayerListEventListener given at
 * construction. getView inflates a row only when no recycled view is supplied and caches its
 * widgets in a ViewHolder kept as the view's tag. It then refills the text, the checked state and
 * the click handlers for the current item. One MapLayerClickListener per bind holds the item and
 * routes each tap by widget id to one of the three callbacks.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class MapLayerListAdapter extends ArrayAdapter<MapLayer> {

	private final MapLayerListEventListener listener;
	private final boolean showAttributesIcon;

	/**
	 * Shows the attributes button by default.
	 */
	public MapLayerListAdapter(Context context, MapLayerListEventListener listener) {
		this(context, listener, true);
	}

	public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean showAttributesIcon) {
		// The adapter starts with no items; getView inflates this same layout id itself.
		super(context, R.layout.list_item_map_layer);
		this.listener = listener;
		this.showAttributesIcon = showAttributesIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MapLayer mapLayer = getItem(position);
		final ViewHolder holder;

		// Widgets are looked up only for a freshly inflated row; a recycled row already carries
		// its ViewHolder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.list_item_map_layer, parent, false);

			holder = new ViewHolder();
			holder.chk = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
			holder.optionsButton = (ImageButton) convertView.findViewById(R.id.layers_row_options_button);
			holder.attributesButton = (ImageButton) convertView.findViewById(R.id.layers_row_attributes_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.chk.setText(mapLayer.getName());
		holder.chk.setChecked(mapLayer.isVisible());
		// A new listener is made on every bind, so a recycled row reports the item it shows now
		// rather than the one it showed before.
		MapLayerClickListener clickListener = new MapLayerClickListener(mapLayer);
		holder.chk.setOnClickListener(clickListener);
		holder.optionsButton.setOnClickListener(clickListener);
		if (showAttributesIcon) {
			holder.attributesButton.setOnClickListener(clickListener);
		} else {
			// The flag is final, so every row of one adapter takes the same branch.
			holder.attributesButton.setVisibility(View.GONE);
		}

		return convertView;
	}

	public interface MapLayerListEventListener {
		public void onMapLayerVisibilityChanged(MapLayer mapLayer,
				Layer.LayerType layerType);

		public void onMapLayerOptionsClicked(MapLayer mapLayer);

		public void onMapLayerEditClicked(MapLayer mapLayer);
	}

	private class ViewHolder {
		public CheckBox chk;
		public ImageButton optionsButton;
		public ImageButton attributesButton;
	}

	private class MapLayerClickListener implements View.OnClickListener {

		private final MapLayer mapLayer;

		public MapLayerClickListener(MapLayer mapLayer) {
			super();
			this.mapLayer = mapLayer;
		}

		public void onClick(View v) {
			if (v.getId() == R.id.layers_row_isSelected) {
				// valueOf throws IllegalArgumentException when the layer's stored type string
				// names no LayerType constant.
				Layer.LayerType layerType = Layer.LayerType.valueOf(mapLayer.getLayer().getType());
				listener.onMapLayerVisibilityChanged(mapLayer, layerType);
			} else if (v.getId() == R.id.layers_row_options_button) {
				listener.onMapLayerOptionsClicked(mapLayer);
			} else if (v.getId() == R.id.layers_row_attributes_button) {
				listener.onMapLayerEditClicked(mapLayer);
			}
		}
	}
}
