package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.dialogs.CreateOfflineMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The screen that the settings dialogs are shown on: the data dialog moves the project data from
 * here and imports the project that a SILP download brings, and the offline map dialog, shown when
 * the map component asks for an offline map, caches the map shown here. The main map screen is one.
 */
public abstract class SettingsActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {

	private static final String TAG = SettingsActivity.class.getSimpleName();

	/** Request code of the data location picker (DataDialog.TRANSFER_DB_REQUEST_CODE). */
	private static final int TRANSFER_DB_REQUEST_CODE = 21122;

	private final BroadcastReceiver createOfflineMapReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new CreateOfflineMapDialog().show(getFragmentManager(), CreateOfflineMapDialog.class.getSimpleName());
		}
	};

	private final BroadcastReceiver projectDownloadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataDialog dataDialog = new DataDialog();
			dataDialog.setProjectUri(intent.getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI),
					intent.getBooleanExtra(SilpDownloadService.DOWNLOADED_PROJECT_IS_UPDATE_URI, false));
			dataDialog.show(getFragmentManager(), DataDialog.TAG);
		}
	};

	/**
	 * The map component of the map shown.
	 */
	public abstract MapComponent getMapComponent();

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(createOfflineMapReceiver,
				new IntentFilter(MapComponent.CREATE_OFFLINE_MAP_ACTION));
		LocalBroadcastManager.getInstance(this).registerReceiver(projectDownloadedReceiver,
				new IntentFilter(SilpDownloadService.BROADCAST_MSG));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(createOfflineMapReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(projectDownloadedReceiver);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TRANSFER_DB_REQUEST_CODE && resultCode == RESULT_OK) {
			Log.d(TAG, "Project data moved to " + AppProperties.getInstance().getBaseFilePath());
			// the screen opens its databases again, now at their new place
			recreate();
		}
	}
}
