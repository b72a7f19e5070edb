/*
 * Keeps app settings in SharedPreferences, reached through AppPreferences, behind a process-wide
 * singleton, and derives each project's file paths from them. initInstance must run once with a
 * Context; before that, getInstance returns null. initProperties then fills in defaults and
 * creates the projects root, and changeProject points the path keys at one project directory while
 * reading or writing that project's CRS file. Getters return fixed fallbacks for missing keys
 * (empty string, -1 or false). Most setters commit only when the value changes; doubles are stored
 * as long bits and string arrays as one semicolon-joined string.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * The constructor is private and only initInstance calls it, so at most one instance exists, and
 * every caller shares the one preference store behind it.
 */
public final class AppProperties {
	// keys & default values

	public static final String RASTER_DB_FILE = "rasters.sqlite";

	public static final String META_DB_FILE = "meta_db.sqlite";

	public static final String VECTOR_DB_FILE = "vectors.sqlite";

	/**
	 * Used as the name of a cache entry directly under the project directory, not as a prefix of
	 * generated names.
	 */
	private static final String CACHE_FILE_PREFIX = "cache";

	/**
	 * Name of a file inside each project directory that holds the project's EPSG code as decimal
	 * text. writeProjectEpsg writes it, and getCrsForProject and readProjectEpsg read it.
	 */
	public static final String PROJECT_CRS_FILE = "prj";

	public static final String PROJECT_EXPORT_TIMESTAMP_FILE = "timestamp";

	/**
	 * Sentinel that initProperties stores for the selected map id. It equals the int fallback
	 * (-1), so a missing key and an unset map read the same.
	 */
	public static final int INVALID_MAP_ID = -1;

	public static final int INVALID_MAP_CRS = -1;

	/**
	 * Only the string values are persisted. Changing a value leaves anything saved under the old
	 * text unread, whatever the field is called.
	 */
	private final class Key {

		private static final String appPath = "appPath";

		private static final String backButtonMode = "backButtonMode";

		private static final String selectedMapId = "selectedMapId";

		private static final String selectedMapCrs = "selectedMapCrs";

		private static final String currentProjectName = "currentProjectName";

		private static final String projectPathIsRestarted = "projectPathIsRestarted";

		private static final String baseFilePath = "baseFilePath";

		private static final String projectsPath = "projectsPath";

		private static final String vectorDbPath = "vectorDbPath";

		private static final String metaDbPath = "metaDbPath";

		private static final String rasterDbPath = "rasterDbPath";

		private static final String cachePath = "cachePath";

		private static final String localizationEnabled = "localizationEnabled";

		private static final String gpsSource = "gpsSource";

		private static final String positionTracking = "positionTracking";

		private static final String offlineMode = "offlineMode";

		private static final String mapCenterX = "mapCenterX";

		private static final String mapCenterY = "mapCenterY";

		private static final String mapScale = "mapScale";

		private static final String mapExtentSrid = "mapExtentSrid";

		private static final String magnifierMagnification = "magnifierMagnification";

		private static final String magnifierVisibilityMode = "magnifierVisibilityMode";

		private static final String colorFilter = "colorFilter";

		private static final String toolbarFrozen = "toolbarFrozen";

		private static final String toolbarOpenedSection = "toolbarOpenedSection";

		private static final String toolbarPreferSingleColumn = "toolbarPreferSingleColumn";

		private static final String toolbarShowTitles = "toolbarShowTitles";

		private static final String startupNoDataDoNotShowHelpDialog = "startupNoDataDoNotShowHelpDialog";

		private static final String measurementToolGpsIntervalTime = "measurementToolGpsIntervalTime";

		private static final String measurementToolGpsPointsToAverage = "measurementToolGpsPointsToAverage";

		private static final String measurementToolGpsPdop = "measurementToolGpsPdop";

		private static final String measurementToolVisibleInfoPanels = "measurementToolVisibleInfoPanels";

		private static final String measurementToolNotifications = "measurementToolNotifications";

		private static final String measurementToolLastRangeFinderAddress = "measurementToolLastRangeFinderAddress";

		private static final String lastAppManualSourceUrl = "lastAppManualSourceUrl";

		private static final String silpAddress = "silpAddress";

		private static final String silpLogin = "silpLogin";

		private static final String silpPort = "silpPort";

		private static final String silpRdlp = "silpRdlp";

		private static final String projectEpsg = "projectEpsg";

		private static final String silpInspectorate = "silpInspectorate";

		private static final String silpDbName = "silpDbName";

		private static final String silpLastImportedProject = "silpLastImportedProject";

		private static final String silpLastImportedProjectIsUpdate = "silpLastImportedProjectIsUpdate";

