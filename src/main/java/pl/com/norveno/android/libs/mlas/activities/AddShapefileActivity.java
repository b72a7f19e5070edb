/*
 * Collects a shapefile, layer name, EPSG code and character encoding, then runs a vector import
 * through ImporterService and waits for its result over local broadcasts. On a fresh start the
 * intent's "isEditable" extra picks the title, and the encoding and EPSG are prefilled from the
 * last-choice persisters or string-resource defaults; on recreation every choice comes back from
 * the saved-instance Bundle instead. Pressing OK validates all fields, rejects names reserved for
 * forest number layers, shows a spinner, registers ImportStatusReceiver and only then starts the
 * service. The receiver unregisters itself on "importFinished" or "tableAlreadyExists" and either
 * finishes with RESULT_OK or restores the form with a toast, while isDuringImport blocks Back in
 * between.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;
import java.util.Arrays;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.EPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.services.ImporterService;

public class AddShapefileActivity
		extends
		OrmLiteBaseActivity<MetaDatabaseHelper>
		implements
		View.OnClickListener,
		EPSGPickerDialog.OnEPSGPickedHandler,
		EncodingPickerDialog.OnEncodingPickedHandler,
		NewFilePickerDialog.NewOnFilePickedListener {

	private static final String TAG = AddShapefileActivity.class
			.getSimpleName();

	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	private Button chooseShapefileButton;
	private View spinnerView;
	private View inputFormView;

	private Button selectEpsg;
	private Button selectEncoding;
	private EditText layerNameInput;
	private View okButton;
	private View cancelButton;
	private File selectedFile;
	private String selectedEncoding;
	/**
	 * Boxed so that null can mean no EPSG chosen yet; validate rejects null and startImport relies
	 * on that.
	 */
	private Integer selectedEpsg;
	private boolean isDuringImport;
	private ImportStatusReceiver importStatusReceiver;
	private TextView shpImportMsg;
	private static final String SELECTED_ENCODING = "selectedEncoding";
	private static final String SELECTED_EPSG_PARAM = "selectedEpsg";
	private static final String SELECTED_FILE_PARAM = "selectedFile";
	private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
	private static final String IMPORTING_MSG_PARAM = "importingMsg";
	/**
	 * Key for both the launching intent's boolean extra and the saved Bundle entry; the value
	 * chooses the title and is sent to the service as "layerEditable".
	 */
	public static final String IS_EDITABLE_PARAM = "isEditable";
	private boolean isEditable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_shapefile);

		chooseShapefileButton = (Button) findViewById(R.id.choose_file_btn);
		chooseShapefileButton.setOnClickListener(this);
		spinnerView = findViewById(R.id.shapefile_input_spinner);
		inputFormView = findViewById(R.id.shapefile_input_form);
		layerNameInput = (EditText) findViewById(R.id.vector_layer_name);
		selectEpsg = (Button) findViewById(R.id.epsg_select);
		selectEpsg.setOnClickListener(this);
		selectEncoding = (Button) findViewById(R.id.encoding_select);
		selectEncoding.setOnClickListener(this);
		shpImportMsg = ((TextView) findViewById(R.id.import_shapefile_msg));
		okButton = findViewById(R.id.ok);
		cancelButton = findViewById(R.id.cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (savedInstanceState != null) {
			// On recreation the flag comes from the Bundle rather than the intent, so it is always
			// saved in onSaveInstanceState.
			isEditable = savedInstanceState.getBoolean(IS_EDITABLE_PARAM);
			if (savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM)) {
				isDuringImport = true;
				showImportingFrame(savedInstanceState
						.getString(IMPORTING_MSG_PARAM));
				registerImportStatusReceiver();
			}
			selectedFile = (File) savedInstanceState
					.getSerializable(SELECTED_FILE_PARAM);
			if (selectedFile != null) {
				onFilePicked(selectedFile);
			}
			// The EPSG key is written only when a code is chosen, so -1 stands for absent here and
			// is turned back into null.
			selectedEpsg = savedInstanceState.getInt(SELECTED_EPSG_PARAM, -1);
			if (-1 != selectedEpsg) {
				onEPSGPicked(selectedEpsg);
			} else {
				selectedEpsg = null;
			}
			selectedEncoding = savedInstanceState
					.getString(SELECTED_ENCODING);
			if (selectedEncoding != null) {
				onEncodingPicked(selectedEncoding);
			}
		} else {
			isEditable = getIntent().getBooleanExtra(IS_EDITABLE_PARAM, false);
			// Defaults are applied only on a fresh start, so recreation never overwrites the
			// user's choices.
			setDefaultFormInputs();
		}
		
		if (isEditable) {
			setTitle(R.string.measurement_title);
		} else {
			setTitle(R.string.vector_title);
		}
	}

	@Override
	protected void onDestroy() {
		if (importStatusReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					importStatusReceiver);
			importStatusReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (isDuringImport) {
			outState.putBoolean(IS_DURING_IMPORT_PARAM, isDuringImport);
			outState.putString(IMPORTING_MSG_PARAM, shpImportMsg.getText()
					.toString());
		}
		if (selectedFile != null) {
			outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
		}
		if (selectedEncoding != null) {
			outState.putString(SELECTED_ENCODING, selectedEncoding);
		}
		if (selectedEpsg != null) {
			outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);
		}
		outState.putBoolean(IS_EDITABLE_PARAM, isEditable);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Checks if the table name starts with digit and if it does it prepends it
	 * with "v".
	 */
	public static String normalizeTableName(String tableName) {
		// Example: "1990roads" becomes "v1990roads"; public and static, so usable without an
		// instance.
		return tableName.matches(STARTS_WITH_DIGIT_PATTERN) ? "v" + tableName
				 : tableName;
	}

	/**
	 * Every check either sets or clears its field's error, so errors from an earlier attempt
	 * disappear once the field is fixed.
	 */
	private boolean validate() {
		boolean isOk = true;

		if (selectedFile == null) {
			isOk = false;
		}

		if (selectedEpsg == null) {
			selectEpsg.setError(getString(R.string.dialog_pick_epsg));
			isOk = false;
		} else {
			selectEpsg.setError(null);
		}

		if (selectedEncoding == null) {
			selectEncoding.setError(getString(R.string.dialog_pick_encoding));
			isOk = false;
		} else {
			selectEncoding.setError(null);
		}

		if (layerNameInput.getText().length() == 0) {
			layerNameInput.setError(getString(R.string.layer_name_error));
			isOk = false;
		} else {
			layerNameInput.setError(null);
		}

		// Runs only when every field passed. The name is normalized exactly as in startImport and
		// compared by exact equality against the forest_num_layers array; the toast shows the raw
		// typed text.
		if (isOk) {
			// reject names that are reserved for forest number layers
			String[] forestNumLayers = getResources().getStringArray(
					R.array.forest_num_layers);
			String tableName = normalizeTableName(
					StringUtils.normalizeWhitespaceAndCapitalization(
					StringUtils.removeDiacriticalMarks(
					layerNameInput.getText().toString())));
			if (Arrays.asList(forestNumLayers).contains(tableName)) {
				isOk = false;
				String msg = String
						.format(getString(R.string.layer_name_reserved),
								layerNameInput.getText().toString());
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
		return isOk;
	}

	private void showImportingFrame(String msg) {
		shpImportMsg.setText(msg);
		spinnerView.setVisibility(View.VISIBLE);
		inputFormView.setVisibility(View.GONE);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.choose_file_btn) {
			String[] filterExtensions = {"shp"};
			Bundle args = new Bundle(1);
			args.putStringArray("filterExtensions",
					filterExtensions);
			NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
			filePickerDialog.setArguments(args);
			filePickerDialog.show(getFragmentManager(), "dialog");
		} else if (v.getId() == R.id.ok) {
			if (validate()) {
				isDuringImport = true;
				hideSoftKeyboard();
				showImportingFrame(getString(R.string.importing_shapefile));
				startImport();
			}
		} else if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.epsg_select) {
			EPSGPickerDialog epsgPickerDialog = new EPSGPickerDialog();
			String altEpsgFile = getString(R.string.vector_import_epsg_file);
			// The alternative EPSG list file name is passed only when the resource string is
			// non-empty; otherwise the dialog gets no arguments at all.
			if (!TextUtils.isEmpty(altEpsgFile)) {
				Bundle args = new Bundle(1);
				args.putString("epsgFileName",
						altEpsgFile);
				epsgPickerDialog.setArguments(args);
			}
			epsgPickerDialog.show(getFragmentManager(), "dialog");
		} else if (v.getId() == R.id.encoding_select) {
			EncodingPickerDialog encodingPickerDialog = new EncodingPickerDialog();
			encodingPickerDialog.show(getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onBackPressed() {
		if (!isDuringImport) {
			super.onBackPressed();
		}
	}

	@Override
	public void onFilePicked(File pickedFile) {
		// A file pick also enables the EPSG and encoding buttons; a null pick clears selectedFile
		// but leaves the previous label and name.
		if (pickedFile != null) {
			chooseShapefileButton.setText(pickedFile.getName());
			layerNameInput.setEnabled(true);
			selectEpsg.setEnabled(true);
			selectEncoding.setEnabled(true);
			String layerName = normalizeTableName(FileHelper
					.getFileWithoutExtension(pickedFile).getName());
			layerNameInput.setText(layerName);
			layerNameInput.setSelection(layerName.length());
		}

		selectedFile = pickedFile;
	}

	/**
	 * Called from the receiver's onReceive, so the UI work is posted with runOnUiThread.
	 */
	private void shapefileImportFinished() {
		isDuringImport = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * A null message falls back to the generic add_shapefile_error string; the form and buttons
	 * return so the user can retry.
	 */
	private void shapefileImportFailed(final String message) {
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
					msg = getString(R.string.add_shapefile_error);
				}
				Toast.makeText(AddShapefileActivity.this, msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onEPSGPicked(int epsg) {
		// Both the pickers and the restore and default paths go through this, so the button label
		// always matches selectedEpsg.
		selectEpsg.setText(getString(R.string.current_epsg_prefix) + " " + epsg);
		selectedEpsg = epsg;
	}

	@Override
	public void onEncodingPicked(String encoding) {
		selectEncoding.setText(encoding);
		selectedEncoding = encoding;
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView
					.getWindowToken(), 0);
		}
	}

	/**
	 * Each call replaces the field with a new receiver registered for both actions; called from
	 * onCreate when recreated mid-import and from startImport.
	 */
	private void registerImportStatusReceiver() {
		importStatusReceiver = new ImportStatusReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				importStatusReceiver, new IntentFilter("importFinished"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				importStatusReceiver, new IntentFilter("tableAlreadyExists"));
	}

	/**
	 * For each setting the last picked value wins, then the string-resource default. An empty
	 * result leaves that field unselected, and a used value is written back as the last choice. An
	 * EPSG string that is not an integer is logged and not stored, so selectedEpsg stays null and
	 * validate asks the user to pick one.
	 */
	private void setDefaultFormInputs() {

		String defaultEncoding = EncodingLastChoicePersister
				.getLastPickedEncodingCode(this);
		if (defaultEncoding == null) {
			defaultEncoding = getString(R.string.default_encoding);
		}
		if (!StringUtils.isNullOrEmpty(defaultEncoding)) {
			EncodingLastChoicePersister
					.setLastPickedCode(this, defaultEncoding);
			onEncodingPicked(defaultEncoding);
		}

		String defaultCrsStr = EPSGLastChoicePersister
				.getLastPickedEPSGCode(this);
		if (defaultCrsStr == null) {
			defaultCrsStr = getString(R.string.default_epsg);
		}
		if (!StringUtils.isNullOrEmpty(defaultCrsStr)) {
			try {
				int defaultCrs = Integer.valueOf(defaultCrsStr);
				EPSGLastChoicePersister.setLastPickedCode(this,
						defaultCrsStr);
				onEPSGPicked(defaultCrs);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Default crs is wrong!");
			}
		}
	}

	private void startImport() {
		String tableName = normalizeTableName(
					StringUtils.normalizeWhitespaceAndCapitalization(
					StringUtils.removeDiacriticalMarks(
					layerNameInput.getText().toString())));
		
		Intent startImportIntent = new Intent(this,
				ImporterService.class);

		startImportIntent.putExtra("importLayerType",
				"vector");
		startImportIntent.putExtra("fileName",
				selectedFile.getAbsolutePath());
		startImportIntent.putExtra("tableName",
				tableName);
		startImportIntent.putExtra("layerName",
				layerNameInput.getText().toString());
		// selectedEpsg is an Integer, so Java's overload resolution picks putExtra(String,
		// Serializable) rather than the int overload; validate has already made it non-null.
		startImportIntent.putExtra("epsg",
				selectedEpsg);
		startImportIntent.putExtra("encoding",
				selectedEncoding);
		startImportIntent.putExtra("layerEditable",
				isEditable);
		// Registered before startService so that a result from a fast import is not missed.
		registerImportStatusReceiver();

		startService(startImportIntent);
	}

	private class ImportStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("importFinished".equals(intent
					.getAction())) {
				// Unregistered first so that later broadcasts are ignored.
				LocalBroadcastManager.getInstance(AddShapefileActivity.this)
						.unregisterReceiver(this);
				boolean successfully = intent.getBooleanExtra(
						"importSuccessful", false);
				if (successfully) {
					shapefileImportFinished();
				} else {
					// Flags are checked in order, so encodingError wins over unsupportedShape when
					// both are set.
					if (intent.getBooleanExtra(
							"encodingError", false)) {
						shapefileImportFailed(getString(R.string.add_shapefile_encoding_error));
					} else if (intent.getBooleanExtra(
							"unsupportedShape", false)) {
						shapefileImportFailed(getString(R.string.add_shapefile_shape_error));
					} else {
						shapefileImportFailed(null);
					}
				}
			} else if ("tableAlreadyExists"
					.equals(intent.getAction())) {
				LocalBroadcastManager.getInstance(AddShapefileActivity.this)
						.unregisterReceiver(this);
				shapefileImportFailed(getString(R.string.layer_already_exists));
			}
		}
	}
}
