/*
 * Shows each MapLayer as a checkbox row labelled with its name and ticked when the layer is
 * visible. Rows are recycled through a ViewHolder stored in the view's tag. A click turns the
 * layer's stored type string into a Layer.LayerType and passes the layer and its type to the
 * listener, which does the persisting; the adapter only displays the list.
 */
package pl.com.norveno.android.apps.mlas.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import pl.com.norveno.android.apps.mlas.R;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

public class SimpleMapLayerListAdapter extends ArrayAdapter<MapLayer> {

    private final SimpleMapLayerListEventListener listener;

    public interface SimpleMapLayerListEventListener {
        void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType type);
    }

    public SimpleMapLayerListAdapter(Context context, SimpleMapLayerListEventListener listener) {
        super(context, R.layout.list_item_simple_map_layer);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MapLayer layer = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflating happens only for new rows; recycled rows reuse the cached checkbox from
            // the tag.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple_map_layer, parent, false);
            // set view holder
            holder = new ViewHolder();
            holder.chk = (CheckBox) convertView.findViewById(R.id.layers_row_isSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // display values
        holder.chk.setText(layer.getName());
        holder.chk.setChecked(layer.isVisible());
        // A new listener is bound on every call because a recycled row may now show a different
        // layer, and the old listener would act on the wrong MapLayer.
        MapLayerClickListener mapLayerClickListener = new MapLayerClickListener(layer);
        holder.chk.setOnClickListener(mapLayerClickListener);
        return convertView;
    }

    private class ViewHolder {

        public CheckBox chk;

    }

    private class MapLayerClickListener implements View.OnClickListener {
        private final MapLayer mapLayer;

        public MapLayerClickListener(MapLayer mapLayer) {
            this.mapLayer = mapLayer;

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layers_row_isSelected:
                    // The stored type string must exactly match a LayerType constant name, because
                    // valueOf throws IllegalArgumentException for any other value.
                    Layer.LayerType type = Layer.LayerType.valueOf(mapLayer.getLayer().getType());
                    // The checkbox has already changed its own checked state here, and the
                    // listener flips the model's visibility to match.
                    listener.onMapLayerVisibilityChanged(mapLayer, type);
                    break;

            }
        }

    }

}
