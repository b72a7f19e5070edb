/*
 * Robolectric tests of the forest address search dialog, opened from the forest tools section of a
 * main screen that @Before starts and @After stops for each test. One test picks a compartment and
 * a subarea and checks that confirming selects that subarea and zooms the map onto it. The other
 * keeps the search task in a paused executor across a recreate and checks that its result still
 * reaches the new activity. pick chooses spinner entries by exact text, padding included.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.AdressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class AdressForestSearchDialogTest {

    private ActivityController<MLasMiniMainActivity> controller;

    @Before
    public void startMainScreen() throws Exception {
        controller = MainScreen.start();
    }

    @After
    public void stopMainScreen() {
        MainScreen.stop(controller);
    }

    @Test
    public void aSearchedSubareaIsSelectedAndTheMapZoomsToIt() throws Exception {
        MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, AdressForestSearchToolbarItem.class);
        final DialogFragment fragment = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        Spinner ranges = (Spinner) dialog.findViewById(R.id.adress_forest_search_forestRangeValue);
        // The seed data offers a single forest range, so only the compartment and subarea need
        // picking.
        assertEquals(1, ranges.getCount());
        Spinner compartments = (Spinner) dialog.findViewById(R.id.adress_forest_search_compartmentValue);
        // Spinner values keep the padding of their fixed-width columns, so the text must match
        // with its trailing spaces.
        pick(compartments, "123   ");
        pick((Spinner) dialog.findViewById(R.id.adress_forest_search_subareaValue), "a      ");
        // The address field joins the parts with hyphens, each part keeping its padding.
        assertEquals("01-01-1-01-123   -a      ", ((TextView) dialog.findViewById(R.id.adress_forest_search_adressForestValue)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search runs asynchronously, and the dialog's fragment is removed once it finishes.
        MainScreen.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !fragment.isAdded();
            }
        });
        SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
        // With a subarea picked, the selection references the wydz_pol table and holds one item.
        assertEquals("wydz_pol", selection.getSelectionInfo().referencedTable);
        assertEquals(1, (int) selection.getSelectionInfo().itemsCount);
        MapExtent selected = selection.getSelectionExtent();
        // The selected extent is compared with the subarea's known extent on two edges, within
        // 0.01.
        assertEquals(MainScreen.SUBAREA_A_EXTENT.getMinX(), selected.getMinX(), 0.01);
        assertEquals(MainScreen.SUBAREA_A_EXTENT.getMaxY(), selected.getMaxY(), 0.01);
        MapExtent shown = MapComponent.getInstance().getMapViewSettings().getMapExtentOfCanvas();
        // The visible extent must contain the selection and be narrower than the starting extent,
        // which shows the map zoomed in.
        assertTrue(shown.toString(), MapExtent.contains(shown, selected) && shown.getWidth() < MainScreen.START_EXTENT.getWidth());
    }

    @Test
    public void aSearchRunningWhileTheScreenTurnsEndsInTheNewDialog() throws Exception {
        MainScreen.clickToolbarItem(controller.get(), ToolbarViewSection.FOREST_TOOLS, AdressForestSearchToolbarItem.class);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag(AdressForestSearchDialog.TAG)).getDialog();
        // Only a compartment is picked, so the search selects from oddz_pol rather than the
        // subarea table.
        pick((Spinner) dialog.findViewById(R.id.adress_forest_search_compartmentValue), "123   ");
        // With a paused executor installed, the search stays queued until runAll, so it is still
        // pending while the activity is recreated.
        PausedExecutorService searches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(searches);
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            controller.recreate();
            searches.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Passing null restores the default executor. Doing it in finally keeps later tests
            // from inheriting the override after a failure.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Once the deferred search has run, no search dialog is left in the new activity and the
        // compartment is selected.
        assertNull(controller.get().getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG));
        assertEquals("oddz_pol", MapComponent.getInstance().getSelectionLayerManager().getSelectionInfo().referencedTable);
    }

    /**
     * Scans the spinner with equals, so padding must match. If the value is absent it throws an
     * AssertionError naming it, so the test fails at that point.
     */
    private static void pick(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(value + " is not offered");
    }
}
