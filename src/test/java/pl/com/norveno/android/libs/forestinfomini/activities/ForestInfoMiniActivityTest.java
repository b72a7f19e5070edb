/*
 * Robolectric tests of ForestInfoMiniActivity against a seeded database. Before each test, project
 * main (CRS 2180) is opened and the AMLDatabase singleton is created and filled from
 * FOREST_DESCRIPTION. Each test starts the activity with an arod id and the vector database path.
 * It then polls the main looper until the data has loaded. The cells are read back through the
 * TableGridView adapters. After each test, the activity is destroyed and the database file
 * removed.
 */
package pl.com.norveno.android.libs.forestinfomini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;

import pl.com.norveno.android.libs.forestinfomini.R;
import pl.com.norveno.android.libs.forestinfomini.views.TableGridView;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class ForestInfoMiniActivityTest {

	/**
	 * Arod 7 has a full set of rows. Its categories and goals are inserted out of rank order so
	 * the tests can check sorting: categories W at 2 and OCHR at 1; goals DB at 2 and SO at 1,
	 * plus BRZ with type P. Arod 8 only has a category row here. The tests expect the address of
	 * arod 7 to give the title suffix (123 a).
	 */
	private static final String[] FOREST_DESCRIPTION = new String[] {
			"CREATE TABLE f_arodes (arodes_int_num INTEGER PRIMARY KEY, adress_forest TEXT)",
			"CREATE TABLE f_subarea (arodes_int_num INTEGER PRIMARY KEY, area_type_cd TEXT, stand_struct_cd TEXT,"
					+ " silviculture_cd TEXT, rotation_age INTEGER, sub_area REAL, site_type_cd TEXT, moisture_cd TEXT,"
					+ " degradation_cd TEXT, veg_cover_cd TEXT, soil_kind_cd TEXT, soil_subtype_cd TEXT)",
			"CREATE TABLE f_arod_category (arodes_int_num INTEGER, prot_category_cd TEXT, prot_rank_order INTEGER)",
			"CREATE TABLE f_arod_stand_pec (arodes_int_num INTEGER, forest_pec_cd TEXT, pec_rank_order INTEGER)",
			"CREATE TABLE f_arod_goal (arodes_int_num INTEGER, species_cd TEXT, goal_type_fl TEXT, goal_rank_order INTEGER)",
			"INSERT INTO f_arodes VALUES (7, '01-01-1-01-123   -a      -00')",
			"INSERT INTO f_subarea VALUES (7, 'D-STAN', 'KO', 'ZRB', 100, 2.35, 'BMśw', 'Św', 'N', 'bor', 'RD', 'BRk')",
			"INSERT INTO f_arod_category VALUES (7, 'W', 2), (7, 'OCHR', 1), (8, 'X', 1)",
			"INSERT INTO f_arod_stand_pec VALUES (7, 'GOSP', 1)",
			"INSERT INTO f_arod_goal VALUES (7, 'DB', 'D', 2), (7, 'SO', 'D', 1), (7, 'BRZ', 'P', 3)" };

	/**
	 * Kept so that destroy() can tear down whichever activity the test started; it stays null if
	 * start() was never reached.
	 */
	private ActivityController<ForestInfoMiniActivity> controller;

	@Before
	public void writeForestDescription() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
		AMLDatabase.initInstance(context);
		// Statements run in array order, so each CREATE TABLE comes before the INSERTs into it.
		for (String sql : FOREST_DESCRIPTION) {
			AMLDatabase.getInstance().exec(sql, null);
		}
	}

	@After
	public void destroy() {
		if (controller != null) {
			controller.destroy();
		}
		// the next test starts from the seed again
		AMLDatabase.getInstance().closeDb();
		// Without deleting the file, the next setup's plain CREATE TABLE statements would fail on
		// tables that already exist.
		new File(AMLDatabase.getInstance().getDbPath()).delete();
	}

	@Test
	public void showsTheSubareaAndHabitatRowsOfTheArod() throws Exception {
		ForestInfoMiniActivity activity = start(7);
		ListAdapter subarea = ((TableGridView) activity.findViewById(R.id.forestinfomini_subarea_table)).getAdapter();
		// Loading is asynchronous, so the test waits for the first subarea cell before reading any
		// other cell.
		waitForValue(subarea, 0, "D-STAN");

		assertEquals(activity.getString(R.string.forestinfomini_title) + " (123 a)", activity.getTitle().toString());
		// The order follows prot_rank_order (OCHR 1, then W 2), not insertion order, and arod 8's
		// category X does not appear.
		assertEquals("OCHR, W", value(subarea, 1));
		assertEquals("GOSP", value(subarea, 2));
		assertEquals("100", value(subarea, 5));
		assertEquals("2.35", value(subarea, 6));
		ListAdapter habitat = ((TableGridView) activity.findViewById(R.id.forestinfomini_subarea_site_table)).getAdapter();
		assertEquals("BMśw", value(habitat, 0));
		// only the "D" goals, by their rank
		assertEquals("SO DB", value(habitat, 3));
		assertEquals("BRk", value(habitat, 6));
	}

	@Test
	public void anUnknownArodClosesTheScreenWithAMessage() throws Exception {
		ForestInfoMiniActivity activity = start(42);
		// Polls up to 100 times, 20 ms apart (about two seconds), until the activity finishes,
		// because id 42 is in no table.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.forestinfomini_no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anArodWithoutASubareaKeepsTheScreenWithAMessage() throws Exception {
		// Arod 8 now has an address and its seeded category, but still no f_subarea row.
		AMLDatabase.getInstance().exec("INSERT INTO f_arodes VALUES (8, '01-01-1-01-123   -b      -00')", null);
		ForestInfoMiniActivity activity = start(8);
		// Waits for the toast instead of for finishing, since this case is expected to keep the
		// screen open.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(activity.getString(R.string.forestinfomini_no_data), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	/**
	 * Builds the launch intent with the arod id and the vector database path from AppProperties,
	 * then runs the activity through setup(). The controller is stored for the teardown.
	 */
	private ForestInfoMiniActivity start(int arodId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForestInfoMiniActivity.class);
		intent.putExtra(ForestInfoMiniActivity.keyArodID, arodId);
		intent.putExtra(ForestInfoMiniActivity.keyDbPath, AppProperties.getInstance().getVectorDbPath());
		controller = Robolectric.buildActivity(ForestInfoMiniActivity.class, intent).setup();
		return controller.get();
	}

	/**
	 * Retries up to 100 times, 20 ms apart, while the cell differs from the expected value. The
	 * final assert turns a timeout into a failure that shows both values.
	 */
	private static void waitForValue(ListAdapter adapter, int row, String expected) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(value(adapter, row)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, value(adapter, row));
	}

	/** The value cell of a table row (title, divider, value). */
	private static String value(ListAdapter adapter, int row) {
		// Each call builds a fresh row view under a throwaway parent, so no view is recycled
		// between reads.
		LinearLayout rowView = (LinearLayout) adapter.getView(row, null, new LinearLayout(RuntimeEnvironment.getApplication()));
		CharSequence text = ((TextView) rowView.getChildAt(2)).getText();
		// Returns null rather than throwing when the cell has no text, so the polling in
		// waitForValue just keeps waiting.
		return text == null ? null : text.toString();
	}
}
