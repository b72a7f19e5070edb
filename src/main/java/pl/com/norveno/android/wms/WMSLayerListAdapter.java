package pl.com.norveno.android.wms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The layers of a WMS server, each with a check box; a tap on a row ticks or unticks its layer.
 */
public class WMSLayerListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private final Context context;
	private final List<WmsServerLayer> layers;
	private final Set<Integer> selectedPositions = new HashSet<Integer>();

	public WMSLayerListAdapter(Context context, Collection<WmsServerLayer> layers) {
		this.context = context;
		this.layers = new ArrayList<WmsServerLayer>(layers);
	}

	/**
	 * The names of the ticked layers in list order, comma separated, as the LAYERS parameter of
	 * GetMap takes them; empty when none is ticked.
	 */
	public String getSelectedLayers() {
		StringBuilder selectedLayers = new StringBuilder();
		for (int i = 0; i < layers.size(); i++) {
			if (selectedPositions.contains(i)) {
				if (selectedLayers.length() > 0) {
					selectedLayers.append(',');
				}
				selectedLayers.append(layers.get(i).getName());
			}
		}
		return selectedLayers.toString();
	}

	@Override
	public int getCount() {
		return layers.size();
	}

	@Override
	public WmsServerLayer getItem(int position) {
		return layers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_multiple_choice, parent, false);
			// The row takes the taps, so the check box only shows the state.
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.list_item_multiple_choice_checkBox);
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
		}
		WmsServerLayer layer = layers.get(position);
		((TextView) convertView.findViewById(R.id.list_item_multiple_choice_text))
				.setText(layer.getTitle() != null ? layer.getTitle() : layer.getName());
		((CheckBox) convertView.findViewById(R.id.list_item_multiple_choice_checkBox))
				.setChecked(selectedPositions.contains(position));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!selectedPositions.remove(position)) {
			selectedPositions.add(position);
		}
		notifyDataSetChanged();
	}
}