		private static final String lastTimeStampOfUpdateCheck = "lastTimeStampOfUpdateCheck";

		private static final String timeOfUpdateCheck = "timeOfUpdateCheck";

		private static final String autoUpdateCheck = "autoUpdateCheck";

		private static final String newVersionAvailable = "newVersionAvailable";

		/**
		 * The stored key text differs from the field name, and the text is what identifies
		 * existing saved values.
		 */
		private static final String measurementAreaUnit = "measurementAreUnit";

		private static final String measurementServerPassCredentials = "measurementServerPassCredentials";

		private static final String measurementServerLoginCredentials = "measurementServerLoginCredentials";

		private static final String shapePath = "shapePath";

		/**
		 * The spelling of the value is the persisted key; existing installs hold the storage root
		 * under exactly this text.
		 */
		private static final String exteralStoragePath = "exteralStoragePath";

		private static final String ignoreLowDiscSpace = "ignoreLowDiscSpace";

		private static final String gpsInfoPanel = "gpsInfoPanel";

		private static final String lastTimeStampOfAutoNotesBackup = "lastTimeStampOfAutoNotesBackup";
	}

	/**
	 * Name of the directory, under the external storage root, that holds one subdirectory per
	 * project.
	 */
	public final static String baseProjectsPath = "projects";

	/**
	 * Fallbacks returned by the private getters when a key has never been written.
	 */
	private static final String defStringValue = "";
	private static final int defIntValue = -1;
	/**
	 * Declared as int. It widens to -1.0 where getDouble passes it to Double.doubleToLongBits, so
	 * a missing double reads back as -1.0.
	 */
	private static final int defDoubleValue = -1;
	private static final boolean defBooleanValue = false;
	private static final long defLongValue = -1;
	
	// ---------------------------------------------------------------------------
	
	private static AppProperties instance = null;
	/**
	 * The backing store. Every getter and setter goes through its getShared(), so values are read
	 * fresh on each call rather than cached here.
	 */
	private AppPreferences appPreferences = null;
	
	/**
	 * Returns null until initInstance has run. Callers must not use it earlier.
	 */
	public static AppProperties getInstance(){
		return instance;
	}
	
	/**
	 * Initialize static instance of this singleton.
	 * @param ctx Context.
	 */
	public static synchronized void initInstance(Context ctx){
		if(ctx == null) throw new IllegalArgumentException("Context cannot be a null value");
		// A second call throws, so once created the instance is never replaced.
		if(instance != null) throw new IllegalStateException("Instance was already initialized");
		// Stores the application context rather than the passed one, so the singleton does not
		// hold on to a shorter-lived context.
		instance = new AppProperties( ctx.getApplicationContext());
	}
	
	private AppProperties(final Context appCtx){
		appPreferences = AppPreferences.getInstance( appCtx);
	}

	// ---------------------------------------------------------------------------
	
	public int getCrsForProject(String projectName){
		// 0 is the result when the project directory or CRS file is missing, or when reading
		// throws an IOException.
		int ans = 0;
		File projectsDir = new File( getProjectsPath(), projectName);
		if( projectsDir.exists()){
			File fX = new File( projectsDir, PROJECT_CRS_FILE);
			if( fX.exists()){
				FileReader fr=null;
				try{
					try{
						fr = new FileReader(fX);
						// A single read of at most 64 chars. Longer content is cut at that length
						// before parsing.
						char[] buff = new char[64];
						int len = fr.read(buff);
						// read returns -1 at end of file, so an empty file yields 0 here.
						if(len < 1){
							return 0;
						}
						// Parses the chars as a decimal int, e.g. a file holding "2180" gives
						// 2180. Non-numeric text throws NumberFormatException, which the
						// IOException catch below does not take.
						return Integer.valueOf( new String( buff, 0, len));
					} finally {
						if( fr != null){
							fr.close();
						}
					}
				} catch( IOException e){
				}
			}
		}
		return ans;
	}
	
