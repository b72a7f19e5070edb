/*
 * Checks the toolbar that MLasMiniToolbarItemListFactory builds for the main screen. ToolbarView's
 * child 0 holds the section buttons and child 1 holds the items of the opened section. Each item
 * view carries its ToolbarItem as a tag, so itemClasses lists the shown items in order. The first
 * test clicks each item through MainScreen. It then checks the map's current custom tool, an
 * opened dialog or the shown extent, and follows the map-tools section as a selection is added and
 * removed. The second test long-presses the map and checks that each item of the context ring acts
 * at the pressed point.
 */
package pl.com.norveno.android.apps.mlas.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.apps.mlas.maptools.MLasMiniForestInfoTool;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointEditDescriptionDialog;
import pl.com.norveno.android.libs.mlas.toolbar.AdressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.CreateOfflineMapToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.RemoveSelectionToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToSelectionToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;

@RunWith(RobolectricTestRunner.class)
public class MLasMiniToolbarItemListFactoryTest {

	private ActivityController<MLasMiniMainActivity> controller;
	private MapComponent map;

	@Before
	public void startMainScreen() throws Exception {
		controller = MainScreen.start();
		// The map component is a shared instance, read once the main screen has started.
		map = MapComponent.getInstance();
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(controller);
	}

