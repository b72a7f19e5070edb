/*
 * List fragment where the user picks the base for a new map and gives it a name. Row 0 is a blank
 * entry with an EPSG label, and the TMS and WMTS layers loaded by a background query follow it.
 * List positions are therefore one ahead of adapter items. Next validates the choice and the name,
 * then reports either the blank choice with its EPSG or the chosen layer to the host activity,
 * which onAttach requires to implement the listener.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.EPSGPickerDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapLayerConfigTmsWmtsFragment extends ListFragment implements
		View.OnClickListener {

	private static final String TAG = MapLayerConfigTmsWmtsFragment.class.getSimpleName();

	public interface MapLayerConfigTmsSelectedListener {
		MetaDatabaseHelper getHelper();

		void onTmsOrWmtsSelected(Layer layer, String mapName);

		void onNoTmsSelected(int crs, String mapName);
	}

	/**
	 * Set in onAttach; supplies the database helper for the query and receives the user's choice.
	 */
	private MapLayerConfigTmsSelectedListener listener;
	private TmsWmtsListAdapter adapter;

	private ListView listView;
	private EditText mapNameInput;
	/**
	 * Null until the blank row is first built by the adapter, hence the guard in onEpsgSelected.
	 */
	private TextView epsgInput;
	/**
	 * Stays 0 until the blank row is first built, which sets it to the project EPSG.
	 */
	private int selectedEpsg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_layer_config_tms,
				container, false);
		view.findViewById(R.id.next).setOnClickListener(this);
		mapNameInput = (EditText) view.findViewById(R.id.map_name);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = getListView();
		// Single choice makes getCheckedItemPosition return one row, or -1 when none is checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		new GetTmsAndWmtsLayersTask().execute();
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		try {
			listener = (MapLayerConfigTmsSelectedListener) a;
		} catch (ClassCastException e) {
			throw new IllegalStateException(a.toString()
					+ " must implement MapLayerConfigTmsSelectedListener");
		}
	}

	public void onEpsgSelected(int epsg) {
		if (epsgInput != null) {
			epsgInput.setText(getString(R.string.current_epsg_prefix) + " " + String.valueOf(epsg));
		}
		selectedEpsg = epsg;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tms_epsg) {
			// Tapping the EPSG label also checks the blank row, since the EPSG applies only to
			// that choice.
			listView.setItemChecked(0, true);
			EPSGPickerDialog epsgPickerDialog = new EPSGPickerDialog();
			epsgPickerDialog.show(getFragmentManager(), "dialog");
		} else if (v.getId() == R.id.next) {
			int selectedPosition = listView.getCheckedItemPosition();
			if (selectedPosition == -1) {
				Toast.makeText(getActivity(),
						getString(R.string.error_select_tms), Toast.LENGTH_SHORT)
						.show();
			} else if (mapNameInput.getText().toString().isEmpty()) {
				mapNameInput.setError(getString(R.string.map_name_error));
			} else {
				getActivity().setTitle(R.string.map_layer_config);
				// Position 0 is the blank entry; any other position maps to adapter item position
				// minus 1, e.g. list row 3 is item 2.
				if (selectedPosition == 0) {
					listener.onNoTmsSelected(selectedEpsg, mapNameInput
							.getText().toString());
				} else if (adapter != null) {
					Layer layer = adapter.getItem(selectedPosition - 1);
					listener.onTmsOrWmtsSelected(layer, mapNameInput.getText()
							.toString());
				}
			}
		}

	}

	private class GetTmsAndWmtsLayersTask extends
			AsyncTask<Void, Void, List<Layer>> {

		@Override
		protected List<Layer> doInBackground(Void... params) {
			List<Layer> result;
			try {
				Dao<Layer, Integer> layerDao = listener.getHelper()
						.getDaoFor(Layer.class);
				result = layerDao
						.queryBuilder()
						.where()
						.eq("type", Layer.LayerType.TMS.toString())
						.or()
						.eq("type", Layer.LayerType.WMTS.toString())
						.query();

			} catch (SQLException e) {
				Log.e(TAG, "Cannot retrieve TMS and WMTS list: "
						+ e.getMessage());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<Layer> result) {
			// Nothing is shown if the query failed or the fragment is no longer attached.
			if (result == null || getActivity() == null) {
				return;
			}
			adapter = new TmsWmtsListAdapter(getActivity(), result);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setListAdapter(adapter);
					// The blank row is preselected only when at least one TMS or WMTS layer was
					// found; otherwise nothing is checked and Next shows the error toast.
					if (!result.isEmpty()) {
						listView.setItemChecked(0, true);
					}
				}
			});
		}
	}

	private class TmsWmtsListAdapter extends ArrayAdapter<Layer> {

		private View blankTmsView;

		public TmsWmtsListAdapter(Context c, List<Layer> tmsList) {
			// Created without items and filled by addAll; getCount adds one for the blank row,
			// e.g. 2 layers give 3 rows.
			super(c, R.layout.list_item_tms, R.id.tms_name);
			addAll(tmsList);
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			return count + 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row, including the blank entry, stays selectable.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view;
			// Layer rows reuse convertView except when it is the cached blank view, which has a
			// different layout and is inflated anew.
			if (position > 0) {
				view = convertView;
				if (view == null || blankTmsView == view) {
					view = inflater.inflate(R.layout.list_item_tms, parent, false);
				}
				TextView label = (TextView) view.findViewById(R.id.tms_name);
				Layer item = getItem(position - 1);
				label.setText(item.getName());
			} else {
				// The blank view is inflated once and kept; on that first build it wires
				// epsgInput, shows the project EPSG and listens for taps on the label.
				if (blankTmsView == null) {
					blankTmsView = inflater.inflate(
							R.layout.list_item_tms_blank, parent, false);
					epsgInput = (TextView) blankTmsView
							.findViewById(R.id.tms_epsg);
					onEpsgSelected(AppProperties.getInstance().getProjectEpsg());
					epsgInput.setOnClickListener(MapLayerConfigTmsWmtsFragment.this);
				}
				view = blankTmsView;
			}
			return view;
		}

	}

}