	//GETTERS
	public int getBackButtonMode() {
		return getInt( Key.backButtonMode);
	}
	public String getCachePath() {
		return getString( Key.cachePath);
	}
	public String getBaseFilePath() {
		return getString( Key.baseFilePath);
	}
	public String getVectorDbPath() {
		return getString( Key.vectorDbPath);
	}
	public String getMetaDbPath() {
		return getString( Key.metaDbPath);
	}
	public String getRasterDbPath() {
		return getString( Key.rasterDbPath);
	}
	public File getCacheDir() {
		return appPreferences.getCacheDir();
	}
	public int getGpsSource() {
		return getInt( Key.gpsSource);
	}
	public boolean getLocalizationEnabled() {
		return getBoolean( Key.localizationEnabled);
	}
	public boolean getOfflineMode() {
		return getBoolean( Key.offlineMode);
	}
	public boolean getPositionTracking() {
		return getBoolean( Key.positionTracking);
	}
	/**
	 * Each typed getter passes its fixed fallback, so callers cannot tell a stored -1, "" or false
	 * from a missing key.
	 */
	private boolean getBoolean( final String key){
		return appPreferences.getShared().getBoolean( key, defBooleanValue);
	}
	private int getInt( final String key){
		return appPreferences.getShared().getInt( key, defIntValue);
	}
	private float getFloat( final String key){
		// The int fallback -1 widens to -1.0f, so a missing float reads as -1.0.
		return appPreferences.getShared().getFloat( key, defIntValue);
	}
	private double getDouble( final String key){
		// SharedPreferences has no double type, so doubles live as the 64 bits of a long. A
		// missing key returns the bits of -1.0, which convert back to -1.0.
		return Double.longBitsToDouble(appPreferences.getShared().getLong( key, Double.doubleToLongBits(defDoubleValue)));
	}
	private void putDouble(SharedPreferences.Editor edit, final String key, double value){
	      // Only stages the value on the given editor; the caller must commit it.
	      edit.putLong(key, Double.doubleToRawLongBits(value));
	}
	public boolean mapPropertiesInitialized() {
		// True only when both map id and map CRS hold something other than -1. A missing key also
		// reads -1, so this is false before either setter runs.
		return getInt( Key.selectedMapId) != INVALID_MAP_ID && getInt( Key.selectedMapCrs) != INVALID_MAP_CRS;
	}
	public int getSelectedMapId() {
		int mapId = getInt( Key.selectedMapId);
		if(INVALID_MAP_ID == mapId) {
			// Throws instead of returning the sentinel, so callers should check
			// mapPropertiesInitialized first.
			throw new IllegalStateException("Map id was not yet set");
		}		
		return mapId;
	}
	public int getSelectedMapCrs() {
		int crs = getInt( Key.selectedMapCrs);
		if(INVALID_MAP_CRS == crs) {
			throw new IllegalStateException("Map crs was not yet set");
		}
		return crs;
	}
	private String getString( final String key){
		return appPreferences.getShared().getString( key, defStringValue);
	}
	private long getLong( final String key){
		return appPreferences.getShared().getLong( key, defLongValue);
	}

	private String[] getStringSet( final String key){
		String tmp = appPreferences.getShared().getString( key, defStringValue);
		// Splits on ';', e.g. "VIBRATE;SOUND" gives {"VIBRATE","SOUND"}. An empty or missing value
		// gives a one-element array holding "", not an empty array or null.
		String[] returnValues = tmp.split(";");
		
		// Only a stored value that is exactly the text "null" is mapped to a null result.
		if(returnValues.length == 1 && returnValues[0].equals("null")){
			returnValues = null;
		}
		
		return returnValues;
	}
	public String getCurrentProjectName() {
		return getString( Key.currentProjectName);
	}
	public String getAppPath() {
		return getString( Key.appPath);
	}
	public String getProjectsPath() {
		return getString( Key.projectsPath);
	}
	public Point getLastMapCenter() {
		GeometryFactory gf = new GeometryFactory();
			// Both coordinates were narrowed to float on save, so precision is float-level. With
			// nothing stored, the point is (-1, -1).
			return gf.createPoint(new Coordinate(getFloat(Key.mapCenterX), getFloat(Key.mapCenterY)));
	}
	public double getLastMapScale() {
		// Reads the long-bit form that putDouble writes via setLastMapPlacement and
		// setLastMapScale.
		return getDouble(Key.mapScale);
	}
	public double getOldMapScale() {
		// Reads the same mapScale key as a float, which matches a value saved with putFloat. The
		// setters in this class store that key as long bits instead.
		return getFloat(Key.mapScale);
	}
	public int getLastMapSrid() {
		return getInt(Key.mapExtentSrid);
	}
	public int getMagnifierMagnification() {
		return getInt( Key.magnifierMagnification);
	}
	public int getMagnifierVisibilityMode() {
		return getInt( Key.magnifierVisibilityMode);
	}
	public int getColorFilter() {
		return getInt( Key.colorFilter);
	}
	public boolean getToolbarFrozen() {
		return getBoolean( Key.toolbarFrozen);
	}
	public String getToolbarOpenedSection() {
		return getString( Key.toolbarOpenedSection);
	}
	public boolean getToolbarPreferSingleColumn() {
		return getBoolean( Key.toolbarPreferSingleColumn);
	}
	public boolean getToolbarShowTitles() {
		return getBoolean( Key.toolbarShowTitles);
	}
	public boolean getstartupNoDataDoNotShowHelpDialog() {
		return getBoolean( Key.startupNoDataDoNotShowHelpDialog);
	}
	public int getMeasurementToolGpsIntervalTime(){
		return getInt( Key.measurementToolGpsIntervalTime);
	}
	public int getMeasurementToolGpsPointsToAverage(){
		return getInt( Key.measurementToolGpsPointsToAverage);
	}
	public float getMeasurementToolGpsPdop(){
		return getFloat( Key.measurementToolGpsPdop);
	}
	/**
	 * May return null (stored "null") or {""} (stored empty string). Callers need to handle both.
	 */
	public String[] getMeasurementToolVisibleInfoPanels(){
		return getStringSet( Key.measurementToolVisibleInfoPanels);
	}
	public String[] getMeasurementToolNotifications(){
		return getStringSet( Key.measurementToolNotifications);
	}
	public String getmeasurementToolLastRangeFinderAddress(){
		return getString( Key.measurementToolLastRangeFinderAddress);
	}
	
