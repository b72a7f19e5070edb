/*
 * Collects the settings for a SILP download and hands them to SilpDownloadService as one
 * SilpImportConfig. onCreate builds a multiple-choice list from the visible import options and
 * finds the date, forest-range and update fields. onClick reads that input into importConfig, then
 * starts and binds the service. The connection callback passes the config to the service, drops
 * the binding and closes the screen. The incoming intent must carry the connection settings as the
 * serializable extra "silpConfig".
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Picks what a SILP project holds: the data parts (the stand description and records by default),
 * the date range of the dated ones in days back from today, the forest ranges (all when none are
 * named) and whether only an update is wanted. Download hands it to SilpDownloadService, which
 * goes on in the background.
 */
public class SilpImportActivity extends Activity implements View.OnClickListener {

	private static final String TAG = SilpImportActivity.class.getSimpleName();

	private SilpConfiguration silpConfig;

	/**
	 * Fixed when the activity is built; its order gives the list positions that onCreate checks
	 * and onClick reads back, so index i of the list is always visibleOptions.get(i).
	 */
	private final List<SilpImportOptions> visibleOptions = SilpImportOptions.getVisible();

	private ListView optionsList;

	private EditText fromDateEdit;

	private EditText toDateEdit;

	private EditText forestriesEdit;

	private CheckBox updateCheckBox;

	/**
	 * Written in onClick before bindService, and read in onServiceConnected once the binder
	 * arrives, so the connection always sends the config of the latest tap.
	 */
	private SilpImportConfig importConfig;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((SilpDownloadService.LocalBinder) binder).getService().addTask(importConfig);
			// Drops the binding as soon as the task is queued; the service keeps running because
			// onClick also called startService.
			unbindService(this);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.silp_import_activity);
		silpConfig = (SilpConfiguration) getIntent().getSerializableExtra("silpConfig");
		String[] optionNames = getResources().getStringArray(R.array.silp_import_option_names);
		List<String> labels = new ArrayList<String>();
		for (SilpImportOptions option : visibleOptions) {
			// Labels are looked up by enum ordinal, so the string array must list a name for every
			// option, hidden ones included, in declaration order.
			labels.add(optionNames[option.ordinal()]);
		}
		optionsList = (ListView) findViewById(R.id.silp_import_options);
		optionsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		optionsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < visibleOptions.size(); i++) {
			// Each option's selected flag sets its starting tick.
			optionsList.setItemChecked(i, visibleOptions.get(i).selected);
		}
		fromDateEdit = (EditText) findViewById(R.id.silp_import_from_date);
		toDateEdit = (EditText) findViewById(R.id.silp_import_to_date);
		forestriesEdit = (EditText) findViewById(R.id.silp_import_forestries);
		updateCheckBox = (CheckBox) findViewById(R.id.silp_import_update);
		findViewById(R.id.silp_import_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		List<SilpImportOptions> selectedLayers = new ArrayList<SilpImportOptions>();
		// Positions the user never touched are absent from the sparse array, and get(i) returns
		// false for them.
		SparseBooleanArray checked = optionsList.getCheckedItemPositions();
		for (int i = 0; i < visibleOptions.size(); i++) {
			if (checked.get(i)) {
				selectedLayers.add(visibleOptions.get(i));
			}
		}
		// the options always sent, which the user does not pick
		List<SilpImportOptions> dataOptions = SilpImportOptions.getSelected();
		// Drops every visible option, so only the preset defaults the list does not show are left;
		// the ticked visible ones travel separately as selectedLayers.
		dataOptions.removeAll(visibleOptions);
		List<String> forestries = new ArrayList<String>();
		// Splits on commas and trims, skipping blank pieces: " 01, ,02" gives ["01", "02"], and an
		// empty field gives an empty list.
		for (String forestry : forestriesEdit.getText().toString().split(",")) {
			if (!StringUtils.isNullOrEmpty(forestry.trim())) {
				forestries.add(forestry.trim());
			}
		}
		importConfig = new SilpImportConfig(silpConfig, updateCheckBox.isChecked(), getDays(fromDateEdit),
				getDays(toDateEdit), selectedLayers, dataOptions, forestries);
		Log.d(TAG, "Asking " + silpConfig.getAddress() + " for " + selectedLayers + " of " + silpConfig.getDbName());
		// started as well as bound, so that the download outlives this screen
		Intent serviceIntent = new Intent(this, SilpDownloadService.class);
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Days back from today; an empty field is today.
	 */
	private static int getDays(EditText edit) {
		String days = edit.getText().toString().trim();
		// Trims before parsing, so " 30 " gives 30 days back.
		return StringUtils.isNullOrEmpty(days) ? 0 : Integer.valueOf(days);
	}
}
