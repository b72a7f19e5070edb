/*
 * Names the initial configuration types and reads the current one from the init_config_type string
 * resource.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import pl.com.norveno.android.libs.R;

public enum InitConfigType {
	TYPE_TMAP,
	TYPE_MLAS,
	TYPE_TMAP_GRID;
	
	public static InitConfigType getCurrentConfig(Context context) {
		String currentConfigTypeStr = context.getString(R.string.init_config_type);
		Log.i(InitConfigType.class.getSimpleName(), "Current config type: " + currentConfigTypeStr);
		// valueOf needs an exact, case-sensitive constant name and throws IllegalArgumentException
		// otherwise.
		return InitConfigType.valueOf(currentConfigTypeStr);
	}
}