	public String getLastAppManualSourceUrl(){
		return getString( Key.lastAppManualSourceUrl);
	}
	
	public String getMeasurementAreaUnit(){
		return getString( Key.measurementAreaUnit);
	}
	
	public String getMeasurementServerPassCredentials(){
		return getString( Key.measurementServerPassCredentials);
	}
	
	public String getMeasurementServerLoginCredentials(){
		return getString( Key.measurementServerLoginCredentials);
	}

	public void setExternalStoragePath(final String path){
		// Goes through putString, so nothing is committed when the stored path is already equal.
		putString(Key.exteralStoragePath, path);
	}
	
	public String getExternalStoragePath(){
		return getString(Key.exteralStoragePath);
	}
	
	//SETTERS
	public void setProjectPathIsRestarted( final boolean set) {
		// putBoolean skips the write when the value matches, so setting false on a missing key
		// leaves it missing.
		putBoolean( Key.projectPathIsRestarted, set);
	}
	public Boolean getProjectPathIsRestarted(){
		return getBoolean(Key.projectPathIsRestarted);
	}
	
	public void changeProject(final Context ctx, final String currentProjectName){
		// Passing -1 makes updateProjectProperties read the EPSG code from the project's CRS file
		// instead of writing it. The context parameter is not used.
		updateProjectProperties(currentProjectName, -1);
	}
	
	public void changeProject(final Context ctx, final String currentProjectName, int projectEpsg){
		updateProjectProperties(currentProjectName, projectEpsg);
	}
	
	/**
	 * Switches the stored project: it makes sure the project directory exists, settles the EPSG
	 * code through the CRS file, and stores the project name and the absolute paths of its
	 * directory and files.
	 */
	private void updateProjectProperties(String currentProjectName, int projectEpsg){
		SharedPreferences sharedPrefs = appPreferences.getShared();
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		// With a null name, nothing is staged and the commit below writes no changes.
		if(currentProjectName != null){
			// Reads with a null default. If the key is missing, new File(null, "projects")
			// resolves to the relative path "projects", so initProperties should have seeded this
			// key first.
			String externalStorageRoot = sharedPrefs.getString( Key.exteralStoragePath, null);
			File projectsRootDir = new File(externalStorageRoot, baseProjectsPath);
			File projectDir = new File( projectsRootDir, currentProjectName);
			if(!projectDir.exists()){
				// Creates the full directory chain so the CRS file and databases can be placed
				// inside it.
				projectDir.mkdirs();
			}
			File projectEpsgFile = new File(projectDir, PROJECT_CRS_FILE);
			// A positive code is written to the file; zero or negative reads it back. Example:
			// changeProject(ctx, "a", 2180) writes "2180", and a later changeProject(ctx, "a")
			// reads 2180. A missing file then ends in IllegalStateException.
			if(projectEpsg > 0){
				writeProjectEpsg(projectEpsg, projectEpsgFile);
			}else{
				projectEpsg = readProjectEpsg(projectEpsgFile);
			}
			// Staged on this editor only; it is stored when the commit at the end runs.
			editor.putInt(Key.projectEpsg, projectEpsg);
			String projectDirPath = projectDir.getAbsolutePath();
			
			editor.putString( Key.baseFilePath, projectDirPath);
			editor.putString( Key.currentProjectName, currentProjectName);
			editor.putString( Key.projectsPath, projectsRootDir.getAbsolutePath());
			
			File file = new File( projectDirPath, VECTOR_DB_FILE);
			File rfile = new File( projectDirPath, RASTER_DB_FILE);
			File mfile = new File( projectDirPath, META_DB_FILE);
			File cfile = new File( projectDirPath, CACHE_FILE_PREFIX);
			
			// These setters commit through their own editors right away, so the four file paths
			// are stored before the project name, base path and EPSG staged above.
			setMetaDbPath(mfile.getAbsolutePath());
			setVectorDbPath(file.getAbsolutePath());
			setRasterDbPath(rfile.getAbsolutePath());
			setCachePath(cfile.getAbsolutePath());
		}
		editor.commit();
	}

