/*
 * Robolectric test of the map picker dialog, opened from the main screen's menu. It runs against
 * the seed meta database with two extra maps added. It switches to the second map and waits until
 * no MapLoader thread is alive, checks that the fixed map offers no removal, and forces a failed
 * removal through a temporary SQLite trigger. It then removes the third map together with its map
 * layers and checks that "+" asks for the editor of a new map. Because AppProperties and the
 * database outlive the test, the finally block restores the selected map id and CRS and deletes
 * the added map.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.MapLoader;
import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class MapPickerFragmentTest {

    /**
     * The main screen's menu opens the picker, which lists the maps; a picked map is loaded, becomes
     * the current one and shows its attribution; a map that is neither current nor fixed is removed
     * with its map layers; "+" opens the editor of a new map.
     */
    @Test
    public void pickerSwitchesAndRemovesMaps() throws Exception {
        ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
        MetaDatabaseHelper helper = controller.get().getHelper();
        // Declared outside the try so the finally block can delete it. It stays null if the test
        // fails before the map is created.
        Map second = null;
        try {
            MLasMiniMainActivity main = controller.get();
            second = addMap(helper, "Second", 2);
            second.setAttribution("Local map server");
            helper.getDaoFor(Map.class).update(second);
            // Third gets a map layer pointing at layer 1, so its removal has map layers to delete
            // along with it.
            Map third = addMap(helper, "Third", 3);
            MapLayer base = new MapLayer();
            base.setMap(third);
            base.setLayer(helper.getDaoFor(Layer.class).queryForId(1));
            base.setName("Base map");
            base.setOrderKey(1);
            helper.getDaoFor(MapLayer.class).create(base);

            final int secondId = second.getId();
            ListView maps = showPicker(main);
            // Three rows: the seed map and the two added maps.
            assertEquals(3, maps.getAdapter().getCount());
            // Row 1 is Second, which becomes the current map.
            maps.performItemClick(null, 1, 1);
            MainScreen.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The wait ends only when no MapLoader thread is alive and the selected id is
                    // Second's, so the attribution text has been set by then.
                    for (Thread thread : Thread.getAllStackTraces().keySet()) {
                        if (thread instanceof MapLoader) {
                            return false;
                        }
                    }
                    return AppProperties.getInstance().getSelectedMapId() == secondId;
                }
            });
            assertEquals("Local map server", ((TextView) main.findViewById(R.id.map_attribution)).getText().toString());

            maps = showPicker(main);
            // the fixed map "main" offers no removal
            assertEquals(View.GONE, maps.getAdapter().getView(0, null, maps).findViewById(R.id.remove).getVisibility());
            // a removal that the database refuses shows its message and keeps the map
            helper.getDaoFor(Map.class).executeRaw("CREATE TEMP TRIGGER refuse_removal BEFORE DELETE ON " + Map.TABLE_NAME
                    + " BEGIN SELECT RAISE(ABORT, 'refused'); END");
            try {
                removeThird(maps);
                final String error = main.getString(R.string.error_removing_map);
                MainScreen.idleUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return ShadowToast.showedToast(error);
                    }
                });
            } finally {
                helper.getDaoFor(Map.class).executeRaw("DROP TRIGGER refuse_removal");
            }
            // The refused removal left all three rows in the picker.
            assertEquals(3, maps.getAdapter().getCount());
            removeThird(maps);
            final ListView list = maps;
            // After a successful removal the list reloads asynchronously, so the test waits for it
            // to drop to two rows.
            MainScreen.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getCount() == 2;
                }
            });
            assertEquals(2, helper.getDaoFor(Map.class).countOf());
            // No map layer still points at Third, so its map layers went with it.
            assertTrue(helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.MAP_ID, third.getId()).isEmpty());

            list.getRootView().findViewById(R.id.map_picker_add).performClick();
            // "+" sits in the dialog's root view. It starts MapLayerConfigActivity for a result,
            // with newMapRequest set to true.
            ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MapLayerConfigActivity.class.getName(), editor.intent.getComponent().getClassName());
            assertTrue(editor.intent.getBooleanExtra("newMapRequest", false));
        } finally {
            // the next test starts with the seeded map "main" selected, the properties outlive the app
            AppProperties.getInstance().setSelectedMapId(1);
            AppProperties.getInstance().setSelectedMapCrs(2180);
            if (second != null) {
                helper.getDaoFor(Map.class).delete(second);
            }
            MainScreen.stop(controller);
        }
    }

    /**
     * Creates a map with CRS 2180 and the given order key. The DAO fills in its id on create.
     */
    private static Map addMap(MetaDatabaseHelper helper, String name, int orderKey) throws Exception {
        Map map = new Map();
        map.setName(name);
        map.setCrs(2180);
        map.setOrderKey(orderKey);
        helper.getDaoFor(Map.class).create(map);
        return map;
    }

    /**
     * Clicks remove on row 2, Third, and confirms the AlertDialog this opens. It runs once while
     * the trigger refuses deletes and once after the trigger is dropped.
     */
    private static void removeThird(ListView maps) {
        maps.getAdapter().getView(2, null, maps).findViewById(R.id.remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the picker through the options menu item and returns the list of maps from the
     * picker's dialog.
     */
    private static ListView showPicker(MLasMiniMainActivity main) {
        MainScreen.clickMenuItem(main, R.id.map_menu_mapPicker);
        MapPickerFragment picker = (MapPickerFragment) main.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
        return (ListView) picker.getDialog().findViewById(R.id.listView1);
    }
}
