/*
 * Lets the user browse device storage for a folder holding .shp files or for a .zip archive, then
 * runs a database import from it in create (empty) or update mode. onCreateDialog finds the views
 * and lists the external storage root; list taps open directories or pick a zip, and the buttons
 * lead to startImportDataTask. That method shows a progress dialog and either imports the picked
 * directory directly, or extracts the zip with ZipFileExtractTask and then imports from the folder
 * of the first extracted .shp. The two feedback inner classes share the importInfoDialog,
 * importTask and zipExtractTask fields, clear them and delete extracted files when work ends. A
 * dismiss request made after state was saved is held back until onResume.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportTask;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog for picking a directory with shapefiles or a zip file
 * as a source of data import.
 */
public class ImportDataDialogFragment extends SherlockDialogFragment {    
    public static final String TAG = ImportDataDialogFragment.class.getSimpleName();
    
    //***************************************************
    // Private static constants and fields
    //***************************************************
    private static final boolean DEBUG = false;
    
    /** Extension of zip files (only zip files are supported) */
    private static final String ZipFileExtension = ".zip";
    
    /** Extension of shapefiles (only *.shp files are supported) */
    private static final String ShpFileExtension = ".shp";
    
    /** Temp directory for potential zip extract operations */
    private static final String TempDirName = "temp";
        
    /** Device root path (based on External Storage Directory) */
    private static final String RootPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Only this path counts as root for isRootDirectory, so browsing starts at RootPath but the up
     * button stays enabled until the filesystem root itself is reached.
     */
    private static final File RootDir = new File("/");

    /** Shp directory file text color */
    private static final int ShpFileTextColor = Color.parseColor("#60FF90");
    
    /** Zip directory file text color */
    private static final int ZipFileTextColor = Color.parseColor("#6090FF");
    
    //***************************************************
    // Private widgets and elements
    //***************************************************
    private String projectUri;
    
    private TextView myPath;
    private ListView directoryFileList;
    
    /** Information that shapefiles were found in the current directory */
    private TextView shapefilesFound;
    
    /**
     * Shows the picked zip's name and is hidden while no zip is picked.
     */
    private TextView dataFilesFound;
    
    private Button createDbButton;
    private Button updateDbButton;
    private Button dirUpButton;

    private FileDirDataAdapter fileDirDataAdapter;
    
    //***************************************************
    // Fields
    //***************************************************

    private File pickedDir;
    /**
     * When non-null, this takes precedence over pickedDir in startImportDataTask; openDir resets
     * it, so changing folders drops a zip pick.
     */
    private File pickedZipFile;
    
    /**
     * Optional outside listener; DataImportFeedback forwards progress and the final result to it
     * after updating this dialog.
     */
    private AMLDatabaseImportFeedback parentImportFeedback = null;
    private AMLDatabaseImportFeedback importFeedback = new DataImportFeedback();
    
    /**
     * Non-null only from startImportDataTask until the import or extraction ends, so callbacks
     * check it before updating or dismissing it.
     */
    private ProgressInfoDialogFragment importInfoDialog = null;       

    /**
     * Kept in a field because, for a zip source, startDataImport runs later from the extraction
     * callback and still needs the chosen mode.
     */
    private AMLDatabaseImportMode importMode = null;
    /**
     * Non-null while an import runs; startImportDataTask refuses to start a second one until
     * onImportFinish clears it.
     */
    private AMLDatabaseImportTask importTask = null;

    private ZipExtractFeedback zipExtractFeedback = new ZipExtractFeedback();
    /**
     * Kept after extraction ends because clearZipExtractedData reads its list of extracted paths
     * to delete them.
     */
    private ZipFileExtractTask zipExtractTask = null;
        
    /** Was this fragment dismissed */
    private boolean wasDismissed = false;
    
    /** Was this fragment saved instance state */
    private boolean wasSavedInstanceState = false;
    
    //***************************************************
    // Override fragment methods
    //***************************************************

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the AlertDialog, not a container, takes ownership of the
        // view.
        View view = inflater.inflate(R.layout.import_data, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pick_source_of_data_import);
            
        // Define list and its elements (show data)
        myPath = (TextView) view.findViewById(R.id.import_data_currentPath);
        shapefilesFound = (TextView) view.findViewById(R.id.import_data_shapefilesFound);
        dataFilesFound = (TextView) view.findViewById(R.id.import_data_zipFileWasPicked);

        directoryFileList = (ListView) view.findViewById(R.id.import_data_directoryFileList);            
        directoryFileList.setOnItemClickListener(onListItemClick);
        
