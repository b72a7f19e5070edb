package pl.com.norveno.android.libs.mlas.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists the storages that the app can keep its projects on (its folder on each external storage,
 * and its internal folder), the one in use checked. Picking another moves the projects there and
 * points the project's paths at them; the result is RESULT_OK once they are moved.
 */
public class AppDataLocationPickerActivity extends ListActivity {

	private static final String TAG = AppDataLocationPickerActivity.class.getSimpleName();

	private static final long BYTES_IN_MBYTE = 1024 * 1024;

	private final List<File> locations = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.data_dialog_move_projects);
		for (File dir : ContextCompat.getExternalFilesDirs(this, null)) {
			// null for a storage that is not mounted
			if (dir != null) {
				locations.add(dir);
			}
		}
		locations.add(getFilesDir());
		List<String> labels = new ArrayList<String>();
		int current = -1;
		for (int i = 0; i < locations.size(); i++) {
			File location = locations.get(i);
			labels.add(getString(R.string.app_data_location_item, location.getAbsolutePath(),
					location.getUsableSpace() / BYTES_IN_MBYTE));
			if (location.getAbsolutePath().equals(AppProperties.getInstance().getExternalStoragePath())) {
				current = i;
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (current != -1) {
			getListView().setItemChecked(current, true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File location = locations.get(position);
		if (location.getAbsolutePath().equals(AppProperties.getInstance().getExternalStoragePath())) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			new MoveProjectsTask(location).execute();
		}
	}

	/**
	 * Copies the projects folder to the new storage, then removes the old one. The tile caches are
	 * closed first, so that they are copied whole and opened again at the new place.
	 */
	private class MoveProjectsTask extends AsyncTask<Void, Void, Boolean> {

		private final File location;

		private ProgressDialog progressDialog;

		MoveProjectsTask(File location) {
			this.location = location;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(AppDataLocationPickerActivity.this, null,
					getString(R.string.app_data_location_moving), true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			AppProperties properties = AppProperties.getInstance();
			File projects = new File(properties.getExternalStoragePath(), AppProperties.baseProjectsPath);
			File newProjects = new File(location, AppProperties.baseProjectsPath);
			if (FileUtils.sizeOfDirectory(projects) >= location.getUsableSpace()) {
				Log.w(TAG, "Not enough space in " + location);
				return false;
			}
			TMSDatabaseCache.closeDbInstance();
			VectorDatabaseCache.closeDbInstance();
			try {
				FileUtils.copyDirectory(projects, newProjects);
			} catch (IOException e) {
				Log.e(TAG, "Cannot copy the projects to " + newProjects + ": " + e.getMessage());
				FileHelper.deleteDirectoryWithContent(newProjects);
				return false;
			}
			FileHelper.deleteDirectoryWithContent(projects);
			properties.setExternalStoragePath(location.getAbsolutePath());
			// the project's paths follow, its reference system read from the moved project
			properties.changeProject(AppDataLocationPickerActivity.this, properties.getCurrentProjectName());
			Log.d(TAG, "Projects moved to " + newProjects);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean moved) {
			progressDialog.dismiss();
			if (moved) {
				setResult(RESULT_OK);
			} else {
				Toast.makeText(AppDataLocationPickerActivity.this, R.string.app_data_location_move_failed, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