	public void initProperties(Context ctx){
		// The root directory comes from ContextFileHelper and is passed on as the storage root
		// used for the projects directory.
		File rootExternalDir = ContextFileHelper.getRootDir(ctx, true);
		initProperties(ctx, rootExternalDir);
	}
	
	/**
	 * Fills in defaults only for keys that are absent, so values the user changed survive repeated
	 * calls. The shape path is the one entry that is always overwritten.
	 */
	public void initProperties( Context ctx, final File extRootDir){
		final SharedPreferences sharedPrefs = appPreferences.getShared();
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		// Built from the public external storage directory, not from extRootDir.
		editor.putString( Key.shapePath, Environment.getExternalStorageDirectory() +"/shape/shape/");
		if( !sharedPrefs.contains(Key.localizationEnabled)) {
			editor.putBoolean( Key.localizationEnabled, false);
		}
		if( !sharedPrefs.contains(Key.positionTracking)) {
			editor.putBoolean( Key.positionTracking, true);
		}
		if( !sharedPrefs.contains(Key.backButtonMode)) {
			editor.putInt( Key.backButtonMode, 1);
		}
		if( !sharedPrefs.contains(Key.magnifierMagnification)) {
			editor.putInt( Key.magnifierMagnification, 2);
		}
		if( !sharedPrefs.contains(Key.magnifierVisibilityMode)) {
			editor.putInt( Key.magnifierVisibilityMode, 1);
		}
		else if(sharedPrefs.getInt( Key.magnifierVisibilityMode, -1) == 0){
			editor.putInt( Key.magnifierVisibilityMode, 1);
		}
		if( !sharedPrefs.contains(Key.lastTimeStampOfUpdateCheck)) {
			editor.putLong( Key.lastTimeStampOfUpdateCheck, -1);
		}
		if( !sharedPrefs.contains(Key.autoUpdateCheck)) {
			editor.putBoolean( Key.autoUpdateCheck, true);
		}
		if( !sharedPrefs.contains(Key.timeOfUpdateCheck)) {
			// The default update-check interval in milliseconds: 1000*60*60*24*7 = 604,800,000,
			// i.e. seven days.
			editor.putLong( Key.timeOfUpdateCheck, (1000L * 60L * 60L * 24L * 7L) );
		}
		if( !sharedPrefs.contains(Key.toolbarPreferSingleColumn)) {
			editor.putBoolean( Key.toolbarPreferSingleColumn, true);
		}
		if( !sharedPrefs.contains(Key.toolbarShowTitles)) {
			editor.putBoolean( Key.toolbarShowTitles, true);
		}
		if( !sharedPrefs.contains(Key.measurementToolGpsIntervalTime)) {
			editor.putInt( Key.measurementToolGpsIntervalTime, 3);
		}
		if( !sharedPrefs.contains(Key.measurementToolGpsPointsToAverage)) {
			editor.putInt( Key.measurementToolGpsPointsToAverage, 10);
		}
		if( !sharedPrefs.contains(Key.measurementToolGpsPdop)) {
			editor.putFloat( Key.measurementToolGpsPdop, 5.0f);
		}
		if( !sharedPrefs.contains(Key.measurementToolNotifications)) {
			// putStringSet commits on its own editor at once, ahead of the batch commit below. The
			// stored text is "VIBRATE;SOUND".
			putStringSet( Key.measurementToolNotifications, new String[]{"VIBRATE","SOUND"});
		}
		if( !sharedPrefs.contains(Key.measurementToolVisibleInfoPanels)) {
			putStringSet( Key.measurementToolVisibleInfoPanels, new String[]{"COORDINATES_IN_MAP"});
		}
		if( !sharedPrefs.contains(Key.selectedMapId)) {
			// Seeding the sentinels keeps mapPropertiesInitialized false, and
			// getSelectedMapId/getSelectedMapCrs throwing, until real values are set.
			editor.putInt( Key.selectedMapId, INVALID_MAP_ID);
		}
		if( !sharedPrefs.contains(Key.selectedMapCrs)) {
			editor.putInt( Key.selectedMapCrs, INVALID_MAP_CRS);
		}
		if( ! sharedPrefs.contains(Key.projectPathIsRestarted)) {
			editor.putBoolean(Key.projectPathIsRestarted, false);
		}
		if( !sharedPrefs.contains(Key.gpsInfoPanel)) {
			editor.putBoolean(Key.gpsInfoPanel, true);
		}
		if( !sharedPrefs.contains(Key.exteralStoragePath)){
			// The storage root is saved only the first time. A later call with a different
			// extRootDir leaves it unchanged, even though the projects directory below is created
			// under the new one.
			editor.putString(Key.exteralStoragePath, extRootDir.getAbsolutePath());
		}
		File projectsRoot = new File(extRootDir, baseProjectsPath);
		if(!projectsRoot.exists()){
			// Ensures the projects root exists on every call, even when its path key is already
			// stored.
			projectsRoot.mkdirs();
		}
		if( !sharedPrefs.contains(Key.projectsPath)){
			// Like the storage root, the projects path is set only when absent.
			// updateProjectProperties later overwrites it with the root derived from the stored
			// storage path.
			editor.putString(Key.projectsPath, projectsRoot.getAbsolutePath());
		}
		// Writes all staged defaults in one commit. The string-set defaults were already committed
		// separately above.
		editor.commit();
	}
	