	@Test
	public void theToolbarShowsEachSectionsItemsAndEachStartsItsTool() throws Exception {
		// The application must have installed the mini factory as the shared one, or the lists
		// checked below would come from another factory.
		assertSame(MLasMiniToolbarItemListFactory.INSTANCE, ToolbarItemListFactory.getInstance());
		// The opened section defaults to the forest tools.
		ToolbarView toolbar = (ToolbarView) controller.get().findViewById(R.id.toolbar_view);
		assertEquals(ToolbarViewSection.FOREST_TOOLS, toolbar.getOpenedSection());
		assertEquals(Arrays.<Class<?>>asList(MLasMiniCoordToolbarItem.class, MeasureLineToolbarItem.class, MeasureAreaToolbarItem.class,
				MLasMiniForestInfoToolbarItem.class, AdressForestSearchToolbarItem.class, ZoomToFullExtentToolbarItem.class),
				itemClasses((ViewGroup) toolbar.getChildAt(1)));
		click(MLasMiniCoordToolbarItem.class);
		assertTrue(tool() instanceof CoordinatesMapTool);
		click(MeasureLineToolbarItem.class);
		assertEquals(MeasureMapTool.Mode.LINE, ((MeasureMapTool) tool()).getMode());
		click(MeasureAreaToolbarItem.class);
		assertEquals(MeasureMapTool.Mode.AREA, ((MeasureMapTool) tool()).getMode());
		click(MLasMiniForestInfoToolbarItem.class);
		assertTrue(tool() instanceof MLasMiniForestInfoTool);
		click(AdressForestSearchToolbarItem.class);
		// The search item shows a dialog fragment rather than switching the map tool.
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG));
		click(ZoomToFullExtentToolbarItem.class);
		// The full-extent item must zoom to MainScreen.RANGE_EXTENT, checked within the tolerance
		// of assertShows.
		assertShows(MainScreen.RANGE_EXTENT);

		// the offline map item, and the selection items while something is selected, following the selection
		((ViewGroup) toolbar.getChildAt(0)).getChildAt(ToolbarViewSection.MAP_TOOLS.ordinal()).performClick();
		assertEquals(Arrays.<Class<?>>asList(CreateOfflineMapToolbarItem.class), itemClasses((ViewGroup) toolbar.getChildAt(1)));
		// Selects the single record with id 8, which the map shows as subarea b.
		RecordSelectionInfo subareaB = RecordSelectionServiceFactory.getInstance().getService().addSelection(
				new RecordSelectionInfo(null, "wydz_pol", "id_adres", 2180, null, "b", 1, null, null), Arrays.asList(8L));
		map.getSelectionLayerManager().setRecordSelection(subareaB.selectionId);
		// Idling runs the selection listeners, so the section can add its selection items before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.<Class<?>>asList(CreateOfflineMapToolbarItem.class, ZoomToSelectionToolbarItem.class, RemoveSelectionToolbarItem.class),
				itemClasses((ViewGroup) toolbar.getChildAt(1)));
		click(ZoomToSelectionToolbarItem.class);
		// The zoom-to-selection item must bring this extent, 500 m by 1000 m, into view.
		assertShows(new MapExtent(500500, 479500, 501000, 480500));
		click(RemoveSelectionToolbarItem.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getSelectionLayerManager().isSelectionEmpty());
		// Once the selection is gone, only the offline map item is left.
		assertEquals(1, ((ViewGroup) toolbar.getChildAt(1)).getChildCount());
	}

	@Test
	public void aLongPressShowsTheRingWhoseItemsStartAtThePressedPoint() throws Exception {
		// The ring layout is found once; the same view is reused for every long press below.
		ViewGroup ring = (ViewGroup) ((ContextToolbarView) controller.get().findViewById(R.id.context_toolbar_view))
				.findViewById(R.id.context_toolbar_main_layout);
		longPressOnSubareaA();
		// The context toolbar is visible only after the long press.
		assertTrue(((ContextToolbarView) controller.get().findViewById(R.id.context_toolbar_view)).isVisible());
		assertEquals(Arrays.<Class<?>>asList(MLasMiniCoordToolbarItem.class, MeasureLineToolbarItem.class, MeasureAreaToolbarItem.class,
				MLasMiniForestInfoToolbarItem.class, GotoPointToolbarItem.class, ZoomToOneKmExtentToolbarItem.class), itemClasses(ring));

		// Ring children follow the order asserted just above, so index 0 is the coordinates item
		// and index 5 is the 1 km zoom.
		ring.getChildAt(0).performClick();
		assertTrue(tool() instanceof CoordinatesMapTool);
		longPressOnSubareaA();
		ring.getChildAt(1).performClick();
		// the pressed point is the first vertex
		assertEquals(MeasureMapTool.Mode.LINE, ((MeasureMapTool) tool()).getMode());
		// A line with only the pressed vertex measures 0 m.
		assertEquals("0 m", ((MeasureMapTool) tool()).getResultText());
		longPressOnSubareaA();
		ring.getChildAt(2).performClick();
		assertEquals(MeasureMapTool.Mode.AREA, ((MeasureMapTool) tool()).getMode());

		longPressOnSubareaA();
		ring.getChildAt(3).performClick();
		final ShadowActivity activity = shadowOf(controller.get());
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.peekNextStartedActivity() != null;
			}
		});
		Intent info = activity.getNextStartedActivity();
		// The info item looks up the pressed point, which lies in the same subarea the forest info
		// test taps, so it yields arodID 7.
		assertEquals(7, info.getIntExtra("arodID", -1));

		longPressOnSubareaA();
		ring.getChildAt(4).performClick();
		// Idling lets the description dialog fragment be added before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// the new point's description is asked first
		DialogFragment description = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(GotoPointEditDescriptionDialog.TAG);
		((AlertDialog) description.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GotoPointMapComponent gotoPoints = map.getMapViewComponents().getComponent(GotoPointMapComponent.class);
		// Confirming the description adds exactly one go-to point.
		assertEquals(1, gotoPoints.getGotoPointsList().size());

		longPressOnSubareaA();
		ring.getChildAt(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MapExtent shown = map.getMapViewSettings().getMapExtentOfCanvas();
		// the screen's width is 1 km, around the pressed point
		assertEquals(1000, shown.getWidth(), 1);
		// The box is 200 m wide around 500000,480000, so the view must be centred within 100 m of
		// the pressed point.
		assertTrue(shown.toString(), MapExtent.contains(shown, new MapExtent(499900, 479900, 500100, 480100)));
	}

	private void longPressOnSubareaA() {
		// Any tool left running by a previous ring item is stopped first, so the press reaches the
		// map's own long-press handling.
		map.getToolExecutor().stopCustomTool();
		View mapView = map.getMapView();
		PointF point = map.getMapViewSettings().screenCoordsFromMapCoords(500000, 480000);
		long time = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		// Waiting 100 ms past the long-press timeout lets the posted long-press callback fire
		// while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The up event reuses the down time, so the view treats both events as one gesture.
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(Class<? extends ToolbarItem> item) {
		ToolbarView toolbar = (ToolbarView) controller.get().findViewById(R.id.toolbar_view);
		// Clicks in whichever section is currently open, which is why the first test opens the
		// map-tools section before clicking the selection items.
		MainScreen.clickToolbarItem(controller.get(), toolbar.getOpenedSection(), item);
	}

	private CustomMapTool tool() {
		// This returns whatever custom tool the executor holds; the casts in the tests assume it
		// is the expected type.
		return map.getToolExecutor().getCustomTool();
	}

	private void assertShows(MapExtent extent) {
		MapExtent shown = map.getMapViewSettings().getMapExtentOfCanvas();
		// the smallest scale that holds the extent
		assertTrue(shown.toString(), MapExtent.contains(shown, extent) && shown.getWidth() < 4 * extent.getWidth());
	}

	private static List<Class<?>> itemClasses(ViewGroup items) {
		List<Class<?>> list = new ArrayList<Class<?>>();
		for (int i = 0; i < items.getChildCount(); i++) {
			// The tag's class is the item's class, because each item view is tagged with its
			// ToolbarItem.
			list.add(items.getChildAt(i).getTag().getClass());
		}
		return list;
	}
}
