/*
 * Drives the attribute table of the subarea layer and its filter screen over test databases that
 * are made before each test and deleted after it. The table is built from an intent naming the
 * table. The filter screen is built from the intent the table starts, and the filter's result is
 * passed back by hand. Clicking the remaining row then gives the table's zoom result with the
 * record's extent.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.LayersTestData;
import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class AttributeTableActivityTest {

	private Context context;

	@Before
	public void openDatabases() throws Exception {
		context = RuntimeEnvironment.getApplication();
		LayersTestData.open(context);
		// The helper is taken from OpenHelperManager only to register the layer, and it is
		// released straight after, keeping its use count balanced.
		LayersTestData.registerSubareaLayer(OpenHelperManager.getHelper(context, MetaDatabaseHelper.class));
		OpenHelperManager.releaseHelper();
	}

	@After
	public void deleteDatabases() {
		LayersTestData.delete();
	}

	/**
	 * The table lists the layer's records under a header of their columns; the filter (values picked for a text column, an operator
	 * and a number for a number column) narrows them, and a picked record is zoomed to.
	 */
	@Test
	public void filterNarrowsTheRecordsAndARecordIsZoomedTo() throws Exception {
		// Title and table name reach the screen as extras; wydz_pol is the table of subareas.
		Intent intent = new Intent(context, AttributeTableActivity.class)
				.putExtra("attr_table_title", "Subareas").putExtra("attr_table_name", "wydz_pol");
		ActivityController<AttributeTableActivity> tableController = Robolectric.buildActivity(AttributeTableActivity.class, intent).setup();
		AttributeTableActivity table = tableController.get();
		ListView list = (ListView) table.findViewById(R.id.attribute_table_list);
		assertEquals(3, list.getAdapter().getCount());
		// the header names the columns that the rows give
		assertEquals("adr_les | id_adres | map_tsl | map_spec", ((TextView) table.findViewById(R.id.attribute_table_header)).getText().toString());
		// Values are joined with " | "; the empty map_tsl and map_spec leave nothing between the
		// separators.
		assertEquals("A-a | 7 |  | ", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		table.findViewById(R.id.attribute_table_filter).performClick();
		// The filter screen is built from the intent that the table started.
		Intent filterIntent = shadowOf(table).getNextStartedActivityForResult().intent;
		ActivityController<AttributesFilter> filterController = Robolectric.buildActivity(AttributesFilter.class, filterIntent).setup();
		AttributesFilter filter = filterController.get();
		ViewGroup rows = (ViewGroup) filter.findViewById(R.id.attribute_filter_layout);

		// adr_les: "A-a" and "A-b" picked from the column's values
		View textField = rows.findViewWithTag("adr_les");
		// The ImageButton beside the text field, in the same row, opens the column's values.
		findChild((ViewGroup) textField.getParent(), ImageButton.class).performClick();
		// Idles so that the values dialog is shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog values = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, values.getListView().getCount());
		// Ticks values 0 and 1, then confirms them.
		values.getListView().performItemClick(null, 0, 0);
		values.getListView().performItemClick(null, 1, 1);
		values.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The ticked values go into the field, joined by ", ".
		assertEquals("A-a, A-b", ((EditText) textField).getText().toString());

		// id_adres >= 8
		EditText numberField = (EditText) rows.findViewWithTag("id_adres");
		numberField.setText("8");
		findChild((ViewGroup) numberField.getParent(), Button.class).performClick();
		AlertDialog operators = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the operator at position 4; the button then shows it.
		operators.getListView().performItemClick(null, 4, 4);
		assertEquals(">=", findChild((ViewGroup) numberField.getParent(), Button.class).getText().toString());

		filter.findViewById(R.id.bSaveAttributesFilter).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(filter).getResultCode());
		// The filter's result is handed to the table as a reply to its request.
		shadowOf(table).receiveResult(filterIntent, Activity.RESULT_FIRST_USER, shadowOf(filter).getResultIntent());
		filterController.destroy();
		// One of the three records passes both conditions; the first one, A-a with id 7, fails
		// id_adres >= 8.
		assertEquals(1, list.getAdapter().getCount());

		// Clicking the remaining record ends the table with the zoom result.
		list.performItemClick(null, 0, 0);
		assertEquals(AttributeTableActivity.RESULT_ZOOM_TO_EXTENT, shadowOf(table).getResultCode());
		MapExtent extent = shadowOf(table).getResultIntent().getParcelableExtra("zoomExtent");
		// The record's extent is a 1000 by 1000 square from (501000, 300000).
		assertEquals(501000, extent.getMinX(), 0.001);
		assertEquals(300000, extent.getMinY(), 0.001);
		assertEquals(502000, extent.getMaxX(), 0.001);
		assertEquals(301000, extent.getMaxY(), 0.001);
		tableController.destroy();
	}

	/**
	 * Returns the first direct child of the given type; only one level is searched, and with no
	 * match it fails with an AssertionError naming the type.
	 */
	private static <T extends View> T findChild(ViewGroup row, Class<T> type) {
		for (int i = 0; i < row.getChildCount(); i++) {
			if (type.isInstance(row.getChildAt(i))) {
				return type.cast(row.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the row");
	}
}