	/**
	 * Parses only the first line of the file. An IOException, including a missing file, becomes
	 * IllegalStateException. An empty file gives a null line, and Integer.valueOf then throws
	 * NumberFormatException.
	 */
	private int readProjectEpsg(File projectEpsgFile){
		BufferedReader reader = null;
		try{
			try{
				reader = new BufferedReader(new FileReader(projectEpsgFile));
				String fileLine = reader.readLine();
				return Integer.valueOf(fileLine);
			}finally{
				if(reader != null){
					reader.close();
				}
			}
		}catch(IOException e){
			throw new IllegalStateException("Invalid stored project EPSG");
		}
	}
	
	/**
	 * Overwrites the file with the code as decimal text and no newline, which is the form
	 * getCrsForProject parses. Closing in finally flushes the buffer, and any IOException becomes
	 * IllegalStateException.
	 */
	private void writeProjectEpsg(int epsg, File projectEpsgFile){
		BufferedWriter writer = null;
		try{
			try{
				writer = new BufferedWriter(new FileWriter(projectEpsgFile));
				writer.write(String.valueOf(epsg));
			}finally{
				if(writer != null){
					writer.close();
				}
			}
		}catch(IOException e){
			throw new IllegalStateException("Cannot write project EPSG to file: " + e.getMessage());
		}
	}
	
	public boolean propertiesInitialized(){
		String baseFilePath = getBaseFilePath();
		// A missing base path reads as "", so this stays false until updateProjectProperties has
		// stored a project directory.
		return !baseFilePath.isEmpty();
	}
	/**
	 * Compares with the current value, fallback included, and writes only on a difference. So
	 * writing false to a never-set key stores nothing, and contains() still reports it absent.
	 */
	private void putBoolean( final String key, final boolean val) {
		if( getBoolean( key) != val) {
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			edit.putBoolean( key, val);
			edit.commit();
		}
	}
	private void putInt( final String key, final int val) {
		// Same rule as putBoolean: setting -1 on a missing key writes nothing, because the
		// fallback already reads -1.
		if( getInt( key) != val) {
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			edit.putInt( key, val);
			edit.commit();
		}
	}
	private void putFloat( final String key, final float val) {
		if( getFloat( key) != val) {
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			edit.putFloat( key, val);
			edit.commit();
		}
	}
	private void putString( final String key, final String val) {
		// Writes only when StringUtils.equals reports the stored and new strings as different.
		if( !StringUtils.equals(getString( key), val)) {
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			edit.putString( key, val);
			edit.commit();
		}
	}

	private void putLong( final String key, final long val){
		// Setting -1 on a missing key is skipped, since getLong already returns -1 for it.
		if( getLong( key) != val) {
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			edit.putLong( key, val);
			edit.commit();
		}
	}
	
	/**
	 * Unlike the other put helpers, this always writes and commits. Null or empty entries are
	 * dropped: {"A", null, "B"} is stored as "A;B". A null or empty array stores "", which
	 * getStringSet returns as {""} rather than null.
	 */
	private void putStringSet( final String key, final String[] values){
		String stringToPrefs = defStringValue;
		
		if(values != null && values.length > 0){
			StringBuilder sb = new StringBuilder();
			
			for( String value : values){
				if(!StringUtils.isNullOrEmpty(value)){
					sb.append(value).append(";");
				}
			}
			
			if(sb.length() > 0){
				// Removes the trailing ';' left after the last appended entry.
				sb.replace(sb.length() - 1, sb.length(), "");
			}
			stringToPrefs = sb.toString();
		}
		
		SharedPreferences.Editor edit = appPreferences.getShared().edit();
		edit.putString(key, stringToPrefs);
		edit.commit();
	}

