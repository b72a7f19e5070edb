package pl.com.norveno.android.libs.mlas.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mlas.fragments.WMSDetailsFragment;
import pl.com.norveno.android.wms.WmsServerDTO;

/**
 * Adds a WMS layer to the current map: hosts WMSDetailsFragment, which reads a server's
 * capabilities, and returns RESULT_OK once AddWMSLayerTask has stored the layer.
 */
public class AddWMSActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {

	private static final String TAG = AddWMSActivity.class.getSimpleName();

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new WMSDetailsFragment()).commit();
		}
	}

	/**
	 * Stores the server read from its capabilities, with its layers and reference systems, so
	 * that a WMS layer can point at it. Returns false when nothing could be stored.
	 */
	public boolean onSaveWMS(final WmsServerDTO wmsServerDTO) {
		final MetaDatabaseHelper helper = getHelper();
		final WmsServer wmsServer = wmsServerDTO.getWmsServer();
		try {
			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					helper.getDaoFor(WmsServer.class).create(wmsServer);
					for (WmsServerLayer wmsServerLayer : wmsServerDTO.getWmsLayers()) {
						wmsServerLayer.setWmsServer(wmsServer);
						helper.getDaoFor(WmsServerLayer.class).create(wmsServerLayer);
					}
					for (WmsServerCrs wmsServerCrs : wmsServerDTO.getWmsCrses()) {
						wmsServerCrs.setWmsServer(wmsServer);
						helper.getDaoFor(WmsServerCrs.class).create(wmsServerCrs);
					}
					return null;
				}
			});
			Log.d(TAG, "Saved WMS server " + wmsServer.getId() + ": " + wmsServer.getUrl());
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot save WMS server: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Called from AddWMSLayerTask's background thread.
	 */
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = new ProgressDialog(AddWMSActivity.this);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void onLayerAdded() {
		setResult(RESULT_OK);
		finish();
	}

	public void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