        createDbButton = (Button) view.findViewById(R.id.import_data_createDbButton);
        createDbButton.setOnClickListener(onButtonClickListener);
        
        updateDbButton = (Button) view.findViewById(R.id.import_data_updateDbButton);
        updateDbButton.setOnClickListener(onButtonClickListener);
        
        dirUpButton = (Button) view.findViewById(R.id.import_data_dirUpButton);
        dirUpButton.setOnClickListener(onButtonClickListener);
        
        Button showHelp = (Button) view.findViewById(R.id.import_data_showHelp);
        showHelp.setOnClickListener(onButtonClickListener);
        
        fileDirDataAdapter = new FileDirDataAdapter(getActivity());
                
        // Must come after all views and the adapter exist, since openDir writes to the path label,
        // the up button and the import buttons.
        openDir(new File(RootPath));
        
        directoryFileList.setAdapter(fileDirDataAdapter);
        
        // Build the dialog box element
        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Runs after the root listing, so a preset project replaces it with the project's parent
        // folder and marks the project file as the picked zip.
        if(projectUri != null) {
            selectProject(projectUri);
        }
        return dialog;
    }

    /**
     * Only takes effect if called before the dialog is created, since onCreateDialog is the only
     * reader.
     */
    public void setProjectUri(String projectUri) {
        this.projectUri = projectUri;
    }
    
    private void selectProject(String projectUri) {
        File pickedFile = new File(projectUri);
        // The path needs an existing parent directory; otherwise openDir or the adapter's
        // setDirectory fails with an exception.
        openDir(pickedFile.getParentFile());
        setPickedZipFile(pickedFile);
    }

    @Override
    public void dismiss() {
        // Remembered so onResume can complete a dismiss that had to be postponed.
        wasDismissed = true;
        if(!wasSavedInstanceState) {
            // We can only call this when no instance state was saved,
            // otherwise we must wait till onResume, which will dismiss the fragment
            super.dismiss();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the check so the repeated dismiss call below reaches super.dismiss
        // instead of being deferred again.
        wasSavedInstanceState = false;
        if(wasDismissed) {
            // Dismiss this fragment now
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before the superclass saves state so any dismiss from now until onResume is only
        // recorded.
        wasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    //***************************************************
    // Public methods
    //***************************************************

    public void setParentImportFeedback(AMLDatabaseImportFeedback parentImportFeedback) {
        this.parentImportFeedback = parentImportFeedback;
    }
    
    //***************************************************
    // Private methods
    //***************************************************

    /** 
     * Confirm creating data base. DB will be deleted and recreated.
     */
    private void confirmCreatingDB() {
        // Only the create button goes through this confirmation; the update button starts the
        // import directly.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getText(R.string.data_import_confirm_delete_db_title));
        builder.setMessage(getText(R.string.data_import_confirm_delete_db_description));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int id) {
                // EMPTY_MODE is the mode this dialog's message describes as deleting and
                // recreating the database.
                startImportDataTask(AMLDatabaseImportMode.EMPTY_MODE);
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    private void openDir(File dir) {
        pickedDir = dir;
        // Any zip picked in the previous folder is dropped whenever a folder is opened.
        setPickedZipFile(null);
        
        myPath.setText(dir.getAbsolutePath());
        fileDirDataAdapter.setDirectory(dir);
        
        // The adapter's flag is recomputed by setDirectory only when the directory object changes,
        // so this reflects the listing just made.
        shapefilesFound.setVisibility(fileDirDataAdapter.containsShpFiles() ? View.VISIBLE : View.GONE);

        dirUpButton.setEnabled(!fileDirDataAdapter.isRootDirectory());
        
        enableImportButtons();
    }

    private void setPickedZipFile(File pickedFileOrDir) {
        // Reference comparison: picking the same File object again, or clearing when already
        // clear, changes nothing and skips the view updates.
        if(pickedZipFile != pickedFileOrDir) {
            pickedZipFile = pickedFileOrDir;

            String text = getString(R.string.import_data_zip_file_was_picked);
            if(pickedZipFile != null) {
                text += " " +pickedZipFile.getName();
            }
            dataFilesFound.setText(text);
            dataFilesFound.setVisibility(pickedZipFile != null ? View.VISIBLE : View.GONE);
            // Forces the visible rows to redraw after the pick changes.
            directoryFileList.invalidateViews();
            
            enableImportButtons();
        }
    }
    
    private void enableImportButtons() {
        // Import is possible when the open folder lists at least one .shp file or a zip is picked,
        // for example a folder with only subfolders and no zip pick disables both buttons.
        boolean enabled = fileDirDataAdapter.containsShpFiles() || (pickedZipFile != null);
        createDbButton.setEnabled(enabled);
        updateDbButton.setEnabled(enabled);
    }
    
    private void clearZipExtractedData() {
        // Remove temp dir and zip extracted files;
        if(zipExtractTask != null) {
            // Walks the list from the end so later entries, such as files recorded after their
            // folder, are deleted before earlier ones; File.delete removes a directory only when
            // it is empty.
            String[] dirsAndFiles = zipExtractTask.getExtractedDirsAndFiles().toArray(new String[zipExtractTask.getExtractedDirsAndFiles().size()]);
            for(int i=dirsAndFiles.length-1; i>=0; --i) {
                File df = new File(dirsAndFiles[i]);
                df.delete();
            }

            // Cleared so repeated calls do nothing and a later extraction starts from a fresh
            // task.
            zipExtractTask = null;
        }
    }
    
    private boolean hasFileZipExtension(File file) {
        // Tests only the name suffix; callers check separately whether the entry is a file.
        return StringUtils.endsWith(file.getName(), ZipFileExtension, true);
    }

    private boolean hasShapefileExtension(File file) {
        return StringUtils.endsWith(file.getName(), ShpFileExtension, true);
    }
    
    private void showHelpDialog() {
        ImportDataHelpDialog helpDialog = new ImportDataHelpDialog();
        helpDialog.showDialog(getFragmentManager(), false, null);
    }
    
    //***************************************************
    // Data import task methods
    //***************************************************

    private void startImportDataTask(AMLDatabaseImportMode mode) {
        // Both the create confirmation and the update button end here, so this blocks a second
        // import while one is still running.
        if(importTask != null) {
            throw new IllegalStateException("Data import was not finished.");
        }
        
        if((pickedZipFile == null) && (pickedDir == null)) {
            throw new IllegalStateException("There is no directory or zip file picked for data import.");
        }
        
        importMode = mode;
        
        // Show progress dialog
        importInfoDialog = new ProgressInfoDialogFragment();
        // The progress dialog cannot be closed by the user, so it stays until a feedback callback
        // dismisses it.
        importInfoDialog.setCancelable(false);
        
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(importInfoDialog, importInfoDialog.getClass().getSimpleName());
        // Allows state loss so the progress dialog is still added when the activity has already
        // saved its state.
        ft.commitAllowingStateLoss();
        
        // A picked zip wins over the current folder; the zip path imports only after extraction
        // finishes asynchronously.
        if(pickedZipFile != null) {
            // First extract zip then import data
            startZipExtraction(pickedZipFile);
        } else {
            // Import data from dir
            startDataImport(pickedDir);
        }
    }

    private void startZipExtraction(File zipFile) {
        if(zipExtractTask != null) {
            Log.w(TAG, "Zip extract task was not cleared");
        }
        
        // Target is <storage root>/temp/<zip name without .zip>, for example roads.zip extracts
        // into temp/roads; the data directory is used when no external storage directory is
        // returned.
        File extRootDir = Environment.getExternalStorageDirectory();
        if(extRootDir == null) {
            extRootDir = Environment.getDataDirectory();
        }
        
        File tempRootDir = new File(extRootDir, TempDirName);
        
        String zipDirName = zipFile.getName();
        if(StringUtils.endsWith(zipDirName, ".zip", true)) {
            zipDirName = zipDirName.substring(0, zipDirName.length() - ".zip".length());
        }
        File zipDir = new File(tempRootDir, zipDirName);
        // An existing folder of the same name is reused rather than cleared.
        if(!zipDir.exists()) {
            zipDir.mkdirs();
        }
        
        zipExtractTask = new ZipFileExtractTask(zipFile.getAbsolutePath(), zipDir.getAbsolutePath());
        // Runs asynchronously; progress and the result arrive through zipExtractFeedback.
        zipExtractTask.execute(zipExtractFeedback);
    }
    
    private void startDataImport(File importFromDir) {
        // Stays 0 when the package lookup fails, and that value is then passed to the import task.
        int app_version = 0;
        try {
            app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }
        AMLDatabaseImportTask dataImportTask = new AMLDatabaseImportTask(getActivity(), importFeedback, importMode, app_version);
        // Set before importData so that a finish callback clearing importTask always runs after it
        // was stored.
        importTask = dataImportTask;
        dataImportTask.importData(importFromDir.getAbsolutePath());
    }
    
    //***************************************************
    // Private inner classes
    //***************************************************

    /**
     * Feedback implementation
     */
    private class DataImportFeedback implements AMLDatabaseImportFeedback {
        
        /**
         * Updates the progress dialog and then passes the same text to the outside listener, if
         * one is set.
         */
        @Override
        public void onImportProgress(String progressInfo) {
            if(importInfoDialog != null) {
                importInfoDialog.setProgressInfo(progressInfo);
            }
            
            if(parentImportFeedback != null) {
                parentImportFeedback.onImportProgress(progressInfo);
            }
        }

        @Override
        public void onImportFinish(AMLDatabaseImportResult result) {
            // Cleared first so a new import can be started from the dialogs shown below.
            importTask = null;
            
            if(importInfoDialog != null) {
                importInfoDialog.dismiss();
                importInfoDialog = null;
            }
            
            // Deletes extracted zip contents; does nothing for a direct folder import, where
            // zipExtractTask is null.
            clearZipExtractedData();
            
            if(parentImportFeedback != null) {
                parentImportFeedback.onImportFinish(result);
            }
            
            int resultResId = AMLDatabaseImportResult.getInfoResourceId(result);
            
            // On success the picker closes after a short toast; any other result shows an alert
            // and leaves the picker open so the user can pick again.
            if(result == AMLDatabaseImportResult.SUCCESS) {            
                Toast.makeText(getActivity(), resultResId, Toast.LENGTH_SHORT).show();

                dismiss();
            } else {
                new AlertDialog.Builder(getActivity())                
                .setTitle(R.string.data_import_title)
                .setMessage(resultResId)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton(R.string.close, null)
                .create().show();
            }
        }
    }
    
    /**
     * Adapter for ListView and Directory view
     */           
     private class FileDirDataAdapter extends ArrayAdapter<String> {

         /**
          * Compared by reference in setDirectory, so only a different File object triggers a new
          * listing.
          */
         private File currentDir;
         
         /**
          * True when the last listing held at least one .shp file; drives the shapefiles label and
          * the import buttons.
          */
         private boolean containsShpFilesFlag = false;

         /**
          * Parallel to the adapter's string items: position n in the ListView is
          * fileDirList.get(n), which getFile and getView rely on.
          */
         private ArrayList<File> fileDirList = new ArrayList<File>();

         public FileDirDataAdapter(Context context) {
            super(context, R.layout.file_row, new ArrayList<String>());
         }

         public boolean containsShpFiles() {
             return containsShpFilesFlag;
         }

         public File getFile(int position) {
             return fileDirList.get(position);
         }

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             // The row text is reset to white each time because recycled row views may carry a zip
             // or shapefile colour from an earlier position.
             View view = super.getView(position, convertView, parent);
             TextView rowText = (TextView) view.findViewById(R.id.rowtext);
             File fileOrDir = fileDirList.get(position);
                                                         
             rowText.setTextColor(Color.WHITE);
             if(fileOrDir.isFile()) {
                 if(hasFileZipExtension(fileOrDir)) {
                     rowText.setTextColor(ZipFileTextColor);
                 } else if(hasShapefileExtension(fileOrDir)){
                     rowText.setTextColor(ShpFileTextColor);
                 }
             }
             return view;
         }

         /**
          * Rejects null and non-directories before touching any state, so a bad call leaves the
          * current listing unchanged.
          */
         public void setDirectory(File dir) {
             if(dir == null) {
                 throw new IllegalArgumentException("Current dir cannot be a null reference.");
             }
             
             if(!dir.isDirectory()) {
                 throw new IllegalArgumentException("Current dir must be a directory");
             }
             
             if(currentDir != dir) {
                 currentDir = dir;
                 fillAdapterWithDirsAndFiles();
             }
         }
                  
         public boolean isRootDirectory() {
             // File.equals compares paths, so only a directory whose path is "/" counts as root.
             return RootDir.equals(currentDir);
         }

         private void fillAdapterWithDirsAndFiles() {
             fileDirList.clear();
             containsShpFilesFlag = false;
             
             // Keeps directories plus .shp and .zip files; every other file is hidden from the
             // list.
             File[] itemsArray = currentDir.listFiles();
             // listFiles() returns null for directories that cannot be read
             if(itemsArray != null) {
                 for(File file : itemsArray) {
                     if(file.isDirectory()) {
                         fileDirList.add(file);
                     } else if(hasShapefileExtension(file)) {
                         fileDirList.add(file);
                         containsShpFilesFlag = true;
                     } else if(hasFileZipExtension(file)) {
                         fileDirList.add(file);
                     }
                 }
             }
             
             // Directories come first, then files, each group ordered by name ignoring case; for
             // example c.shp, B/, a.zip sorts to B/, a.zip, c.shp.
             Collections.sort(fileDirList, new Comparator<File>() {
                 @Override
                 public int compare(File file1, File file2) {
                     if(file1.isDirectory()) {
                         return file2.isFile() ? -1 : file1.getName().compareToIgnoreCase(file2.getName());
                     } else {
                         return file2.isDirectory() ? 1 : file1.getName().compareToIgnoreCase(file2.getName());
                     }    
                }
            });
             
            clear();
            
            for(File fd : fileDirList) {
                // Directories, and entries that no longer exist at display time, get a trailing
                // slash.
                if(fd.isDirectory() || !fd.exists()) {
                    add(fd.getName()+"/");
                } else {
                    add(fd.getName());
                }
            }
            
            // Tells the ListView to redraw with the new items.
            notifyDataSetChanged();
        }
    }
    
     private class ZipExtractFeedback implements ZipFileExtractTask.ExtractFeedback {

        @Override
        public void onExtractProgress(int progressPercent) {
            if(importInfoDialog != null) {
                // The format string receives the integer percent reported by the extract task.
                String zipExtractProgressFormat = getString(R.string.data_import_zip_extract_progress_format);
                importInfoDialog.setProgressInfo(String.format(zipExtractProgressFormat, progressPercent));
            }            
        }
        
        @Override
        public void onExtractFinish(ZipFileExtractTask extractTask, ZipFileExtractTask.ExtractResult result) {
            
            if((result != ZipFileExtractTask.ExtractResult.SUCCESS) && (result != ZipFileExtractTask.ExtractResult.CANCELLED)) {
                Log.w(TAG, "Zip Extract finished with: " +extractTask.getErrorDetails());
            }
            
            // The zip pick is cleared for every result, so after any extraction the current folder
            // is the import source again.
            setPickedZipFile(null);
            
            if(result == ZipFileExtractTask.ExtractResult.SUCCESS) {
                File sourceDir = null;
                // find source shapefile dir name
                for(String dirOrFile : extractTask.getExtractedDirsAndFiles()) {
                    File df = new File(dirOrFile);
                    if(df.isFile() && hasShapefileExtension(df)) {
                        sourceDir = df.getParentFile();
                        break;
                    }
                }                   
                    
                if(sourceDir != null) {
                    // Returns early because the import is still running; onImportFinish later
                    // dismisses the progress dialog and deletes the extracted files.
                    startDataImport(sourceDir);
                    return;
                } else {
                    // An archive without shapefiles shows this alert and then falls through to the
                    // shared cleanup below.
                    String message = getString(R.string.data_import_zip_file_contains_no_geometry);
   
                    new AlertDialog.Builder(getActivity())                
                    .setTitle(R.string.data_import_title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNeutralButton(R.string.close, null)
                    .create().show();
                }

            }
            
            // Reached on every result except a started import: closes progress and removes
            // whatever was extracted.
            if(importInfoDialog != null) {
                importInfoDialog.dismiss();
                importInfoDialog = null;
            }
            
            clearZipExtractedData();
          
            // Cancellation ends silently; only real failures show an error naming the zip path.
            if((result != ZipFileExtractTask.ExtractResult.SUCCESS) && (result != ZipFileExtractTask.ExtractResult.CANCELLED)) {
                String message = getString(R.string.data_import_zip_extract_error_format);
                message = String.format(message, extractTask.getInputFilePath());
                new AlertDialog.Builder(getActivity())                
                .setTitle(R.string.data_import_title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNeutralButton(R.string.close, null)
                .create().show();
            }            
        }       
    }
    
     AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
          File pickedFileOrDir = fileDirDataAdapter.getFile(position);
          // Unreadable directories and any file that is not a zip, including .shp files, are
          // ignored on tap.
          if(pickedFileOrDir.isDirectory() && pickedFileOrDir.canRead()) {
              openDir(pickedFileOrDir);
          } else if(pickedFileOrDir.isFile() && hasFileZipExtension(pickedFileOrDir)) {
              setPickedZipFile(pickedFileOrDir);
          } 
        }
      };

      View.OnClickListener onButtonClickListener = new View.OnClickListener() {

          @Override
          public void onClick(View button) {
              if(button.getId() == R.id.import_data_createDbButton) {
                  confirmCreatingDB();
              } else if (button.getId() == R.id.import_data_updateDbButton) {
                  startImportDataTask(AMLDatabaseImportMode.UPDATE_MODE);
              } else if (button.getId() == R.id.import_data_dirUpButton) {
                  // getParentFile returns null at the filesystem root; the up button is already
                  // disabled there by openDir.
                  if(pickedDir.getParentFile() != null) {
                      openDir(pickedDir.getParentFile());
                  }
              } else if(button.getId() == R.id.import_data_showHelp) {
                  showHelpDialog();
              }

            }
        };

}