	public String getSilpAddress(){
		return getString( Key.silpAddress);
	}
	public int getSilpPort(){
		return getInt( Key.silpPort);
	}
	public String getSilpLogin(){
		return getString( Key.silpLogin);
	}
	public String getSilpRdlp(){
		return getString( Key.silpRdlp);
	}

	public int getProjectEpsg() {
		return getInt(Key.projectEpsg);
	}

	public int getSilpInspectorate(){
		return getInt( Key.silpInspectorate);
	}
	public String getSilpDbName(){
		return getString( Key.silpDbName);
	}
	public String getSilpLastImportedProject(){
		return getString( Key.silpLastImportedProject);
	}
	
	public boolean getSilpLastImportedProjectIsUpdate(){
		return getBoolean( Key.silpLastImportedProjectIsUpdate);
	}

	public long getLastTimeStampOfUpdateCheck(){
		return getLong( Key.lastTimeStampOfUpdateCheck);
	}
	
	public void setLastTimeStampOfUpdateCheck(long timeStampOfPreviousUpdateCheck){
		// putLong commits only on change. The stored value is later returned unchanged by
		// getLastTimeStampOfUpdateCheck.
		putLong(Key.lastTimeStampOfUpdateCheck, timeStampOfPreviousUpdateCheck);
	}

	public long getTimeOfUpdateCheck(){
		return getLong( Key.timeOfUpdateCheck);
	}
	
	public void setTimeOfUpdateCheck(long timeOfUpdateCheckTimeInterval){
		// Interval in milliseconds, matching the seven-day default that initProperties seeds.
		putLong(Key.timeOfUpdateCheck, timeOfUpdateCheckTimeInterval);
	}

	public boolean getAutoUpdateCheck(){
		return getBoolean( Key.autoUpdateCheck);
	}
	
	public void setAutoUpdateCheck(boolean autoUpdateCheck){
		putBoolean(Key.autoUpdateCheck, autoUpdateCheck);
	}
	
	public boolean getNewVersionAvailable(){
		return getBoolean( Key.newVersionAvailable);
	}	
	
	public void setNewVersionAvailable(boolean newVersionAvailable){
		putBoolean(Key.newVersionAvailable, newVersionAvailable);
	}
	
