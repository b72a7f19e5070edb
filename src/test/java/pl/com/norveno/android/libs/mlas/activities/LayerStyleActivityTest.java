/*
 * Tests LayerStyleActivity opened over a started main screen. Each test adds a polygon layer with
 * a given SLD through addPolygonLayer and opens the editor with that map layer's id. It waits for
 * the fragment tagged "currentFragment", acts on it, and then reads the stored Style back through
 * styleOf. holdQueuedTasksUntil and awaitQueuedTasks block or drain AsyncTask.SERIAL_EXECUTOR,
 * which lets a test place a recreate between the start and end of the editor's background work.
 * Rows created in the meta database are listed in `added` and deleted in teardown, together with
 * every default_style row for "Subareas".
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.DefaultStyleEnabledStylerFragment;
import pl.com.norveno.android.libs.mlas.style.StylerFragment;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

/**
 * The style editor as the layer options open it (request 848235 with the map layer's id), over the
 * running main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerStyleActivityTest {

	/**
	 * SLD_START and SLD_END wrap one or more rule strings into a complete SLD with one
	 * FeatureTypeStyle; the tests join them around GREEN_RULE and RED_RULE.
	 */
	private static final String SLD_START = "<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\">"
			+ "<NamedLayer><Name>subareas</Name><UserStyle><Name>subareas</Name><FeatureTypeStyle>";
	private static final String SLD_END = "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
	/**
	 * A green fill at opacity 0.5 with a black stroke of width 2. Its ">2<" is the only such text
	 * in the rule, so replacing it changes just the stroke width.
	 */
	private static final String GREEN_RULE = "<Rule><Name>subareas</Name><PolygonSymbolizer>"
			+ "<Fill><CssParameter name=\"fill\">#00ff00</CssParameter><CssParameter name=\"fill-opacity\">0.5</CssParameter></Fill>"
			+ "<Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">2</CssParameter></Stroke>"
			+ "</PolygonSymbolizer></Rule>";
	/**
	 * A fill only, with no stroke. It serves as the second default style and as the extra rule
	 * that makes a style multi-rule.
	 */
	private static final String RED_RULE = "<Rule><Name>red</Name><PolygonSymbolizer>"
			+ "<Fill><CssParameter name=\"fill\">#ff0000</CssParameter></Fill></PolygonSymbolizer></Rule>";

	private ActivityController<MLasMiniMainActivity> main;
	private MetaDatabaseHelper helper;
	/**
	 * Map layers made by addPolygonLayer, in order of creation, kept for teardown.
	 */
	private final List<MapLayer> added = new ArrayList<MapLayer>();

	@Before
	public void startMainScreen() throws Exception {
		main = MainScreen.start();
		helper = main.get().getHelper();
	}

	/**
	 * The meta database outlives the test: the rows it added go, last first.
	 */
	@After
	public void removeAddedRowsAndStop() throws Exception {
		// For each map layer, its MapLayer row is deleted before the Style, Layer and LayerVector
		// rows it refers to.
		for (MapLayer mapLayer : added) {
			helper.getDaoFor(MapLayer.class).delete(mapLayer);
			helper.getDaoFor(Style.class).deleteById(mapLayer.getStyle().getId());
			helper.getDaoFor(Layer.class).delete(mapLayer.getLayer());
			helper.getDaoFor(LayerVector.class).deleteById(mapLayer.getLayer().getLayerDataId());
		}
		// Deleting by layer name removes every default style of "Subareas", including those two
		// tests insert directly.
		helper.getDaoFor(DefaultStyle.class).executeRaw("DELETE FROM default_style WHERE layer_name = ?", "Subareas");
		MainScreen.stop(main);
	}

	/**
	 * A polygon layer on the current map whose map layer has a style of this SLD.
	 */
	private int addPolygonLayer(String name, String sldXml) throws Exception {
		// The vector data points at the existing wydz_pol table as MULTIPOLYGON geometry in CRS
		// 2180. It is created first so that it has the id the Layer made from it refers to;
		// teardown uses that id through getLayerDataId.
		LayerVector data = new LayerVector();
		data.setDataTableName("wydz_pol");
		data.setCrs(2180);
		data.setType("MULTIPOLYGON");
		helper.getDaoFor(LayerVector.class).create(data);
		Layer layer = data.createCorespondingLayer(helper, name);

		Style style = new Style();
		// The name "subareas" is what the tests check later to see whether the style was left
		// alone, saved as "custom" or replaced by a default.
		style.setName("subareas");
		style.setSldXml(sldXml);
		helper.getDaoFor(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setLayer(layer);
		mapLayer.setStyle(style);
		mapLayer.setName(name);
		// The order key is the next one for vector layers on the current map, so the new layer
		// goes after the existing ones.
		mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, mapLayer.getMap().getId(), Layer.LayerType.VECTOR.toString()));
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		added.add(mapLayer);
		return mapLayer.getId();
	}

	private ActivityController<LayerStyleActivity> openStyle(int mapLayerId) {
		Intent intent = new Intent(main.get(), LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayerId);
		// setup() runs create, start and resume, and visible() attaches the window so that views
		// can be found and clicked.
		return Robolectric.buildActivity(LayerStyleActivity.class, intent).setup().visible();
	}

	/**
	 * Both rows are read again from the database, so the result shows what the editor stored, not
	 * the objects held in `added`.
	 */
	private Style styleOf(int mapLayerId) throws Exception {
		MapLayer mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
		return helper.getDaoFor(Style.class).queryForId(mapLayer.getStyle().getId());
	}

	/** Tasks queued after this one wait in line until the latch opens. */
	private static void holdQueuedTasksUntil(final CountDownLatch latch) {
		// The serial executor runs one task at a time in submission order, so while this task
		// waits, every task queued after it on the same executor waits too. The 30-second limit
		// ends the wait even if the latch never opens.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					latch.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag is set again so that the executor thread still sees it.
					Thread.currentThread().interrupt();
				}
			}
		});
	}

	/**
	 * The tasks queued so far have ended once a task queued after them has run; their results are
	 * then delivered.
	 */
	private static void awaitQueuedTasks() throws InterruptedException {
		// The countdown task can only run after every task queued before it has ended.
		final CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				ended.countDown();
			}
		});
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		// Running the main looper delivers the results the finished tasks posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		MainScreen.idleUntil(condition);
	}

	private static Callable<Boolean> fragmentShown(final Activity activity, final Class<?> fragmentClass) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Yields false while no fragment has the tag, since isInstance(null) is false.
				return fragmentClass.isInstance(activity.getFragmentManager().findFragmentByTag("currentFragment"));
			}
		};
	}

	@Test
	public void anEditedPolygonStyleIsSavedAsSldAndReadBackTheSame() throws Exception {
		final int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		final ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		final Activity activity = controller.get();
		// With no default styles for the layer, the plain StylerFragment is expected; once it is
		// shown, the progress view must be gone.
		waitFor(fragmentShown(activity, StylerFragment.class));
		assertEquals(View.GONE, activity.findViewById(R.id.styler_progress).getVisibility());

		// fill a fifth less transparent, a 6 px dashed outline
		((SeekBar) activity.findViewById(R.id.style_fill_opacity_view)).setProgress(55);
		((SeekBar) activity.findViewById(R.id.style_line_width_bar)).setProgress(5);
		((TextView) activity.findViewById(R.id.style_line_style)).setText(activity.getString(R.string.style_line_dashed));
		// Pressing OK saves in the background; the activity finishing marks that the save has
		// ended.
		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		Style saved = styleOf(mapLayerId);
		// An edited style is stored under the name "custom" in place of "subareas".
		assertEquals("custom", saved.getName());
		List<Rule> rules = new ArrayList<Rule>();
		// The saved XML is parsed with the activity's display metrics, so widths and dashes come
		// back in the same units the editor wrote.
		new SldParser().parserStyle(activity, new ByteArrayInputStream(saved.getSldXml().getBytes("UTF-8")), saved.getName(),
				rules, activity.getResources().getDisplayMetrics());
		assertEquals(1, rules.size());
		assertEquals(1, rules.get(0).getPolygonSymbolizers().size());
		PolygonSymbolizer polygon = rules.get(0).getPolygonSymbolizers().get(0);
		// Masking with 0xffffff compares only the RGB part; the opacity is checked on its own.
		assertEquals(Color.GREEN & 0xffffff, polygon.getFill().getFillColor() & 0xffffff);
		// The opacity bar set to 55 must come back as a fill opacity of 200.
		assertEquals(200, polygon.getFill().getFillOpacity());
		// The width bar set to 5 must come back as a 6-pixel stroke, and the dashed style as a
		// 30/30 dash array.
		assertEquals(6f, polygon.getStroke().getStrokeWidth(), 0.01f);
		assertEquals(Color.BLACK, (int) polygon.getStroke().getStrokeColor());
		assertArrayEquals(new float[] {30f, 30f}, polygon.getStroke().getStrokeDashArray(), 0.01f);
		controller.pause().stop().destroy();
	}

	@Test
	public void aFractionalStrokeWidthIsSavedUnchangedWhenItsBarIsLeftAlone() throws Exception {
		// The stroke width becomes 2.5, a value the width bar's whole-number steps cannot hold.
		final int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE.replace(">2<", ">2.5<") + SLD_END);
		final ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		final Activity activity = controller.get();
		waitFor(fragmentShown(activity, StylerFragment.class));
		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// OK is pressed without touching the width bar, and the raw XML must still say 2.5 and not
		// a rounded value.
		assertTrue(styleOf(mapLayerId).getSldXml().contains("<CssParameter name=\"stroke-width\">2.5</CssParameter>"));
		controller.pause().stop().destroy();
	}

	@Test
	public void aChosenDefaultStyleReplacesTheLayersStyle() throws Exception {
		final int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		String insert = "INSERT INTO default_style (description, layer_name, sld_xml, name) VALUES (?, ?, ?, ?)";
		// Default styles whose layer_name matches the layer's name make the editor show
		// DefaultStyleEnabledStylerFragment.
		helper.getDaoFor(DefaultStyle.class).executeRaw(insert, "Green subareas", "Subareas", SLD_START + GREEN_RULE + SLD_END, "green");
		helper.getDaoFor(DefaultStyle.class).executeRaw(insert, "Red subareas", "Subareas", SLD_START + RED_RULE + SLD_END, "red");
		final ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		final Activity activity = controller.get();
		waitFor(fragmentShown(activity, DefaultStyleEnabledStylerFragment.class));
		assertEquals("Subareas", ((TextView) activity.findViewById(R.id.label_layer_name)).getText().toString());
		assertEquals(activity.getString(R.string.style_type_user), ((TextView) activity.findViewById(R.id.label_layer_style)).getText().toString());

		// two defaults: the list of them, sorted by description
		activity.findViewById(R.id.select_default_style).performClick();
		final RadioGroup defaults = (RadioGroup) activity.findViewById(R.id.style_radio_group);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return defaults.getChildCount() == 2;
			}
		});
		// "Green subareas" sorts before "Red subareas", so the child at index 1 is the red
		// default.
		assertEquals("Green subareas", ((TextView) defaults.getChildAt(0)).getText().toString());
		defaults.getChildAt(1).performClick();
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Style saved = styleOf(mapLayerId);
		assertEquals("red", saved.getName());
		// The chosen default's name and SLD are copied into the layer's style unchanged.
		assertEquals(SLD_START + RED_RULE + SLD_END, saved.getSldXml());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.style_type_default) + ", Red subareas",
				((TextView) activity.findViewById(R.id.label_layer_style)).getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void aStyleEditorTurnedWhileItLoadsShowsTheStylerAfterwards() throws Exception {
		int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		// the layer info task waits in line until the screen has turned
		final CountDownLatch turned = new CountDownLatch(1);
		// The blocker is queued before the editor opens, so the editor's loading task waits behind
		// it while the activity is recreated.
		holdQueuedTasksUntil(turned);
		ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId).recreate();
		turned.countDown();
		// After the latch opens, the recreated activity must still end up showing the styler.
		waitFor(fragmentShown(controller.get(), StylerFragment.class));
		controller.pause().stop().destroy();
	}

	@Test
	public void aStyleSavedWhileTheEditorTurnsIsStored() throws Exception {
		final int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		waitFor(fragmentShown(controller.get(), StylerFragment.class));
		// the save task waits in line until the screen has turned
		final CountDownLatch turned = new CountDownLatch(1);
		// Queued only after the styler is shown, the blocker holds back just the save task started
		// by OK.
		holdQueuedTasksUntil(turned);
		controller.get().findViewById(R.id.ok).performClick();
		controller.recreate();
		turned.countDown();
		// This lets the held save finish and delivers its result to the recreated activity.
		awaitQueuedTasks();
		assertEquals("custom", styleOf(mapLayerId).getName());
		// the turned editor is shown again, with no progress left over from the save
		assertTrue(fragmentShown(controller.get(), StylerFragment.class).call());
		// No "progressDialog" fragment may survive the save.
		assertNull(controller.get().getFragmentManager().findFragmentByTag("progressDialog"));
		controller.pause().stop().destroy();
	}

	@Test
	public void theDefaultStyleListOutlivesRecreationAndWaitsForAChoice() throws Exception {
		int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		String insert = "INSERT INTO default_style (description, layer_name, sld_xml, name) VALUES (?, ?, ?, ?)";
		helper.getDaoFor(DefaultStyle.class).executeRaw(insert, "Green subareas", "Subareas", SLD_START + GREEN_RULE + SLD_END, "green");
		helper.getDaoFor(DefaultStyle.class).executeRaw(insert, "Red subareas", "Subareas", SLD_START + RED_RULE + SLD_END, "red");
		ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		waitFor(fragmentShown(controller.get(), DefaultStyleEnabledStylerFragment.class));
		controller.get().findViewById(R.id.select_default_style).performClick();
		// The activity is recreated while the list of defaults is open.
		controller.recreate();
		Activity activity = controller.get();
		final RadioGroup defaults = (RadioGroup) activity.findViewById(R.id.style_radio_group);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return defaults.getChildCount() == 2;
			}
		});

		// no row chosen yet: OK waits for one
		activity.findViewById(R.id.ok).performClick();
		// OK without a chosen default stores nothing: the style keeps the name "subareas".
		assertEquals("subareas", styleOf(mapLayerId).getName());
		defaults.getChildAt(1).performClick();
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("red", styleOf(mapLayerId).getName());
		controller.pause().stop().destroy();
	}

	@Test
	public void aStyleOfSeveralRulesIsNotOfferedToTheStyler() throws Exception {
		int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + RED_RULE + SLD_END);
		ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		// This lets the loading task finish and deliver its result before the checks.
		awaitQueuedTasks();

		assertNull(controller.get().getFragmentManager().findFragmentByTag("currentFragment"));
		// For a style of two rules, no editor fragment is added, the progress view stays visible
		// and the stored SLD is left unchanged.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.styler_progress).getVisibility());
		assertEquals(SLD_START + GREEN_RULE + RED_RULE + SLD_END, styleOf(mapLayerId).getSldXml());
		controller.pause().stop().destroy();
	}
}
