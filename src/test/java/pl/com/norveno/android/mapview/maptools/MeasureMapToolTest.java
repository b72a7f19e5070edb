/*
 * Drives the measuring tools of the main screen by tapping the corners of a 400 m square in
 * EPSG:2180. One test checks that the line and area tools show the text MeasureHelper gives for
 * the tapped vertices and that the undo button drops a vertex. The other walks the rangefinder
 * setting through three states: Bluetooth off, no paired devices, and two paired devices, checking
 * that the saved address is preselected and that a pick replaces it. Area units are set to square
 * metres before each test, so the area text has a known unit.
 */
package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.AreaUnits;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class MeasureMapToolTest {

	/** The corners of a square of 400 m in EPSG:2180. */
	private static final double[][] SQUARE = new double[][] {{499800, 479800}, {500200, 479800}, {500200, 480200}, {499800, 480200}};

	private ActivityController<MLasMiniMainActivity> controller;

	@Before
	public void startMainScreen() throws Exception {
		controller = MainScreen.start();
		AppProperties.getInstance().setMeasurementAreaUnit(AreaUnits.SQUARE_METERS.propertiesString);
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(controller);
	}

	@Test
	public void tappedVerticesGiveTheLengthOfTheLineAndTheAreaOfThePolygon() {
		// Three corners make two 400 m sides, 800 m in all.
		List<Coordinate> line = measure(MeasureLineToolbarItem.class, 3);
		assertEquals(MeasureHelper.getLengthWithUnit(MeasureHelper.measureLineLength(line, 2180)), resultText());
		assertEquals("800 m", resultText());
		// the tool's first button takes a wrongly placed vertex back
		measureMore(SQUARE[3]);
		// The fourth corner would add 400 m; undoing it must bring the length back to 800 m.
		MapComponent.getInstance().getMapView().getMapToolbar().getChildAt(0).performClick();
		assertEquals("800 m", resultText());

		// Starting the area tool from the toolbar begins a new measurement, so four taps trace the
		// whole square.
		List<Coordinate> polygon = measure(MeasureAreaToolbarItem.class, 4);
		assertEquals(MeasureHelper.getAreaWithUnit(MeasureHelper.measurePolygonArea(polygon, 2180), AreaUnits.SQUARE_METERS), resultText());
	}

	@Test
	public void rangefinderSettingListsThePairedDevicesAndSavesThePick() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, with nothing paired.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		// Zero corners only starts the line tool, so that its toolbar exists.
		measure(MeasureLineToolbarItem.class, 0);
		// The tool's second toolbar button opens the settings list.
		MapComponent.getInstance().getMapView().getMapToolbar().getChildAt(1).performClick();
		// Bluetooth off: it is turned on first, and the system tells when it is on
		rangefinderOfSettingsList().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast tells the app that Bluetooth is on; with no paired devices it shows the
		// no-devices message.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(controller.get().getString(R.string.layerMeasurementTool_settings_rangefinder_no_paired_devices),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Bluetooth on, two devices paired, the second one saved
		BluetoothDevice first = adapter.getRemoteDevice("00:11:22:AA:BB:01");
		BluetoothDevice second = adapter.getRemoteDevice("00:11:22:AA:BB:02");
		shadowOf(first).setName("Rangefinder 1");
		shadowOf(second).setName("Rangefinder 2");
		// A HashSet has no fixed order, so the first device's row is found by its text below.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(first, second)));
		// The saved address is the second device's, so the list must open with that row checked.
		AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(second.getAddress());
		// The neutral button on the message leads back to the settings list, where the rangefinder
		// entry is picked again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog devices = rangefinderOfSettingsList();
		ListView list = devices.getListView();
		assertEquals(2, list.getCount());
		// A row reads the name, a newline and then the address; the other row belongs to the
		// second device.
		int firstRow = list.getItemAtPosition(0).toString().startsWith("Rangefinder 1\n00:11:22:AA:BB:01") ? 0 : 1;
		// 1 − firstRow is the second device's row: when the first device is in row 0, row 1 must
		// be checked.
		assertEquals(1 - firstRow, list.getCheckedItemPosition());
		// Clicking a row saves its address at once, before the dialog closes.
		shadowOf(devices).clickOnItem(firstRow);
		assertEquals(first.getAddress(), AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress());
		// Neutral on the device list returns to the settings dialog, whose title is checked.
		devices.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(controller.get().getString(R.string.layerMeasurementTool_settings_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * Picks "Rangefinder" in the settings list that is showing; the dialog that follows.
	 */
	private AlertDialog rangefinderOfSettingsList() {
		// Idles first so the settings list is showing; item 0 is the rangefinder entry.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Starts the tool from the toolbar and taps the first corners of the square.
	 */
	private List<Coordinate> measure(Class<? extends ToolbarItem> item, int corners) {
		// Returns the tapped corners in order, as the vertices MeasureHelper measures.
		MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, item);
		List<Coordinate> vertices = new ArrayList<Coordinate>();
		// Taps the first corners of SQUARE in order; 0 only starts the tool.
		for (int i = 0; i < corners; i++) {
			measureMore(SQUARE[i]);
			vertices.add(new Coordinate(SQUARE[i][0], SQUARE[i][1]));
		}
		return vertices;
	}

	private void measureMore(double[] corner) {
		MapComponent map = MapComponent.getInstance();
		// Taps where the corner falls on screen in the current view.
		PointF point = map.getMapViewSettings().screenCoordsFromMapCoords(corner[0], corner[1]);
		MainScreen.tap(map.getMapView(), point.x, point.y);
	}

	private String resultText() {
		// The cast fails unless the custom tool is a MeasureMapTool.
		return ((MeasureMapTool) MapComponent.getInstance().getToolExecutor().getCustomTool()).getResultText();
	}
}
