/*
 * export fixes the output folder's timestamped path on the calling thread, then an AsyncTask runs
 * exportTables off the main thread and shows its boolean result as a toast. exportTables creates
 * the folder and borrows the meta database helper. For each table in turn it gathers the text
 * column widths, writes the shapefiles and, if asked, copies the media files. The first table that
 * fails, or any exception, stops the export with false. Files already written stay in the folder.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FileUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Writes measurement layers as shapefiles into a new folder export/&lt;time&gt; under the project
 * files, each text column as wide as its attribute allows; with multimedia, the files that the
 * layers' photo, movie and record attributes name are copied beside them. Runs in the background
 * and tells the result in a toast.
 */
public class ExportMeasurement {

	private static final String TAG = ExportMeasurement.class.getSimpleName();

	public static final String EXPORT_DIR = "export";

	private static final String CHARSET = "UTF-8";

	private final Context context;

	private final File mediaDir;

	public ExportMeasurement(Activity activity, File mediaDir) {
		// The toast in onPostExecute uses this application context, which outlives the activity.
		this.context = activity.getApplicationContext();
		this.mediaDir = mediaDir;
	}

	public void export(final List<String> tableNames, final boolean attachMultimedia) {
		// The name uses the time of this call, not the time the task starts. Two calls in the same
		// second get the same folder, and mkdirs then fails for the second.
		final File outputFolder = new File(new File(AppProperties.getInstance().getBaseFilePath(), EXPORT_DIR),
				new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()));
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return exportTables(tableNames, attachMultimedia, outputFolder);
			}

			@Override
			protected void onPostExecute(Boolean exported) {
				String msg = exported
						? context.getString(R.string.measurement_export_done, outputFolder.getAbsolutePath())
						: context.getString(R.string.measurement_export_failed);
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	private boolean exportTables(List<String> tableNames, boolean attachMultimedia, File outputFolder) {
		// mkdirs also returns false when the folder already exists. Failing here returns before
		// any helper is taken, so the finally below must not run.
		if (!outputFolder.mkdirs()) {
			Log.e(TAG, "Cannot create " + outputFolder);
			return false;
		}
		// Each getHelper must be paired with the releaseHelper in the finally.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			AMLDatabase db = AMLDatabase.getInstance();
			for (String tableName : tableNames) {
				List<AttributeMaxLength> maxLengths = new ArrayList<AttributeMaxLength>();
				for (LayerVectorAttribute attribute : QueryHelper.getAttributesForVectorLayer(helper, tableName)) {
					// Only text attributes with a positive length get an entry; other columns are
					// not listed.
					if (attribute.getTypeEnum() == LayerVectorAttributeType.STRING && attribute.getLength() > 0) {
						maxLengths.add(new AttributeMaxLength(attribute.getColumnName(), attribute.getLength()));
					}
				}
				// A false result ends the whole export, so tables later in the list are not
				// written.
				if (!db.createShapeFiles(tableName, CHARSET, outputFolder,
						maxLengths.toArray(new AttributeMaxLength[maxLengths.size()]))) {
					Log.e(TAG, "No shapefile written for " + tableName);
					return false;
				}
				if (attachMultimedia) {
					// Media go into a subfolder with the same name as mediaDir, e.g. a mediaDir
					// named media gives outputFolder/media.
					copyMultimedia(helper, db, tableName, new File(outputFolder, mediaDir.getName()));
				}
			}
			// Reached only when every table's shapefiles were written.
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Export failed: " + e.getMessage());
			return false;
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Export failed: " + e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Multimedia export failed: " + e.getMessage());
			return false;
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Copies the media files named (';'-separated) in the multimedia columns of the table.
	 */
	private void copyMultimedia(MetaDatabaseHelper helper, AMLDatabase db, String tableName, File targetDir)
			throws SQLException, dorvoza.Exception, IOException {
		// The set keeps a file named by several rows or columns only once, in the order it was
		// first seen.
		Set<String> fileNames = new LinkedHashSet<String>();
		for (AttributeTableItem item : db.getAttributeTableItems(helper, tableName, null, 0, -1)) {
			// Types and values are indexed by the same column position.
			for (int i = 0; i < item.getTypes().size(); i++) {
				if (LayerVectorAttributeType.isMultimediaAttribute(item.getTypes().get(i))) {
					// A value "a.jpg;b.mp4" names two files.
					fileNames.addAll(StringUtils.splitStringByChar(item.getValues().get(i), ';'));
				}
			}
		}
		for (String fileName : fileNames) {
			File media = new File(mediaDir, fileName);
			// Empty names, such as one left by a trailing ';', and names with no file in mediaDir
			// are skipped without error.
			if (fileName.length() > 0 && media.isFile()) {
				FileUtils.copyFileToDirectory(media, targetDir);
			}
		}
	}
}
