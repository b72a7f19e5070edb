/*
 * Builds a settings dialog where the user picks one of the registered GPS sources, turns position
 * tracking and the GPS info panel on or off, and opens the chosen source's configuration dialog.
 * onCreateDialog adds one radio button per registered component, checks the injected
 * GpsMapComponent's current source, and attaches the radio change listener only once the dialog is
 * shown, so that initial check does not count as a user choice. Picking a source that needs
 * configuration but lacks it opens its config dialog. When that dialog closes,
 * onDismissConfigDialog falls back to the default source unless an internal GPS variant is
 * selected. setGpsComponent must be called before the dialog is created.
 */
package pl.com.norveno.android.gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GPSDialog extends DialogFragment implements GpsComponentConfigDialogFeedback {
	static final String TAG = GPSDialog.class.getSimpleName();
	static final boolean DEBUG = false;
	private GpsMapComponent gpsMapComponent = null;
	private RadioButton[] radioButtons;
	private RadioGroup gpsMode;
	private Button configButton;
	private CheckBox positionTracking;
	private CheckBox gpsInfoPanel;
	/**
	 * View ids that let the shared click listener tell the two checkboxes apart.
	 */
	private final static int CHECKBOX_POS_TRACK = 1;
	private final static int CHECKBOX_INFO_PANEL = 2;
	/**
	 * Tag under which the config dialog is added, so showGpsConfig can find and remove an earlier
	 * instance.
	 */
	private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";

	public GPSDialog() {}

	public void setGpsComponent(GpsMapComponent gpsComponent) {
		this.gpsMapComponent = gpsComponent;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.gps_settings1, null);
		ArrayList<GpsComponent> components = GpsComponentFactory.getInstance().getRegisteredGpsComponents();
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.gps_settings_linearLayout);
		// Sized to the registered component list, so index i of the array matches component i.
		radioButtons = new RadioButton[components.size()];
		gpsMode = new RadioGroup(getActivity());
		gpsMode.setOrientation(LinearLayout.VERTICAL);
		// Each radio button uses its component's name resource id as view id

		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = new RadioButton(getActivity());
			// Using the name resource id as the view id lets a checkedId be mapped back to a
			// component through getGpsComponentByResId, and lets checkGpsSource match buttons by
			// getNameResId.
			radioButtons[i].setId(components.get(i).getNameResId());
			radioButtons[i].setText(components.get(i).getNameResId());
			gpsMode.addView(radioButtons[i]);
		}
		linearLayout.addView(gpsMode);

		// Runs before configButton exists, so its updateUi call changes nothing yet; the button's
		// visibility is set when the dialog is shown.
		checkGpsSource(gpsMapComponent.getGpsComponent());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.gps_localization_title);

		positionTracking = new CheckBox(getActivity());
		positionTracking.setText(R.string.positionTracking);
		positionTracking.setOnClickListener(positionTrackingListener);
		positionTracking.setChecked(gpsMapComponent.isTrackingEnabled());
		positionTracking.setId(CHECKBOX_POS_TRACK);
		linearLayout.addView(positionTracking);

		// The info panel checkbox is created only when the factory reports it available; otherwise
		// gpsInfoPanel stays null.
		if (GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
			gpsInfoPanel = new CheckBox(getActivity());
			gpsInfoPanel.setText(R.string.gps_info_panel);
			gpsInfoPanel.setId(CHECKBOX_INFO_PANEL);
			gpsInfoPanel.setOnClickListener(positionTrackingListener);
			gpsInfoPanel.setChecked(AppProperties.getInstance().getGpsInfoPanelVisibility());
			linearLayout.addView(gpsInfoPanel);
		}

		configButton = new Button(getActivity());
		configButton.setText(R.string.gps_module_config);
		configButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing for a source without config, although updateUi normally hides the
				// button in that case.
				if (gpsMapComponent.hasConfig()) {
					showGpsConfig();
				}
			}
		});
		linearLayout.addView(configButton);

		builder.setView(view);

		// A null listener makes the close button only dismiss the dialog.
		builder.setNeutralButton(R.string.close, null);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				gpsMode.setOnCheckedChangeListener(changeListener);
				// This is the first updateUi call that finds configButton created, so the config
				// button's visibility for the initially checked source is set here.
				updateUi();
			}
		});
		return dialog;
	}

	private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId is a name resource id assigned in onCreateDialog; the factory resolves it
			// to the component that becomes the map component's source.
			gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getGpsComponentByResId(checkedId));
			// The config dialog opens by itself only when the new source needs config and has none
			// yet.
			if (gpsMapComponent.hasConfig() && !gpsMapComponent.isConfigured()) {
				showGpsConfig();
			}
			updateUi();
		}
	};

	View.OnClickListener positionTrackingListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Both checkboxes share this listener, and the view id decides which setting is
			// written. Tracking goes through the map component, while info panel visibility is
			// stored directly in AppProperties.
			if (v.getId() == CHECKBOX_POS_TRACK) {
				addTrackingToPrefs(positionTracking.isChecked());
			} else if (v.getId() == CHECKBOX_INFO_PANEL) {
				AppProperties.getInstance().setGpsInfoPanelVisibility(((CheckBox) v).isChecked());
			}
		}
	};

	/**
	 * Checks the button whose id equals the component's name resource id. If no button matches,
	 * none is checked, but the source is still set.
	 */
	private void checkGpsSource(GpsComponent gpsComponent) {
		for (RadioButton rb : radioButtons) {
			if (gpsComponent.getNameResId() == rb.getId()) {
				rb.setChecked(true);
				break;
			}
		}
		gpsMapComponent.setLocalizationSource(gpsComponent);
		updateUi();
	}

	/**
	 * Callback run when the config dialog closes. If the source is still unconfigured and is not
	 * one of the two internal GPS variants, the user sees a toast and the default source is
	 * restored. Because the change listener is attached by now, re-checking the default's button
	 * also runs changeListener.
	 */
	public void onDismissConfigDialog() {
		if (!gpsMapComponent.isConfigured() && gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea) {
			Toast.makeText(getActivity(), R.string.gps_not_configured, Toast.LENGTH_LONG).show();
			gpsMapComponent.setLocalizationSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
			checkGpsSource(GpsComponentFactory.getInstance().getDefaultGpsComponent());
		}
		updateUi();
	}

	private void updateUi() {
		// The null checks cover calls made while onCreateDialog is still building the view, before
		// configButton exists.
		if (gpsMapComponent != null && configButton != null) {
			if (gpsMapComponent.hasConfig()) {
				configButton.setVisibility(View.VISIBLE);
			} else {
				configButton.setVisibility(View.GONE);
			}
		}
	}

	private void showGpsConfig() {
		// The map component supplies the dialog and gets this fragment as its dismiss feedback
		// target.
		DialogFragment dialog = gpsMapComponent.getConfigDialog(this);
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		Fragment dlgFragment = fm.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
		// Removing any fragment already under the tag in the same transaction keeps at most one
		// config dialog open.
		if (dlgFragment != null) {
			trans.remove(dlgFragment);
		}
		trans.add(dialog, GPS_CONFIG_DIALOG_TAG);
		// Unlike commit, commitAllowingStateLoss does not throw if the activity state was already
		// saved; the transaction can then be lost when the state is restored.
		trans.commitAllowingStateLoss();
	}

	/**
	 * Passes the state of the position tracking option to the map component
	 * 
	 * @param b
	 *            - <code>true</code> if option is checked
	 */
	private void addTrackingToPrefs(boolean b) {
		gpsMapComponent.setTrackingEnabled(b);
	}

}
