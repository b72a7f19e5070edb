/*
 * Passes the incoming intent to SharedGotoPointHandler, then starts this app's launch activity
 * with no transition and finishes. A "startMessage" extra with an error text is added when the
 * handler returns false.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.maptools.SharedGotoPointHandler;

public class ExternalInputHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean pointAdded = SharedGotoPointHandler.handleSharedData(this, getIntent());
        String packageName = getApplication().getPackageName();
		Intent gotoMainIntent =	getPackageManager().getLaunchIntentForPackage(packageName);
		if(!pointAdded) {
			gotoMainIntent.putExtra("startMessage", getString(R.string.error_adding_shared_point));
		}
		startActivity(gotoMainIntent);
		overridePendingTransition(0, 0);		
		finish();

	}
	
}
