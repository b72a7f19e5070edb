/*
 * Shows two label/value tables for one forest record read from a database file; the intent extras
 * carry the file path and the record ID. onCreate builds both grids with placeholder rows and
 * opens the helper. It then starts a background lookup of the record, and when that succeeds a
 * second background task loads the matching subarea with its category, stand and goal lists. That
 * task's onPostExecute replaces the placeholder rows. The two chained tasks share mDataDb and
 * mArod, and the second reads the record through getArod, so it is started only after the first
 * has stored mArod; onDestroy closes the helper.
 */
package pl.com.norveno.android.libs.forestinfomini.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfomini.R;
import pl.com.norveno.android.libs.forestinfomini.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfomini.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfomini.data.models.FArodGoal;
import pl.com.norveno.android.libs.forestinfomini.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfomini.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfomini.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfomini.views.TableGridView;

public class ForestInfoMiniActivity extends Activity {

	/**
	 * Intent extra key for the database file path handed to DatabaseOpenHelper.
	 */
	public static final String keyDbPath = "dbPath";
	/**
	 * Intent extra key for the integer ID of the record to look up.
	 */
	public static final String keyArodID = "arodID";
	/**
	 * Optional intent extra whose int value is passed to setRequestedOrientation, only on first
	 * creation.
	 */
	public final static String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
	
	/**
	 * Created in onCreate from the path extra and closed in onDestroy; it stays null if the intent
	 * carries no extras.
	 */
	private DatabaseOpenHelper mDataDb;
	/**
	 * Set in the first task's onPostExecute before the second task starts, which reads it through
	 * getArod.
	 */
	private FArodes mArod = null;
	private TableGridView mSubareaGrid;
	private TableGridView mHabitatGrid;
	private TableGridView.TableGridAdapter<ParamValue> mSubareaAdapter = null;
	private TableGridView.TableGridAdapter<ParamValue> mHabitatAdapter = null;
	/**
	 * Maps fixed keys to localized row labels, filled once in onCreate, so placeholder rows and
	 * loaded rows get the same label text.
	 */
	private HashMap<String, String> mColumnTitles = new HashMap<String, String>();
	
	/**
	 * One table row: a label for the first column and its value for the second; each adapter's
	 * prepareData turns it into a two-cell array.
	 */
	private class ParamValue {
		public String mParam;
		public String mValue;
		public ParamValue(String param, String value) {
			mParam = param;
			mValue = value;
		}
	}

