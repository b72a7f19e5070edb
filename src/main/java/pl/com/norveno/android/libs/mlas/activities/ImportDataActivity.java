/*
 * Lets the user pick a zip or mlas file and an import mode, then starts ImportDataService with the
 * file path, the mode and a measure flag. It follows the service through local broadcasts:
 * progress messages go into a non-cancelable progress dialog, and a finish broadcast carries the
 * result. A successful result closes the activity with RESULT_OK; any other result shows an error
 * dialog. The receiver is registered only between onStart and onStop, so onResume compares
 * wasStarted with the service's running state to pick up a result that arrived while nothing was
 * listening. The selected file, update-only flag, started flag and last progress message are kept
 * across recreation through the saved state.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportDataService;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ImportErrorDialogFragment;

/**
 * {@link ImportDataActivity} is Activity that controls data import process.
 * {@link ImportDataService} is the one that actually performs import work.
 * Activity starts Service, observe its progress and finishes with result produced
 * by it (result is accessible via {@link ImportDataService#getImportResult()}).
 */
public class ImportDataActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements NewFilePickerDialog.NewOnFilePickedListener, View.OnClickListener {

    /**
     * Intent extras a caller may set: the absolute path of a file to preselect, whether only the
     * update option may be used, and a flag passed on to the service. The first two keys are
     * reused as saved-state keys.
     */
    public static final String SELECTED_FILE_KEY = "selectedFile";
    public static final String UPDATE_ONLY_KEY = "onlyUpdate";
    public static final String MEASURE_IMPORT_KEY = "measureImport";
    
    /**
     * Each option string such as show_new_db is compared with this literal, so any other value,
     * including "True", hides that option.
     */
    private static final String TRUE_VAL = "true";
    private static final String DIALOG_TAG = "dialog";
    private static final String IMPORT_PROGRESS_MSG_KEY = "importProgressMsgKey";
    private static final String WAS_STARTED_KEY = "wasStarted";
    
