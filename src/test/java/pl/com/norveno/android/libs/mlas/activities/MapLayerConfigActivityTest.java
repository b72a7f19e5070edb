/*
 * Robolectric tests of the map and layer editor activity. They run against meta databases that
 * LayersTestData opens fresh before each test and deletes after it. Each test starts the activity
 * through start, which keeps the controller so the @After method can destroy it. Tests click list
 * rows, option dialogs and attribute dialogs, idling the main looper after each click, then read
 * rows back through the helper's DAOs and QueryHelper to check what was stored. Lists load
 * asynchronously, so waitForCount and MainScreen.idleUntil poll until an adapter reaches the
 * expected state.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.LayersTestData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDictionaryDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class MapLayerConfigActivityTest {

	/**
	 * The application context, used both to open the test databases and to build intents.
	 */
	private Context context;
	private MetaDatabaseHelper helper;
	private ActivityController<MapLayerConfigActivity> controller;

	@Before
	public void openDatabases() throws Exception {
		context = RuntimeEnvironment.getApplication();
		LayersTestData.open(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
	}

	@After
	public void deleteDatabases() {
		// The activity is destroyed before the helper is released and the database files are
		// deleted underneath it.
		controller.destroy();
		OpenHelperManager.releaseHelper();
		LayersTestData.delete();
	}

	private MapLayerConfigActivity start(Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the returned activity is
		// on screen with its views laid out.
		controller = Robolectric.buildActivity(MapLayerConfigActivity.class, intent).setup();
		return controller.get();
	}

	/**
	 * Clicks the options button on a newly built view of the given row, then clicks the given
	 * button in the options dialog. Returns the latest dialog after that, which is the one that
	 * button opened.
	 */
	private static Dialog showOptions(ListView list, int row, int button) {
		// getView with a null convertView builds a new row bound to the adapter's item, so the
		// click reaches the same handler as a tap on the visible row.
		list.getAdapter().getView(row, null, list).findViewById(R.id.layers_row_options_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void waitForCount(final ListView list, final int count) throws Exception {
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The null check is needed because the adapter is set only once the asynchronous
				// load finishes.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/**
	 * A new map made on the seed's TMS base layer is stored with it, in its reference system,
	 * and becomes the current map; the layer editor then shows its base layer.
	 */
	@Test
	public void newMapWithBaseLayerIsStoredAndSelected() throws Exception {
		MapLayerConfigActivity activity = start(new Intent(context, MapLayerConfigActivity.class).putExtra("newMapRequest", true));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// "no base layer" and the seed's TMS layer
		waitForCount(list, 2);
		// Position 1 picks the seed's TMS layer rather than the "no base layer" entry at 0.
		list.performItemClick(null, 1, 1);
		((EditText) activity.findViewById(R.id.map_name)).setText("Forest");
		activity.findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The new map is found by the name typed above. The first TMS layer in the table is the
		// seed's, and its CRS must equal the map's.
		Map map = helper.getDaoFor(Map.class).queryForEq(Map.NAME, "Forest").get(0);
		Layer tms = helper.getDaoFor(Layer.class).queryForEq(Layer.TYPE, Layer.LayerType.TMS.toString()).get(0);
		// getLayerData loads the layer's data object, which has to happen before getData can be
		// cast to LayerTms.
		QueryHelper.getLayerData(helper, tms);
		assertEquals(((LayerTms) tms.getData()).getCrs(), map.getCrs());
		List<MapLayer> mapLayers = QueryHelper.getAllMapLayersWithLayers(helper, map.getId());
		// The new map holds exactly one map layer, the chosen base layer, made visible, and its id
		// becomes the selected map in AppProperties.
		assertEquals(1, mapLayers.size());
		assertEquals(tms.getId(), mapLayers.get(0).getLayer().getId());
		assertTrue(mapLayers.get(0).isVisible());
		assertEquals((int) map.getId(), AppProperties.getInstance().getSelectedMapId());

		final String tmsName = tms.getName();
		final TextView baseLayer = (TextView) activity.findViewById(R.id.map_tms_layer);
		// The base layer label is filled asynchronously, so the test waits until it ends with a
		// space and the layer's name; only that suffix is checked.
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return baseLayer.getText().toString().endsWith(" " + tmsName);
			}
		});
		activity.onBackPressed();
		// Going back after creating the map hands RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/**
	 * A vector layer that the meta database holds and the map lacks is offered on the vectors
	 * tab and added to the current map with a style of its own.
	 */
	@Test
	public void existingLayerIsAddedToTheCurrentMap() throws Exception {
		// Registers a vector layer in the meta database without putting it on any map, so the
		// add-existing dialog offers exactly one choice.
		LayersTestData.registerSubareaLayer(helper);
		MapLayerConfigActivity activity = start(new Intent(context, MapLayerConfigActivity.class));
		ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
		activity.findViewById(R.id.vectorsAddExisting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, dialog.getListView().getCount());
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForCount(vectors, 1);

		// The current map is map 1. In its layer list the added layer follows the map layer the
		// seed map already held.
		MapLayer added = QueryHelper.getAllMapLayersWithLayers(helper, 1).get(1);
		assertEquals("Subareas", added.getName());
		assertEquals(Layer.LayerType.VECTOR.toString(), added.getLayer().getType());
		// SLD XML on the new map layer's style shows the layer was given a style of its own when
		// it was added.
		assertNotNull(added.getStyle().getSldXml());
		assertEquals("Subareas", ((MapLayer) vectors.getAdapter().getItem(0)).getName());
	}

	/**
	 * The layer editor hides a layer, moves one up among the vectors, renames one and sets a
	 * raster's opacity, each stored in the meta database; leaving reports the change.
	 */
	@Test
	public void layerEditorChangesVisibilityOrderNameAndOpacity() throws Exception {
		Map map = QueryHelper.getCurrentMap(helper);
		Dao<MapLayer, Integer> mapLayers = helper.getDaoFor(MapLayer.class);
		// Three layers join the current map: Subareas and Compartments as vectors with order keys
		// 1 and 2, and Ortho as a raster with order key 1. The vector and raster lists are checked
		// separately below.
		LayersTestData.registerSubareaLayer(helper);
		MapLayer subareas = addToMap(map, helper.getDaoFor(Layer.class).queryForEq(Layer.NAME, "Subareas").get(0), 1);
		// A vector layer's data row gets a table name, CRS and geometry type and is stored before
		// createCorespondingLayer makes its Layer.
		LayerVector compartmentsData = new LayerVector();
		compartmentsData.setDataTableName("oddz_pol");
		compartmentsData.setCrs(2180);
		compartmentsData.setType("POLYGON");
		helper.getDaoFor(LayerVector.class).create(compartmentsData);
		MapLayer compartments = addToMap(map, compartmentsData.createCorespondingLayer(helper, "Compartments"), 2);
		LayerRaster orthoData = new LayerRaster();
		orthoData.setDataTableName("ortho");
		orthoData.setCrs(2180);
		// The raster's data extent is stored as four coordinates separated by semicolons.
		orthoData.setDataExtent("500000;300000;510000;310000");
		helper.getDaoFor(LayerRaster.class).create(orthoData);
		MapLayer ortho = addToMap(map, orthoData.createCorespondingLayer(helper, "Ortho"), 1);

		MapLayerConfigActivity activity = start(new Intent(context, MapLayerConfigActivity.class));
		final ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
		ListView rasters = (ListView) activity.findViewById(R.id.rastersList);
		// Only the vectors list is awaited; the raster count is asserted right after it.
		waitForCount(vectors, 2);
		assertEquals(1, rasters.getAdapter().getCount());

		// Unchecking the first vector row, Subareas with the lower order key, writes visible =
		// false to the database at once.
		vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.layers_row_isSelected).performClick();
		assertFalse(mapLayers.queryForId(subareas.getId()).isVisible());

		// Moving the second row up swaps the order keys: Compartments goes from 2 to 1 and
		// Subareas from 1 to 2.
		showOptions(vectors, 1, R.id.move_layer_up_btn);
		assertEquals(1, mapLayers.queryForId(compartments.getId()).getOrderKey());
		assertEquals(2, mapLayers.queryForId(subareas.getId()).getOrderKey());

		// the list is read again in the new order
		MainScreen.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Compartments".equals(((MapLayer) vectors.getAdapter().getItem(0)).getName());
			}
		});
		// After the reload Compartments is row 0. Its rename dialog stores the new name as soon as
		// OK is clicked.
		Dialog rename = showOptions(vectors, 0, R.id.edit_name_btn);
		((EditText) rename.findViewById(R.id.layer_name)).setText("Compartments 2024");
		rename.findViewById(R.id.ok).performClick();
		assertEquals("Compartments 2024", mapLayers.queryForId(compartments.getId()).getName());

		// The raster's style option opens an AlertDialog with an opacity seek bar. Progress 40 is
		// stored as opacity 40 once the positive button is clicked and the looper idles.
		AlertDialog opacity = (AlertDialog) showOptions(rasters, 0, R.id.edit_style_btn);
		((SeekBar) opacity.findViewById(R.id.opacity_seek)).setProgress(40);
		opacity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, mapLayers.queryForId(ortho.getId()).getOpacity());

		// Save ends the editor and reports RESULT_OK.
		activity.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/**
	 * The attribute editor as a layer editor shows it. Values added and then cancelled in the
	 * values dialog stay out, a typed type is taken as picked, and the editor of the saved
	 * attribute outlives the app's going to the background, when its state is written to a parcel.
	 */
	@Test
	public void attributeEditorKeepsSavedValuesTakesATypedTypeAndOutlivesTheBackground() throws Exception {
		// The intent is kept so the activity can be rebuilt with the same intent after the state
		// round trip.
		Intent intent = new Intent(context, MapLayerConfigActivity.class);
		MapLayerConfigActivity activity = start(intent);
		final List<AttributeData> saved = new ArrayList<AttributeData>();
		// The listener collects each AttributeData that the editor hands back on save; only the
		// first is checked.
		AttributeEditorDialog editor = new AttributeEditorDialog();
		editor.setOnAttributeChangeListener(new AttributeEditorDialog.OnAttributeChangeListener() {
			@Override
			public void onAttributeChange(AttributeData attributeData) {
				saved.add(attributeData);
			}
		});
		// With null arguments the editor starts empty, as for a new attribute.
		Dialog dialog = show(activity, editor, null);
		((EditText) dialog.findViewById(R.id.layer_editor_attribute_name)).setText("Species");
		((EditText) dialog.findViewById(R.id.layer_editor_attribute_type)).setText("text");
		((EditText) dialog.findViewById(R.id.layer_editor_attribute_length)).setText("20");
		addValue(activity, dialog, "pine", R.id.save);
		// "oak" is added in the values dialog but the dialog is closed with cancel, so only "pine"
		// reaches the saved values.
		addValue(activity, dialog, "oak", R.id.cancel);
		dialog.findViewById(R.id.save).performClick();
		assertEquals("Species", saved.get(0).name);
		assertEquals(LayerVectorAttributeType.STRING, saved.get(0).type.layerVectorAttributeType);
		assertEquals(20, saved.get(0).length);
		assertEquals(Arrays.asList("pine"), saved.get(0).values);

		Bundle arguments = new Bundle();
		// The saved attribute is passed back as a serializable argument, opening an editor of that
		// attribute under the same "attribute" tag.
		arguments.putSerializable(AttributeEditorDialog.ATTRIBUTE_VALUES_KEY, saved.get(0));
		show(activity, new AttributeEditorDialog(), arguments);
		// The activity is stopped, its state saved, written to a parcel and read back. The
		// dialog's state must survive being marshalled, not just being kept in memory.
		controller.pause().stop();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The test class's loader is given so that classes stored in the bundle can be
		// unmarshalled.
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		controller.destroy();
		// A new activity is built from the same intent and the restored bundle, and the fragment
		// manager brings the dialog back under its tag.
		controller = Robolectric.buildActivity(MapLayerConfigActivity.class, intent).setup(restored);
		dialog = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("attribute")).getDialog();
		assertEquals("Species", ((EditText) dialog.findViewById(R.id.layer_editor_attribute_name)).getText().toString());
		// The restored type field shows "Text", the form the editor displays, not "text" as it was
		// typed.
		assertEquals("Text", ((EditText) dialog.findViewById(R.id.layer_editor_attribute_type)).getText().toString());
	}

	private static Dialog show(Activity host, DialogFragment editor, Bundle arguments) {
		// Arguments have to be set before the fragment is added. The looper is idled after show so
		// the dialog exists when getDialog is called.
		editor.setArguments(arguments);
		editor.show(host.getFragmentManager(), "attribute");
		shadowOf(Looper.getMainLooper()).idle();
		return editor.getDialog();
	}

	/** Adds the value in the editor's values dialog, which the button then closes. */
	private static void addValue(Activity host, Dialog editor, String value, int button) {
		// Opens the values dialog, whose fragment is found by the simple name of its class used as
		// its tag.
		editor.findViewById(R.id.layer_editor_attribute_values).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog values = ((DialogFragment) host.getFragmentManager()
				.findFragmentByTag(AttributeDictionaryDialog.class.getSimpleName())).getDialog();
		((EditText) values.findViewById(R.id.attribute_dict_entry_add_value)).setText(value);
		values.findViewById(R.id.attribute_dict_entry_add_button).performClick();
		// The given button closes the values dialog: save keeps the added value and cancel drops
		// it.
		values.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Inserts a visible map layer linking the layer to the map, named after the layer and carrying
	 * the given order key. Returns the created row, whose id is used for later lookups.
	 */
	private MapLayer addToMap(Map map, Layer layer, int orderKey) throws Exception {
		MapLayer mapLayer = new MapLayer();
		mapLayer.setMap(map);
		mapLayer.setLayer(layer);
		mapLayer.setName(layer.getName());
		mapLayer.setOrderKey(orderKey);
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		return mapLayer;
	}
}