	/**
	 * Used by the nested subarea task to reach the same helper that the record lookup used.
	 */
	public DatabaseOpenHelper getDb() {
		return mDataDb;
	}
	public FArodes getArod() {
		return mArod;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Skipped when restoring from saved state, so the intent's orientation is applied only
        // when the activity is first created.
        if (savedInstanceState == null) {
        	Bundle extras = getIntent().getExtras();
        	/* Apply the orientation requested by the launching intent */
        	if (extras != null && savedInstanceState == null && extras.containsKey(REQUESTED_ORIENTATION_KEY)) {
            	this.setRequestedOrientation(extras.getInt(REQUESTED_ORIENTATION_KEY, -1));
            }
        }
		setContentView(R.layout.forestinfomini_subarea);
		
		/* Prepare tables */
		/* Subarea data */
		mSubareaGrid = (TableGridView) findViewById(R.id.forestinfomini_subarea_table);
		// Anonymous adapter bound to this grid through the inner-class syntax; prepareData returns
		// cells in column order, label first.
		mSubareaAdapter = mSubareaGrid.new TableGridAdapter<ParamValue>(this) {
			
			@Override
			protected String[] prepareData(ParamValue el) {
				return new String[]{el.mParam, el.mValue};
			}
		};
		Resources res = getResources();
		mColumnTitles.put("area_type", getString(R.string.forestinfomini_subarea_area_type));
		mColumnTitles.put("prot_category", getString(R.string.forestinfomini_subarea_prot_category));
		mColumnTitles.put("forest_pec", getString(R.string.forestinfomini_subarea_forest_pec));
		mColumnTitles.put("stand_struct", getString(R.string.forestinfomini_subarea_stand_struct));
		mColumnTitles.put("silviculture", getString(R.string.forestinfomini_subarea_silviculture));
		mColumnTitles.put("rotation_age", getString(R.string.forestinfomini_subarea_rotation_age));
		mColumnTitles.put("sub_area", getString(R.string.forestinfomini_subarea_sub_area));
		mColumnTitles.put("site_type", getString(R.string.forestinfomini_subarea_site_type));
		mColumnTitles.put("moisure", getString(R.string.forestinfomini_subarea_moisure));
		mColumnTitles.put("degradation", getString(R.string.forestinfomini_subarea_degradation));
		mColumnTitles.put("species", getString(R.string.forestinfomini_subarea_species));
		mColumnTitles.put("veg_cover", getString(R.string.forestinfomini_subarea_veg_cover));
		mColumnTitles.put("soil_kind", getString(R.string.forestinfomini_subarea_soil_kind));
		mColumnTitles.put("soil_subtype", getString(R.string.forestinfomini_subarea_soil_subtype));
		// Column settings come from an integer array resource; cols[0] and cols[1] are read, so
		// the array needs at least two entries, and only the first column gets the extra true
		// flag.
		int cols[] = res.getIntArray(R.array.forestinfomini_subarea_columns);
		mSubareaAdapter.setColumns(new TableGridView.TableGridColumn[] {new TableGridView.TableGridColumn(null, cols[0], true), new TableGridView.TableGridColumn(null, cols[1])});
		// Rows with empty values show every label while data loads, in the same order the loaded
		// rows are added later.
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("area_type"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("prot_category"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("forest_pec"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("stand_struct"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("silviculture"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("rotation_age"), ""));
		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("sub_area"), ""));
		
		/* Habitat site data */
		mHabitatGrid = (TableGridView) findViewById(R.id.forestinfomini_subarea_site_table);
		mHabitatAdapter = mHabitatGrid.new TableGridAdapter<ParamValue>(this) {
			
			@Override
			protected String[] prepareData(ParamValue el) {
				return new String[]{el.mParam, el.mValue};
			}
		};
		// The habitat table repeats the same setup with its own resource array and label keys.
		cols = res.getIntArray(R.array.forestinfomini_habitat_columns);
		mHabitatAdapter.setColumns(new TableGridView.TableGridColumn[] {new TableGridView.TableGridColumn(null, cols[0], true), new TableGridView.TableGridColumn(null, cols[1])});
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("site_type"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("moisure"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("degradation"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("species"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("veg_cover"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("soil_kind"), ""));
		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("soil_subtype"), ""));
		
		/* Get the arod ID to show */
		Bundle extras = getIntent().getExtras();
		
		/* Initialize data db */
		if (mDataDb == null && extras != null) {
			// The helper is only created when extras exist; the null check keeps an existing
			// helper from being replaced.
			mDataDb = new DatabaseOpenHelper(extras.getString(keyDbPath), 17);
		}
		
		// Bundle.getInt returns 0 when the ID key is absent, so a missing ID is looked up as ID 0.
		int arodID = extras.getInt(keyArodID);
		
		// First task: looks up the record by primary key off the UI thread; a SQLException is
		// printed and the result is null.
		AsyncTask<Integer, Void, FArodes> loadArodTask = new AsyncTask<Integer, Void, FArodes>() {
			@Override
			protected FArodes doInBackground(Integer... params) {
				FArodes arod = null;
		        try {
		            Dao<FArodes, Integer> arodesDao = mDataDb.getDao(FArodes.class);
		            arod = arodesDao.queryForId(params[0]);
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		        return arod;
	        }

	        @Override
	        protected void onPostExecute(final FArodes arod) {
	        	// Stored before anything else, because the nested task and getArod read this
	        	// field.
	        	mArod = arod;
	        	// A null record, whether not found or failed query, shows a short message and
	        	// closes the activity.
	        	if (mArod == null) {
	        		Toast.makeText(ForestInfoMiniActivity.this, R.string.forestinfomini_no_data, Toast.LENGTH_SHORT).show();
	        		ForestInfoMiniActivity.this.finish();
	        	} else {
	        		// Title is the title string followed by the record's short forest address in
	        		// parentheses, e.g. "Title (address)".
	        		ForestInfoMiniActivity.this.setTitle(ForestInfoMiniActivity.this.getString(R.string.forestinfomini_title) + " (" + mArod.getShortAddressForest() + ")");
	        		// Second task, started only after the record is known: loads the subarea and
	        		// its three related lists.
	        		AsyncTask<Void, Void, FSubarea> loadSubareaTask = new AsyncTask<Void, Void, FSubarea>() {
	        			@Override
	        			protected FSubarea doInBackground(Void... voids) {
	        				FSubarea subarea = null;
	        		        try {
	        		            Dao<FSubarea, Integer> subareaDao = getDb().getDao(FSubarea.class);
	        		            Integer arodId = getArod().getId();
	        		            // The subarea is fetched with the record's ID as its own primary
	        		            // key.
	        		            subarea = subareaDao.queryForId(arodId);
	        		            if (subarea != null) {
	        			            // Each related list is filtered by arodes_int_num equal to the
	        			            // record ID and sorted ascending by its rank column, which
	        			            // fixes the join order shown below.
	        			            subarea.setArodCategories(getDb().getDao(FArodCategory.class).
	        			            		queryBuilder().
	        			            		orderBy("prot_rank_order", true).
	        			            		where().
	        			            		eq("arodes_int_num", arodId).
	        			            		query());
	        			            subarea.setArodStandPecs(getDb().getDao(FArodStandPec.class).
	        			            		queryBuilder().
	        			            		orderBy("pec_rank_order", true).
	        			            		where().
	        			            		eq("arodes_int_num", arodId).
	        			            		query());
	        			            // Goals must also have goal_type_fl equal to "D"; both
	        			            // conditions are joined with and().
	        			            subarea.setArodGoals(getDb().getDao(FArodGoal.class).
	        			            		queryBuilder().
	        			            		orderBy("goal_rank_order", true).
	        			            		where().
	        			            		eq("goal_type_fl", "D").
	        			            		and().
	        			            		eq("arodes_int_num", arodId).
	        			            		query());	        		            	
	        		            }
	        		        } catch (SQLException e) {
	        		            e.printStackTrace();
	        		        }
	        		        // After a SQLException the exception is printed and the subarea is
	        		        // returned as far as it was read.
	        		        return subarea;
	        			}

	        	        @Override
	        	        protected void onPostExecute(final FSubarea subarea) {
	        	        	// No subarea for this arod: the placeholder rows stay and the user gets a
	        	        	// short message.
	        	        	if (subarea == null) {
	        	        		Toast.makeText(ForestInfoMiniActivity.this, R.string.forestinfomini_no_data, Toast.LENGTH_SHORT).show();
	        	        		return;
	        	        	}
	        	        	// Clearing and re-adding keeps the same row order as the placeholders.
	        	        	mSubareaAdapter.clear();
	        	        	mSubareaAdapter.add(new ParamValue(mColumnTitles.get("area_type"), subarea.getAreaTypeCd()));
	                		List<FArodCategory> arodCategories = subarea.getArodCategories();
	                		String protCategories = "";
	                		// The join adds ", " after every item except the last, found by
	                		// reference, e.g. codes A, B, C give "A, B, C"; an empty list gives
	                		// "".
	                		if (arodCategories.size() > 0) {
		                		FArodCategory lastCategoryItem = arodCategories.get(arodCategories.size() - 1);
		                		for (FArodCategory item : arodCategories) {
		                			protCategories += item.getProtCategoryCd();
		                			if (item != lastCategoryItem) {
		                				protCategories += ", ";
		                			}
		                		}	                			
	                		}
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("prot_category"), protCategories));
	                		List<FArodStandPec> arodStandPecs = subarea.getArodStandPecs();
	                		String forestPecs = "";
	                		// Same join for the stand codes, ordered by pec_rank_order.
	                		if (arodStandPecs.size() > 0) {
		                		FArodStandPec lastArodPecItem = arodStandPecs.get(arodStandPecs.size() - 1);
		                		for (FArodStandPec item : arodStandPecs) {
		                			forestPecs += item.getForestPecCd();
		                			if (item != lastArodPecItem) {
		                				forestPecs += ", ";
		                			}
		                		}
	                		}
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("forest_pec"), forestPecs));
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("stand_struct"), subarea.getStandStructCd()));
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("silviculture"), subarea.getSilvicultureCd()));
	                		// Numbers go through toString; a null value is passed on as null, not
	                		// as an empty string.
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("rotation_age"), subarea.getRotationAge() != null ? subarea.getRotationAge().toString() : null));
	                		mSubareaAdapter.add(new ParamValue(mColumnTitles.get("sub_area"), subarea.getSubArea() != null ? subarea.getSubArea().toString() : null));
	                		
	                		mHabitatAdapter.clear();
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("site_type"), subarea.getSiteTypeCd()));
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("moisure"), subarea.getMoistureCd()));
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("degradation"), subarea.getDegradationCd()));
	                		List<FArodGoal> arodGoals = subarea.getArodGoals();
	                		String goals = "";
	                		// Species codes are joined with a single space instead of a comma,
	                		// e.g. X and Y give "X Y".
	                		if (arodGoals.size() > 0) {
		                		FArodGoal lastGoalItem = arodGoals.get(arodGoals.size() - 1);
		                		for (FArodGoal item : arodGoals) {
		                			goals += item.getSpeciesCd();
		                			if (item != lastGoalItem) {
		                				goals += " ";
		                			}
		                		}
	                		}
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("species"), goals));
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("veg_cover"), subarea.getVegCoverCd()));
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("soil_kind"), subarea.getSoilKindCd()));
	                		mHabitatAdapter.add(new ParamValue(mColumnTitles.get("soil_subtype"), subarea.getSoilSubtypeCd()));
	            		}
	        		};
	        		// From Honeycomb on, execute runs tasks one at a time, so the thread pool
	        		// executor lets this task run alongside other tasks; older versions use
	        		// execute.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        			loadSubareaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        		else
	        			loadSubareaTask.execute();
	        	}
	        }
	    };
		
	    // The record ID is the task's only parameter, read in doInBackground as params[0].
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loadArodTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arodID);
		else
			loadArodTask.execute(arodID);
	}
	@Override
	protected void onDestroy() {
        // The null check covers a launch without extras, where no helper was created.
        if (mDataDb != null) {
        	mDataDb.close();
        }
		super.onDestroy();
	}
}
