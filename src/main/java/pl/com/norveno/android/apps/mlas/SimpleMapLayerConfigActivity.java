/*
 * Layer settings screen launched for a result from the main activity. It hosts
 * SimpleMapLayerConfigFragment and tracks whether anything changed: the fragment calls setDirty on
 * a change and onZoomToLayer to ask for a zoom. The dirty flag survives recreation through the
 * saved state.
 */
package pl.com.norveno.android.apps.mlas;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import pl.com.norveno.android.apps.mlas.fragments.SimpleMapLayerConfigFragment;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class SimpleMapLayerConfigActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {
	
	private static final String FRAGMENT_TAG = "fragmentTag";
	private static final String IS_DIRTY_PARAM = "isDirty";
	
	private boolean isDirty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it, so only the flag needs to be read back.
		if (savedInstanceState == null) {
			Fragment mainFragment = new SimpleMapLayerConfigFragment();
			getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, mainFragment, FRAGMENT_TAG)
				.commit();
		} else {
			this.isDirty = savedInstanceState.getBoolean(IS_DIRTY_PARAM, false);
		}
	}
	
	public void setDirty() {
		this.isDirty = true;
	}

	/**
	 * Returns result code -44 with the extent and the dirty flag, which tells the caller whether
	 * to refresh while zooming.
	 */
	public void onZoomToLayer(MapExtent mapExtent) {
		Intent data = new Intent();
		data.putExtra("zoomExtent", mapExtent);
		data.putExtra("zoomWithRefresh", this.isDirty);
		setResult(-44, data);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_DIRTY_PARAM, this.isDirty);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// Back reports RESULT_OK when something changed and RESULT_CANCELED otherwise.
		if (this.isDirty) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
}
