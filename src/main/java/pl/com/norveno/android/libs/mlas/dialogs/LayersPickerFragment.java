/*
 * Shows a dialog that lists every map layer from the shared map schema as a checkbox row, with the
 * currently visible layers pre-checked. The fragment builds the selection list in loadLayers and
 * hands that same list to LayersAdapter, whose click handlers add and remove layers in place. When
 * the dialog is cancelled or dismissed, the host activity gets the resulting list through
 * LayersPickerDialogListener, with null as the second argument. Flags keep that report to one per
 * close and put off a dismiss requested after the state was saved until the fragment resumes.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * It's a simple base class for creating and displaying
 * {@link Dialog Dialogs} to pick a {@link MapLayer}s from a list of active maps'
 * layers.
 * 
 */
public class LayersPickerFragment extends SherlockDialogFragment {

	protected List<MapLayer> layersList;
	protected List<MapLayer> selectedLayersList;
	protected ListView layersListView;
	private LayersAdapter layersAdapter;
	private boolean wasDismissed = false;
	private boolean wasSavedInstanceState = false;
	private boolean wasCanceled = false;

	/**
	 * The host activity must implement this, since onCancel and onDismiss cast getActivity() to it
	 * and a non-implementing activity would make that cast throw.
	 */
	public interface LayersPickerDialogListener {
		void onFinishLayersPickerDialog(List<MapLayer> inputList,
				List<MapLayer> outputList);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.layers_dialog_title);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View rootView = inflater.inflate(R.layout.layers_picker_fragment, null);

		loadLayers();

		layersAdapter = new LayersAdapter();
		layersListView = (ListView) rootView.findViewById(R.id.layersList);
		// The adapter holds the same list objects as this fragment, so checkbox clicks change
		// selectedLayersList directly and no copy-back step is needed.
		layersAdapter.addItems(layersList, selectedLayersList);
		layersListView.setAdapter(layersAdapter);

		// The neutral button has no listener of its own, so pressing it only closes the dialog,
		// and the selection is then reported through onDismiss.
		builder.setView(rootView)
				.setNeutralButton(R.string.close, null);

		AlertDialog dialog = builder.create();
		// A touch outside the dialog cancels it and runs onCancel before onDismiss.
		dialog.setCanceledOnTouchOutside(true);
		
		MapComponent.getInstance().getMapView();

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Setting the flag before reporting stops the onDismiss that follows a cancel from sending
		// the same selection a second time; onDismiss clears the flag afterwards.
		wasCanceled = true;
		LayersPickerDialogListener activity = (LayersPickerDialogListener) getActivity();
		if (activity != null) {
			activity.onFinishLayersPickerDialog(layersAdapter
					.getSelectedLayers(), null); 
		}
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		LayersPickerDialogListener activity = (LayersPickerDialogListener) getActivity();
		if (activity != null && !wasCanceled) {
			activity.onFinishLayersPickerDialog(layersAdapter
					.getSelectedLayers(), null); 
		}
		wasCanceled = false;
		super.onDismiss(dialog);
	}

	protected void cancelDialog(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	protected void dismissDialog(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Dismissing after onSaveInstanceState would commit a fragment transaction on saved state, so
	 * the request is only recorded here and replayed by onResume.
	 */
	@Override
	public void dismiss() {
		wasDismissed = true;
		if (!wasSavedInstanceState) {
			super.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the flag before replaying lets the deferred dismiss reach super.dismiss() this
		// time.
		wasSavedInstanceState = false;
		if (wasDismissed) {
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		wasSavedInstanceState = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts the selection from the layers whose isVisible() is true. For example, layers A
	 * (visible) and B (hidden) give a selection of [A].
	 */
	protected void loadLayers() {
		layersList = MapComponent.getInstance().getMapSchema()
				.getAllLayers(false);
		selectedLayersList = new ArrayList<MapLayer>();

		for (int i = 0; i < layersList.size(); i++) {
			if (layersList.get(i).isVisible()) {
				selectedLayersList.add(layersList.get(i));
			}
		}
	}

	/**
	 * Shows one checkbox row per layer, checked when selectedLayersList contains that layer, and
	 * keeps that list in step with user clicks.
	 */
	public class LayersAdapter extends BaseAdapter {

		private List<MapLayer> layersList;
		private List<MapLayer> selectedLayersList;
		private LayoutInflater mInflater;

		public LayersAdapter() {

			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItems(List<MapLayer> layersList2,
				List<MapLayer> selectedLayersList2) {
			this.layersList = layersList2;
			this.selectedLayersList = selectedLayersList2;
			notifyDataSetChanged();
		}

		public List<MapLayer> getSelectedLayers() {
			return selectedLayersList;
		}

		@Override
		public int getCount() {
			return layersList.size();
		}

		@Override
		public Object getItem(int index) {
			return layersList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MapLayer mapL = layersList.get(position);
			if (convertView == null) {
				final ViewHolder holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.layers_row, null);

				holder.layer = (CheckBox) convertView
						.findViewById(R.id.layers_row_isSelected);
				holder.layer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						CheckBox cb = (CheckBox) v;

						if (cb.isChecked()) {
							// Each click only flips the state, so a layer is added when it was
							// absent and removed when it was present, which keeps the list free of
							// duplicates.
							selectedLayersList.add(mapL);
						} else {
							selectedLayersList.remove(mapL);
						}

					}
				});

				String description = layersList.get(position).getDescription();
				// Upper-cases the first character, so "roads" becomes "Roads". This requires a
				// non-empty description.
				description = Character.toUpperCase(description.charAt(0))
						+ description.substring(1);
				holder.layer.setText(description);

				if (selectedLayersList.contains(mapL)) {
					holder.layer.setChecked(true);
				} else {
					holder.layer.setChecked(false);
				}

				convertView.setTag(holder);

			} else {
				final ViewHolder holder = (ViewHolder) convertView.getTag();

				String description = layersList.get(position).getDescription();
				description = Character.toUpperCase(description.charAt(0))
						+ description.substring(1);
				holder.layer.setText(description);
				// A recycled row still has the listener of the layer it showed before, so the
				// listener is replaced here to target the layer at this position.
				holder.layer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						CheckBox cb = (CheckBox) v;

						if (cb.isChecked()) {
							selectedLayersList.add(mapL);
						} else {
							selectedLayersList.remove(mapL);
						}

					}
				});

				// setChecked does not fire the OnClickListener, so restoring the state of a
				// recycled row leaves the selection list unchanged.
				if (selectedLayersList.contains(mapL)) {
					holder.layer.setChecked(true);
				} else {
					holder.layer.setChecked(false);
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches the row's checkbox in the view tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public CheckBox layer;
	}
}