    private File selectedFile;
    /**
     * Set when an import starts and set back to null when the dialog is closed. It also decides
     * whether onSaveInstanceState stores the last message.
     */
    private ProgressInfoDialogFragment importInfoDialog;
    private boolean updateOnly = false;
    private Button selectFileButton;
    /**
     * Kept so that a recreated activity can put the same text back into the restored progress
     * dialog.
     */
    private String lastProgressMsg = null;
    /**
     * A single instance is kept, so the same object is passed to registerReceiver in onStart and
     * to unregisterReceiver in onStop.
     */
    private ImportDataServiceReceiver serviceReceiver = new ImportDataServiceReceiver();
    /**
     * Set when the service is started and cleared once the result has been shown. It survives
     * recreation through the saved state.
     */
    private boolean wasStarted = false;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
        selectFileButton = (Button) findViewById(R.id.choose_file_btn);
        selectFileButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        // onFilePicked is reused on restore so the button shows the file name again. The progress
        // dialog is looked up by tag because the FragmentManager restores it. If that lookup
        // returns null, updateProgressDialog does nothing.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_FILE_KEY)) {
                onFilePicked(new File(savedInstanceState.getString(SELECTED_FILE_KEY)));
            }
            if (savedInstanceState.containsKey(IMPORT_PROGRESS_MSG_KEY)) {
                importInfoDialog = (ProgressInfoDialogFragment) getFragmentManager()
                        .findFragmentByTag(ProgressInfoDialogFragment.TAG);
                updateProgressDialog(savedInstanceState.getString(IMPORT_PROGRESS_MSG_KEY));
            }
            updateOnly = savedInstanceState.getBoolean(UPDATE_ONLY_KEY); 
            wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY, false);
        } else {
            Intent intent = getIntent();
            // On a fresh start the preselected file and update-only flag come from the launching
            // Intent, and updateOnly defaults to false.
            if (intent.getStringExtra(SELECTED_FILE_KEY) != null) {
                onFilePicked(new File(intent.getStringExtra(SELECTED_FILE_KEY)));
            }
            updateOnly = intent.getBooleanExtra(UPDATE_ONLY_KEY, false);
        }
        // This must run after updateOnly has been set in both branches, because prepareOptions
        // reads it.
        prepareOptions();
    }
    
    @Override
    protected void onResume() {
        // If an import was started and the service is no longer running, the finish broadcast may
        // have been missed while the activity was stopped. In that case the result is read from
        // the service. wasStarted is cleared so the result is shown only once; the receiver also
        // clears it when it shows the result itself.
        if (!ImportDataService.isCurrentlyRunning() && wasStarted) {
            showResult(ImportDataService.getImportResult());
            wasStarted = false;
        }
        super.onResume();
    }
    
    private void prepareOptions() {
        
        // In update-only mode the other two options are disabled and update_base is checked.
        // Otherwise each option and its summary (plus the separator for the last two) is hidden
        // unless its resource string equals "true". Hiding an option does not change which button
        // is checked.
        if (updateOnly) {
            findViewById(R.id.new_base).setEnabled(false);
            findViewById(R.id.add_to_base).setEnabled(false);
            ((RadioButton)findViewById(R.id.update_base)).setChecked(true);
        } else {
            if (!getString(R.string.show_new_db).equals(TRUE_VAL)) {
                findViewById(R.id.new_base).setVisibility(View.GONE);
                findViewById(R.id.new_base_summary).setVisibility(View.GONE);
            }
            if (!getString(R.string.show_add_to_db).equals(TRUE_VAL)) {
                findViewById(R.id.add_to_base).setVisibility(View.GONE);
                findViewById(R.id.add_to_base_summary).setVisibility(View.GONE);
                findViewById(R.id.add_to_base_separator).setVisibility(View.GONE);
            }
            if (!getString(R.string.show_update_db).equals(TRUE_VAL)) {
                findViewById(R.id.update_base).setVisibility(View.GONE);
                findViewById(R.id.update_base_summary).setVisibility(View.GONE);
                findViewById(R.id.update_base_separator).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (selectedFile != null) {
            outState.putString(SELECTED_FILE_KEY, selectedFile.getAbsolutePath());
        }
        // The key is written whenever a dialog exists, even if no message has arrived yet.
        // onCreate treats the presence of the key as "a dialog was open".
        if (importInfoDialog != null) {
                outState.putString(IMPORT_PROGRESS_MSG_KEY, lastProgressMsg);
        }
        outState.putBoolean(UPDATE_ONLY_KEY, updateOnly);
        outState.putBoolean(WAS_STARTED_KEY, wasStarted);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Both actions are sent by the service through LocalBroadcastManager. Broadcasts sent
        // between onStop and the next onStart are not received, which onResume compensates for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("importProgressAction");
        intentFilter.addAction("importControlAction");
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, intentFilter);
    }
    
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onStop();
    }

    @Override
    public void onFilePicked(File pickedFile) {
        selectFileButton.setText(pickedFile.getName());
        selectedFile = pickedFile;
    }
    
    @Override
    public void onClick(View v) {
        // For ok, new_base asks for confirmation and then uses EMPTY_MODE, add_to_base uses
        // UPDATE_MODE, and update_base uses UPDATE_WOOD_MODE. If no button is checked,
        // getCheckedRadioButtonId returns -1 and nothing happens.
        if (v.getId() == R.id.choose_file_btn) {
            showFilePicker();
        } else if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.ok) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.import_mode_radio);
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if (checkedId == R.id.new_base) {
                confirmCreatingDB();
            } else if (checkedId == R.id.add_to_base) {
                startImportService(AMLDatabaseImportMode.UPDATE_MODE);
            } else if (checkedId == R.id.update_base) {
                startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE);
            }
        }
    }
    
    private void startImportService(AMLDatabaseImportMode mode) {
        // Without a selected file, only a toast is shown and no service or dialog is started.
        if (selectedFile == null) {
            Toast.makeText(this, getString(R.string.pick_source_of_data_import), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // wasStarted is set before the service starts so onResume can detect that it has
            // finished. commitAllowingStateLoss adds the dialog without throwing even if the
            // activity state has already been saved.
            wasStarted = true;
            importInfoDialog = new ProgressInfoDialogFragment();
            importInfoDialog.setCancelable(false);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(importInfoDialog, ProgressInfoDialogFragment.TAG);
            ft.commitAllowingStateLoss();
            Intent intent = new Intent(ImportDataActivity.this, ImportDataService.class);
            intent.setAction("importDataAction");
            intent.putExtra("filePathParam", selectedFile.getAbsolutePath());
            intent.putExtra("importModeParam", mode);
            // The measure flag is read from the launching Intent on every start rather than from
            // saved state.
            intent.putExtra("measureImportParam", getIntent().getBooleanExtra(MEASURE_IMPORT_KEY, false));
            startService(intent);
        }
        
    }
    
    private void confirmCreatingDB() {
        // EMPTY_MODE starts only from the positive button. The negative button just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(getText(R.string.data_import_confirm_delete_db_title));
        builder.setMessage(getText(R.string.data_import_confirm_delete_db_description));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startImportService(AMLDatabaseImportMode.EMPTY_MODE);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User did not want to delete DB.
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }
    
    private void showFilePicker() {
        
        // The tag lookup stops repeated clicks from stacking a second picker. The extension filter
        // limits the picker to zip and mlas files.
        Fragment dialog = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialog == null) {
            final String[] filterExtensions = { "zip", "mlas" };
            Bundle args = new Bundle(2);
            args.putInt("pickerType", 2);
            args.putStringArray("filterExtensions", filterExtensions);
            NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
            filePickerDialog.setArguments(args);
            filePickerDialog.show(getFragmentManager(), DIALOG_TAG);
        }
    }
    
    /**
     * Messages that arrive while no dialog exists are dropped and not stored in lastProgressMsg.
     */
    private void updateProgressDialog(String msg) {
        if (importInfoDialog != null) {
            lastProgressMsg = msg;
            importInfoDialog.setProgressInfo(msg);
        }
    }
    
    /**
     * Setting the field to null makes later calls no-ops and stops onSaveInstanceState from saving
     * a message.
     */
    private void closeProgressDialog() {
        if (importInfoDialog != null) {
            importInfoDialog.dismiss();
            importInfoDialog = null;
        }
    }
    
    private class ImportDataServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A progress broadcast carries either a message or the finish result, and the message
            // is checked first. wasStarted is cleared before showResult so onResume does not show
            // the same result again.
            if (intent.getAction().equals("importProgressAction")) {
                if (intent.hasExtra("importProgressMsgParam")) {
                    updateProgressDialog(intent.getStringExtra("importProgressMsgParam"));
                } else if (intent.hasExtra("importFinishResultParam")) {
                    wasStarted = false;
                    showResult(AMLDatabaseImportResult.class
                            .cast(intent.getSerializableExtra("importFinishResultParam")));
                    // showResult has already closed the dialog, so this call finds the field null
                    // and does nothing.
                    closeProgressDialog();
                }
            } else if (intent.getAction().equals("importControlAction")
                    && intent.hasExtra("importReqParam")) {
                // A control request closes the progress dialog. Only PROJECT_UPDATE_UNNECESSARY
                // leads to a follow-up question; any other code leaves the dialog closed with
                // nothing further shown.
                closeProgressDialog();
                switch (ImportDataService.ImportRequestCode.class.cast(intent.getSerializableExtra("importReqParam"))) {
                case PROJECT_UPDATE_UNNECESSARY:
                    confirmUnnecessaryUpdate();
                    break;
                default:
                    break;
                }
            }
        }

    }
    
    private void showResult(AMLDatabaseImportResult importResult) {
        closeProgressDialog();
        // SUCCESS shows a toast, sets RESULT_OK and finishes. Every other value shows the error
        // dialog and keeps the activity open, so the user can pick another file or mode.
        switch (importResult) {
        case SUCCESS:
            Toast.makeText(this, AMLDatabaseImportResult.getInfoResourceId(importResult),
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
            break;
        default:
            showErrorDialog(importResult);
            break;
        }
    }

    private void showErrorDialog(AMLDatabaseImportResult importResult) {
        ImportErrorDialogFragment importFragment = new ImportErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("importDialogMsgKey", AMLDatabaseImportResult.getInfoResourceId(importResult));
        importFragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        // Any earlier error dialog is removed in the same transaction as the new one is added, so
        // only one is shown.
        Fragment oldFragment = fm.findFragmentByTag(ImportErrorDialogFragment.TAG);
        FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        ft.add(importFragment, ImportErrorDialogFragment.TAG);
        ft.commit();
    }
    
    /**
     * Yes runs the import again with UPDATE_WOOD_MODE_FORCED on the same selectedFile. No only
     * dismisses the dialog.
     */
    private void confirmUnnecessaryUpdate() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.data_import_title)
            .setMessage(R.string.data_update_result_project_update_unnecessary)
            .setIcon(R.drawable.ic_action_warning)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startImportService(AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED);
                }
            })
            .setNegativeButton(R.string.no, null)
            .create().show();
    }
    
}
