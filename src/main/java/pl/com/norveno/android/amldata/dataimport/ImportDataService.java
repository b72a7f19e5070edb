/*
 * Background service that imports a data package chosen by path. It accepts a zip (extracted to a
 * temporary directory that is deleted afterwards), a .mlas file (its parent directory is used) or
 * a directory, then hands it to AMLDatabaseImportTask according to the requested import mode.
 * UPDATE_WOOD_MODE first runs AMLDatabaseWoodCheckTask. Progress and results go out as local
 * broadcasts on IMPORT_STATUS_ACTION, and requests to the UI go out on IMPORT_CONTROL_ACTION. The
 * static DOING_WORK and WORK_RESULT let other components poll the running state and the last
 * result without holding the service instance.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ImportDataService extends IntentService {
	private static final String SILP_DB_FILE = "SILP.db";
	public static final String ZIP_FILE_EXTENSION = "zip";
	public static final String MLAS_FILE_EXTENSION = "mlas";
	private static final String TEMP_DIR = "temp";
	public static final String IMPORT_CONTROL_ACTION = "importControlAction";
	public static final String IMPORT_REQ_PARAM = "importReqParam";
	public static final String IMPORT_STATUS_ACTION = "importProgressAction";
	public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";
	public static final String IMPORT_DATA_ACTION = "importDataAction";
	public static final String IMPORT_PROGRESS_MSG_PARAM = "importProgressMsgParam";
	public static final String FILE_PATH_PARAM = "filePathParam";
	public static final String IMPORT_MODE_PARAM = "importModeParam";
	public static final String MEASURE_IMPORT_PARAM = "measureImportParam";
	private static final String TAG = ImportDataService.class.getSimpleName();

	private MetaDatabaseHelper metaDatabaseHelper;
	private boolean measureImport;
	/**
	 * Static, so the state is shared with callers of isCurrentlyRunning. It is set only for
	 * intents that pass the action and extras check, and cleared on each return path of
	 * onHandleIntent after that.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean();
	/**
	 * Holds the last value passed to publishResult; it reads FAILED_ON_INITIALIZATION until the
	 * first result is published.
	 */
	private static AtomicReference<AMLDatabaseImportResult> WORK_RESULT = new AtomicReference<>(
			AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);

	public enum ImportRequestCode {
		PROJECT_UPDATE_UNNECESSARY
	}

	/**
	 * The helper is acquired lazily, on the first import only, and onDestroy releases it only if
	 * it was acquired.
	 */
	private MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	@Override
	public void onDestroy() {
		if (metaDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
		}

		super.onDestroy();
	}

	public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}

	public static AMLDatabaseImportResult getImportResult() {
		return WORK_RESULT.get();
	}

	public ImportDataService() {
		super(ImportDataService.class.getSimpleName());
	}

	/**
	 * Callback given to the import task: progress is rebroadcast as is, and the finish result is
	 * also stored in WORK_RESULT through publishResult.
	 */
	private AMLDatabaseImportFeedback importFeedback = new AMLDatabaseImportFeedback() {

		@Override
		public void onImportProgress(String formattedProgress) {
			publishProgress(formattedProgress);
		}

		@Override
		public void onImportFinish(AMLDatabaseImportResult importResult) {
			publishResult(importResult);
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without this action or without either extra is ignored, with no broadcast and
		// no change to DOING_WORK.
		if (ImportDataService.IMPORT_DATA_ACTION.equals(intent.getAction()) && intent.hasExtra(FILE_PATH_PARAM)
				&& intent.hasExtra(IMPORT_MODE_PARAM)) {

			DOING_WORK.set(true);

			AMLDatabaseImportMode importMode;
			File pickedLocation;
			File extractionPath = null;
			boolean isExtracted = false;

			pickedLocation = new File(intent.getStringExtra(FILE_PATH_PARAM));
			importMode = (AMLDatabaseImportMode) intent.getSerializableExtra(IMPORT_MODE_PARAM);
			// Kept in a field because importData passes it on to the task, and because it lets a
			// directory without .mlas and SILP.db files through the check below.
			measureImport = intent.getBooleanExtra(MEASURE_IMPORT_PARAM, false);

			if (!pickedLocation.exists()) {
				publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);

			} else {
				// Zip detection uses the extension only, ignoring case.
				if (isZipFile(pickedLocation)) {
					isExtracted = true;
					try {
						extractionPath = prepareExtracPlace(pickedLocation);
						pickedLocation = unzipFile(pickedLocation, extractionPath);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
						clearZipExtractedData(extractionPath);
						DOING_WORK.set(false);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
						clearZipExtractedData(extractionPath);
						DOING_WORK.set(false);
						return;
					}

				} else if (isMlasFile(pickedLocation)) {
					// A single .mlas file stands for the directory that holds it.
					pickedLocation = pickedLocation.getParentFile();
				}

				// Both kinds of file must sit directly in this directory, since subdirectories are
				// not searched. A measurement package holds only the layers' shapefiles.
				if (!measureImport && !dirContainsMlasFiles(pickedLocation)) {
					publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
				} else {
					// The three listed modes import at once; any other mode does nothing.
					switch (importMode) {
					case EMPTY_MODE:
					case UPDATE_MODE:
					case UPDATE_WOOD_MODE_FORCED:
						importData(pickedLocation, importMode);
						break;

					case UPDATE_WOOD_MODE:
						// When the check says no import is needed, it has already broadcast the
						// reason itself.
						if (checkIfWoodUpdateIsNecessary(pickedLocation)) {
							importData(pickedLocation, importMode);
						}
						break;

					default:
						break;
					}
				}
				// The extracted copy is removed once the import call returns, whatever the
				// outcome.
				if (isExtracted) {
					clearZipExtractedData(extractionPath);
				}
			}
			DOING_WORK.set(false);
		}
	}

	private void clearZipExtractedData(File zipDir) {
		if (zipDir != null && zipDir.exists()) {
			FileHelper.deleteDirectoryWithContent(zipDir);
		}
	}

	private void publishProgress(String currentMsg) {
		// Progress and finish share one action, so receivers tell them apart by which extra is
		// present.
		Intent progressIntent = new Intent(IMPORT_STATUS_ACTION);
		progressIntent.putExtra(IMPORT_PROGRESS_MSG_PARAM, currentMsg);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}

	private void publishResult(AMLDatabaseImportResult importResult) {
		WORK_RESULT.set(importResult);
		Intent progressIntent = new Intent(IMPORT_STATUS_ACTION);
		progressIntent.putExtra(IMPORT_FINISH_RESULT_PARAM, importResult);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}

	private void requestAction(ImportRequestCode request) {
		Intent requestIntent = new Intent(IMPORT_CONTROL_ACTION);
		requestIntent.putExtra(IMPORT_REQ_PARAM, request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(requestIntent);
	}

	private void importData(File pickedLocation, AMLDatabaseImportMode importMode) {
		// Stays 0 if the package lookup fails, and the import still runs.
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
		AMLDatabaseImportTask dataImportTask = new AMLDatabaseImportTask(this, importFeedback, importMode,
				versionCode, getHelper());
		dataImportTask.setMeasureImport(measureImport);
		dataImportTask.startImport(pickedLocation.getAbsolutePath());
	}

	private boolean checkIfWoodUpdateIsNecessary(File pickedLocation) {
		boolean necessary = false;

		AMLDatabaseImportResult result = AMLDatabaseWoodCheckTask.check(getResources(), pickedLocation);
		// Only SUCCESS allows the import. PROJECT_UPDATE_UNNECESSARY is sent as a control request
		// and leaves WORK_RESULT unchanged; any other code is published as the final result.
		switch (result) {
		case SUCCESS:
			necessary = true;
			break;
		case PROJECT_UPDATE_UNNECESSARY:
			requestAction(ImportRequestCode.PROJECT_UPDATE_UNNECESSARY);
			break;
		default:
			publishResult(result);
		}

		return necessary;
	}

	/**
	 * Matching is by case-sensitive name suffix, so "area.mlas" counts but "AREA.MLAS" does not.
	 * The scan returns true as soon as both kinds have been seen.
	 */
	private boolean dirContainsMlasFiles(File dir) {
		boolean mlasFound = false;
		boolean silpFound = false;

		if (!dir.isDirectory()) {
			Log.w(TAG, "File: " + dir.getAbsolutePath() + " is not a directory");
			return mlasFound;
		} else {
			for (File f : dir.listFiles()) {
				if (f.getName().endsWith(MLAS_FILE_EXTENSION)) {
					mlasFound = true;
				} else if (f.getName().endsWith(SILP_DB_FILE)) {
					silpFound = true;
				}

				if (mlasFound && silpFound) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isZipFile(File path) {
		return FileHelper.getExtensionOfFile(path).equalsIgnoreCase(ZIP_FILE_EXTENSION);
	}

	private boolean isMlasFile(File path) {
		return FileHelper.getExtensionOfFile(path).equalsIgnoreCase(MLAS_FILE_EXTENSION);
	}

	/**
	 * The entries are counted first with ZipFile, to turn progress into a percentage, and then
	 * streamed. The method returns the parent of the last entry's path, so entries "pkg/" and
	 * "pkg/SILP.db" give extractionPath/pkg.
	 */
	private File unzipFile(File pickedFile, File extractionPath) throws FileNotFoundException, IOException {
		File returnPath = null;
		InputStream is;
		ZipInputStream zis;
		ZipFile zipFile = new ZipFile(pickedFile);
		int entriesCount = zipFile.size();
		zipFile.close();
		is = new FileInputStream(pickedFile);
		zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry ze;
		try {
			int entyNumber = 0;
			byte[] buffer = new byte[1024];
			String basePath = extractionPath.getCanonicalPath();
			while ((ze = zis.getNextEntry()) != null) {

				returnPath = new File(extractionPath, ze.getName());
				// reject entries that would be written outside the extraction directory
				String targetPath = returnPath.getCanonicalPath();
				// Compares canonical paths, so an entry such as "../x" that resolves outside the
				// extraction directory aborts the extraction and is reported as FAILED_ON_UNPACK.
				if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
					throw new IOException("Zip entry outside of extraction directory: " + ze.getName());
				}
				if (ze.isDirectory()) {
					returnPath.mkdirs();
				} else {
					if (!returnPath.getParentFile().exists()) {
						returnPath.getParentFile().mkdirs();
					}
					FileOutputStream fOut = new FileOutputStream(returnPath);
					try {
						int count;
						while ((count = zis.read(buffer)) != -1) {
							fOut.write(buffer, 0, count);
						}
					} finally {
						fOut.close();
					}
					zis.closeEntry();
				}
				entyNumber++;
				String formattedProgress = String.format(Locale.ENGLISH,
						getString(R.string.data_import_zip_extract_progress_format), (entyNumber * 100) / entriesCount);
				publishProgress(formattedProgress);
			}
		} finally {
			zis.close();
		}
		if (returnPath == null) {
			// An archive with no entries is reported as an unpack failure.
			throw new IOException("Zip archive contains no entries");
		}
		return returnPath.getParentFile();
	}

	/**
	 * Extracts to temp/<zip name without extension> under external storage. A directory already
	 * there is deleted first, so stale files from an earlier run do not mix in.
	 */
	private File prepareExtracPlace(File zipFile) {
		File baseDir = Environment.getExternalStorageDirectory();

		if (baseDir == null) {
			// Falls back to the data directory when external storage gives no directory.
			baseDir = Environment.getDataDirectory();
		}

		File tempRoot = new File(baseDir, TEMP_DIR);
		File extractDir = new File(tempRoot, FileHelper.getFileWithoutExtension(zipFile).getName());

		if (extractDir.exists()) {
			FileHelper.deleteDirectoryWithContent(extractDir);
		}

		extractDir.mkdirs();

		return extractDir;
	}

}