	public void setAppPath( final String val) {
		putString( Key.appPath, val);
	}
	public void setBackButtonMode( final int val) {
		putInt( Key.backButtonMode, val);
	}
	private void setVectorDbPath( final String val) {
		putString( Key.vectorDbPath, val);
	}
	private void setMetaDbPath( final String val) {
		putString( Key.metaDbPath, val);
	}
	private void setCachePath( final String val) {
		putString( Key.cachePath, val);
	}
	private void setRasterDbPath( final String val) {
		putString( Key.rasterDbPath, val);
	}
	public void setOfflineMode( final boolean val) {
		putBoolean( Key.offlineMode, val);
	}
	public void setPositionTracking( final boolean val) {
		putBoolean( Key.positionTracking, val);
	}
	public void setLocalizationEnabled( final boolean val) {
		putBoolean( Key.localizationEnabled, val);
	}
	public void setGpsSource( final int val) {
		putInt( Key.gpsSource, val);
	}
	public void setSelectedMapId( final int val) {
		putInt( Key.selectedMapId, val);
	}
	public void setSelectedMapCrs( final int val) {
		putInt( Key.selectedMapCrs, val);
	}
	public void setLastMapPlacement( final double mapCenterX, final double mapCenterY, final double mapScale, final int srid) {
		// Skipped only when both coordinates are -1, the same values getLastMapCenter returns for
		// missing keys. Otherwise center, scale and SRID are stored together in one commit.
		if(mapCenterX != -1 || mapCenterY != -1){
			SharedPreferences.Editor edit = appPreferences.getShared().edit();
			// Coordinates are narrowed to float, so the stored center loses precision compared
			// with the double arguments.
			edit.putFloat( Key.mapCenterX, (float)mapCenterX);
			edit.putFloat( Key.mapCenterY, (float)mapCenterY);
			putDouble(edit, Key.mapScale, mapScale);
			edit.putInt( Key.mapExtentSrid, srid);
			edit.commit();
		}
	}
	public void setLastMapScale( final double mapScale){
		// Replaces only the scale, in the same long-bit form, and leaves the center and SRID as
		// stored.
		SharedPreferences.Editor edit = appPreferences.getShared().edit();
		putDouble(edit, Key.mapScale, mapScale);
		edit.commit();
	}
	public void setMagnifierMagnification( final int magnifierMagnification) {
		putInt( Key.magnifierMagnification, magnifierMagnification);
	}
	public void setMagnifierVisibilityMode( final int magnifierVisibilityMode) {
		putInt( Key.magnifierVisibilityMode, magnifierVisibilityMode);
	}
	public void setColorFilter( final int colorFilter) {
		putInt( Key.colorFilter, colorFilter);
	}
	public void setToolbarFrozen( final boolean toolbarFrozen) {
		putBoolean( Key.toolbarFrozen, toolbarFrozen);
	}
	public void setToolbarOpenedSection( final String toolbarOpenedSection) {
		putString( Key.toolbarOpenedSection, toolbarOpenedSection);
	}
	public void setToolbarPreferSingleColumn( final boolean preferSingleColumn) {
		putBoolean( Key.toolbarPreferSingleColumn, preferSingleColumn);
	}
	public void setToolbarShowTitles( final boolean show) {
		putBoolean( Key.toolbarShowTitles, show);
	}
	public void setStartupNoDataDoNotShowHelpDialog( final boolean doNotShow) {
		putBoolean( Key.startupNoDataDoNotShowHelpDialog, doNotShow);
	}
	public void setMeasurementToolGpsIntervalTime(final int val){
		putInt( Key.measurementToolGpsIntervalTime, val);
	}
	public void setMeasurementToolGpsPointsToAverage(final int val){
		putInt( Key.measurementToolGpsPointsToAverage, val);
	}
	public void setMeasurementToolGpsPdop(final float val){
		putFloat( Key.measurementToolGpsPdop, val);
	}
	public void setMeasurementToolVisibleInfoPanels(final String[] values){
		putStringSet( Key.measurementToolVisibleInfoPanels, values);
	}
	public void setMeasurementToolNotifications(final String[] values){
		putStringSet( Key.measurementToolNotifications, values);
	}
	
	public void setMeasurementToolLastRangeFinderAddress(final String addr){
		putString( Key.measurementToolLastRangeFinderAddress, addr);
	}
	
	public void setLastAppManualSourceUrl(final String val){
		putString( Key.lastAppManualSourceUrl, val);
	}
	
	public void setSilpAddress( final String val) {
		putString( Key.silpAddress, val);
	}
	public void setSilpPort( final int val ){
		putInt( Key.silpPort, val);
	}
	public void setSilpLogin( final String val ){
		putString( Key.silpLogin, val);
	}
	public void setSilpRdlp( final String val){
		putString( Key.silpRdlp, val);
	}
	public void setSilpInspectorate( final Integer val){
		// The Integer argument is unboxed for putInt, so passing null throws NullPointerException.
		putInt( Key.silpInspectorate, val);
	}
	public void setSilpDbName( final String val){
		putString( Key.silpDbName, val);
	}
	public void setSilpLastImportedProject( final String val){
		putString( Key.silpLastImportedProject, val);
	}
	public void setSilpLastImportedProjectIsUpdate( final boolean val){
		putBoolean( Key.silpLastImportedProjectIsUpdate, val);
	}
	
	public void setMeasurementAreaUnit( final String val){
		putString( Key.measurementAreaUnit, val);
	}
	public void setMeasurementServerPassCredentials( final String val){
		putString( Key.measurementServerPassCredentials, val);
	}
	
	public void setMeasurementServerLoginCredentials( final String val){
		putString( Key.measurementServerLoginCredentials, val);
	}
	
	public void setIgnoreLowDiscSpace( final boolean val){
		putBoolean( Key.ignoreLowDiscSpace, val);
	}
	
	public boolean getIgnoreLowDiscSpace(){
		return getBoolean( Key.ignoreLowDiscSpace);
	}
	
	public void setGpsInfoPanelVisibility( final boolean val){
		putBoolean( Key.gpsInfoPanel, val);
	}
	
	public boolean getGpsInfoPanelVisibility(){
		return getBoolean( Key.gpsInfoPanel);
	}
	
	public void setLastTimeStampOfAutoNotesBackup( final long milis){
		putLong( Key.lastTimeStampOfAutoNotesBackup, milis);
	}
	
	public long getLastTimeStampOfAutoNotesBackup(){
		// Returns -1 when no backup time has been stored, since initProperties does not seed this
		// key.
		return getLong( Key.lastTimeStampOfAutoNotesBackup);
	}
}
