/*
 * Collects a TIFF file and a layer name, hands a raster import to ImporterService and waits for
 * the result over local broadcasts. Pressing OK validates the form, swaps it for a spinner,
 * registers ImportStatusReceiver and only then starts the service. The receiver unregisters itself
 * on "importFinished" or "tableAlreadyExists", then either finishes with RESULT_OK or restores the
 * form and shows a toast. The isDuringImport flag, the spinner text and the picked file are
 * carried across recreation in the saved-instance Bundle, and while the flag is set Back is
 * ignored.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.ImporterService;

public class AddRasterActivity extends Activity
		implements
		View.OnClickListener,
		NewFilePickerDialog.NewOnFilePickedListener {

	private static final String SELECTED_FILE_PARAM = "selectedFile";
	private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
	private static final String IMPORTING_MSG_PARAM = "importingMsg";
	/**
	 * EPSG code of the map's selected CRS, read once in onCreate. The form offers no CRS choice,
	 * so this value is both shown to the user and sent as the "epsg" extra.
	 */
	private int currentEpsg;

	private View spinnerView;
	private View inputFormView;
	private TextView rasterImportMsg;
	private Button selectFileButton;
	private EditText layerNameInput;
	private View okButton;
	private View cancelButton;
	private File selectedFile;
	private boolean isDuringImport;
	private ImportStatusReceiver importStatusReceiver;
	/**
	 * Used with String.matches, which must match the whole string, so ".*" absorbs everything
	 * after the leading digits: "2019ortho" matches, "ortho2019" does not.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes; files above this only get a different spinner message,
	 * the import request is the same.
	 */
	private static final long LARGE_FILE_SIZE = 3 * 1024 * 1024; // 3 MB 

	private static final String TAG = AddRasterActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_raster);

		currentEpsg = AppProperties.getInstance().getSelectedMapCrs();

		spinnerView = findViewById(R.id.raster_input_spinner);
		inputFormView = findViewById(R.id.raster_input_form);
		rasterImportMsg = (TextView) findViewById(R.id.import_raster_msg);
		selectFileButton = (Button) findViewById(R.id.choose_file_btn);
		layerNameInput = (EditText) findViewById(R.id.raster_layer_name);
		selectFileButton.setOnClickListener(this);
		okButton = findViewById(R.id.ok);
		cancelButton = findViewById(R.id.cancel);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		TextView rasterEpsg = (TextView)findViewById(R.id.raster_epsg);
		rasterEpsg.setText(getString(R.string.raster_epsg_info) +
					" " + getString(R.string.current_epsg_prefix) + " " +
					currentEpsg);
		
		// Recreated mid-import: the old instance unregistered its receiver in onDestroy, so a new
		// one is registered here so that the service's result still reaches this instance.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM, false)) {
				isDuringImport = true;
				showImportingFrame(savedInstanceState
						.getString(IMPORTING_MSG_PARAM));
				registerImportStatusReceiver();
			}
			selectedFile = (File) savedInstanceState
					.getSerializable(SELECTED_FILE_PARAM);
			if (selectedFile != null) {
				// Replaying the pick restores the button label, enables the name field and refills
				// the suggested layer name.
				onFilePicked(selectedFile);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is still registered if the activity dies before any result broadcast
		// arrives; unregistering drops LocalBroadcastManager's reference to this instance.
		if (importStatusReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					importStatusReceiver);
			importStatusReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saved only while importing; onCreate reads a missing key as false.
		if (isDuringImport) {
			outState.putBoolean(IS_DURING_IMPORT_PARAM, isDuringImport);
			outState.putString(IMPORTING_MSG_PARAM, rasterImportMsg.getText()
					.toString());
		}

		if (selectedFile != null) {

			outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed during an import so the activity stays alive to receive the result;
		// the finished and failed handlers clear the flag.
		if (!isDuringImport) {
			super.onBackPressed();
		}
	}

	/**
	 * Checks if the table name starts with digit and if it does it prepends it
	 * with "r".
	 */
	private static String normalizeTableName(String tableName) {
		// Example: "3dmap" becomes "r3dmap", "map3d" is returned unchanged.
		return tableName.matches(STARTS_WITH_DIGIT_PATTERN) ? "r" + tableName
				: tableName;
	}

	/**
	 * A missing file fails validation without any field error; only an empty layer name is marked
	 * on the input.
	 */
	private boolean validate() {
		boolean isOk = true;

		if (selectedFile == null) {
			isOk = false;
		}

		if (layerNameInput.getText().length() == 0) {
			layerNameInput.setError(getString(R.string.layer_name_error));
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Runs on the thread that delivered the broadcast, so setResult and finish are posted to the
	 * UI thread.
	 */
	private void rasterImportFinished() {
		isDuringImport = false;
		Log.d(TAG, "Finished importing");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * A null message falls back to the generic add_raster_error string; the form and buttons are
	 * restored so the user can retry.
	 */
	private void rasterImportFailed(final String message) {
		isDuringImport = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				spinnerView.setVisibility(View.GONE);
				inputFormView.setVisibility(View.VISIBLE);
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
				String msg = message;
				if (msg == null) {
					msg = getString(R.string.add_raster_error);
				}
				Toast.makeText(AddRasterActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	private void showImportingFrame(String msg) {
		rasterImportMsg.setText(msg);
		spinnerView.setVisibility(View.VISIBLE);
		inputFormView.setVisibility(View.GONE);
		// Disabling OK and Cancel blocks a second import or leaving while one is running.
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.ok) {
			if (validate()) {
				String msg;
				if (selectedFile.length() > LARGE_FILE_SIZE) {
					msg = getString(R.string.importing_raster_large_msg);
				} else {
					msg = getString(R.string.importing_raster_msg);
				}
				// The flag is set before the service starts so that a recreation at any later
				// point restores the spinner.
				isDuringImport = true;
				hideSoftKeyboard();
				showImportingFrame(msg);
				startImport();
			}
		} else if (v.getId() == R.id.choose_file_btn) {
			String[] filterExtensions = { "tiff", "tif" };
			Bundle args = new Bundle(1);
			args.putStringArray("filterExtensions",
					filterExtensions);
			NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
			filePickerDialog.setArguments(args);
			filePickerDialog.show(getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onFilePicked(File pickedFile) {
		// A null pick still clears selectedFile below, which makes validate fail, but leaves the
		// previous label and name in place.
		if (pickedFile != null) {
			selectFileButton.setText(pickedFile.getName());
			layerNameInput.setEnabled(true);
			String layerName = normalizeTableName(FileHelper
					.getFileWithoutExtension(pickedFile).getName());
			layerNameInput.setText(layerName);
			layerNameInput.setSelection(layerName.length());
		}
		selectedFile = pickedFile;
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView
					.getWindowToken(), 0);
		}
	}

	private void startImport() {
		// The table name is the typed name with diacritical marks removed, whitespace and
		// capitalization normalized, then given the digit prefix; the raw typed text is sent
		// separately as "layerName".
		String tableName = normalizeTableName(
				StringUtils.normalizeWhitespaceAndCapitalization(
				StringUtils.removeDiacriticalMarks(
				layerNameInput.getText().toString())));
		
		Intent startImportIntent = new Intent(this,
				ImporterService.class);

		startImportIntent.putExtra("importLayerType",
				"raster");
		startImportIntent.putExtra("fileName",
				selectedFile.getAbsolutePath());
		startImportIntent.putExtra("tableName",
				tableName);
		startImportIntent.putExtra("layerName",
				layerNameInput.getText().toString());
		startImportIntent.putExtra("epsg",
				currentEpsg);
		// Registered before startService so that a result broadcast from a fast import is not
		// missed.
		registerImportStatusReceiver();

		startService(startImportIntent);
	}

	private void registerImportStatusReceiver() {
		// Each call replaces the field with a new receiver; the one instance is registered for
		// both actions, so a single unregister removes it from both.
		importStatusReceiver = 
				new ImportStatusReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"importFinished");
		IntentFilter errorIntentFilter = new IntentFilter(
				"tableAlreadyExists");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				importStatusReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				importStatusReceiver, errorIntentFilter);
	}

	private class ImportStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("importFinished".equals(intent
					.getAction())) {
				// Unregistered first so that any later broadcast is ignored; onDestroy then only
				// unregisters if the field is still set.
				LocalBroadcastManager.getInstance(AddRasterActivity.this)
						.unregisterReceiver(this);
				boolean successfully = intent.getBooleanExtra(
						"importSuccessful", false);
				if (successfully) {
					rasterImportFinished();
				} else {
					// Flags are checked in order, so invalidFormat wins when both it and
					// unsupportedCompression are set.
					if (intent.getBooleanExtra(
							"invalidFormat", false)) {
						rasterImportFailed(getString(R.string.add_raster_invalid_format));
					} else if (intent.getBooleanExtra(
										"unsupportedCompression", 
										false)) {
						rasterImportFailed(getString(R.string.add_raster_unsupported_compression));
					} else {
						rasterImportFailed(null);
					}
				}
			} else if ("tableAlreadyExists"
					.equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddRasterActivity.this)
						.unregisterReceiver(this);
				rasterImportFailed(getString(R.string.layer_already_exists));
			}
		}
	}
}
