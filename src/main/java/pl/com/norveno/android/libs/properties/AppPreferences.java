package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.R;

/**
 * Class to access application preferences
 */
public final class AppPreferences {
	
	private static final int DEFAULT_MODE =  Context.MODE_PRIVATE;
	private Context appCtx;
	
	private AppPreferences(Context context) {
		super();
		// Keeps only the application context, so an instance never holds on to a short-lived
		// Activity passed in by the caller.
		this.appCtx = getApplicationContext(context);
	}
	
	private static Context getApplicationContext(Context context) {
		return context.getApplicationContext();
	}
	
	/**
	 * Creates a new instance on every call; nothing is cached between calls.
	 */
	public static AppPreferences getInstance(Context context) {
		return new AppPreferences(context);
	}
	
	/**
	 * Metoda zwraca preferencje danej aplikacji
	 * @return obiekt SharedPreferences jako mape wlasnosci
	 */
	public SharedPreferences getShared() {
		// The default map's name comes from the R.string.prefs resource.
		String name = appCtx.getString(R.string.prefs);
		return getShared(name);
	}

	/**
	 * Metoda zwraca wlasna mape preferencji
	 * @param name nazwa mapy preferencji, nie moze byc null
	 * @return obiekt SharedPreferences
	 */
	public SharedPreferences getShared(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null value");
		}
		// MODE_PRIVATE: the preferences file is readable only by this application.
		return appCtx.getSharedPreferences(name, DEFAULT_MODE);
	}
	
	/**
	 * Metoda zwraca preferencje danej aplikacji, tak jak metoda getShared().
	 * @param context kontekst aplikacji 
	 * @return obiekt SharedPreferences jako mapa wlasnosci 
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		AppPreferences pr = new AppPreferences(context);
		return pr.getShared();
	}
	
	public File getCacheDir() {
		return this.appCtx.getCacheDir();
	}
	
}
