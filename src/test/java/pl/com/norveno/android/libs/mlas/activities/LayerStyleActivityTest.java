package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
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

	private static final String SLD_START = "<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\">"
			+ "<NamedLayer><Name>subareas</Name><UserStyle><Name>subareas</Name><FeatureTypeStyle>";
	private static final String SLD_END = "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";
	private static final String GREEN_RULE = "<Rule><Name>subareas</Name><PolygonSymbolizer>"
			+ "<Fill><CssParameter name=\"fill\">#00ff00</CssParameter><CssParameter name=\"fill-opacity\">0.5</CssParameter></Fill>"
			+ "<Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">2</CssParameter></Stroke>"
			+ "</PolygonSymbolizer></Rule>";

	private ActivityController<MLasMiniMainActivity> main;
	private MetaDatabaseHelper helper;

	@Before
	public void startMainScreen() throws Exception {
		main = MainScreen.start();
		helper = main.get().getHelper();
	}

	@After
	public void stopMainScreen() {
		MainScreen.stop(main);
	}

	/**
	 * A polygon layer on the current map whose map layer has a style of this SLD.
	 */
	private int addPolygonLayer(String name, String sldXml) throws Exception {
		LayerVector data = new LayerVector();
		data.setDataTableName("wydz_pol");
		data.setCrs(2180);
		data.setType("MULTIPOLYGON");
		helper.getDaoFor(LayerVector.class).create(data);
		Layer layer = data.createCorespondingLayer(helper, name);
		Style style = new Style();
		style.setName("subareas");
		style.setSldXml(sldXml);
		helper.getDaoFor(Style.class).create(style);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setLayer(layer);
		mapLayer.setStyle(style);
		mapLayer.setName(name);
		mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, mapLayer.getMap().getId(), Layer.LayerType.VECTOR.toString()));
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		return mapLayer.getId();
	}

	private ActivityController<LayerStyleActivity> openStyle(int mapLayerId) {
		Intent intent = new Intent(main.get(), LayerStyleActivity.class).putExtra(LayerStyleActivity.MAP_LAYER_ID, mapLayerId);
		return Robolectric.buildActivity(LayerStyleActivity.class, intent).setup().visible();
	}

	private Style styleOf(int mapLayerId) throws Exception {
		MapLayer mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
		return helper.getDaoFor(Style.class).queryForId(mapLayer.getStyle().getId());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		MainScreen.idleUntil(condition);
	}

	@Test
	public void anEditedPolygonStyleIsSavedAsSldAndReadBackTheSame() throws Exception {
		final int mapLayerId = addPolygonLayer("Subareas", SLD_START + GREEN_RULE + SLD_END);
		final ActivityController<LayerStyleActivity> controller = openStyle(mapLayerId);
		final Activity activity = controller.get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getFragmentManager().findFragmentByTag("currentFragment") instanceof StylerFragment;
			}
		});
		assertEquals(View.GONE, activity.findViewById(R.id.styler_progress).getVisibility());

		// fill a fifth less transparent, a 6 px dashed outline
		((SeekBar) activity.findViewById(R.id.style_fill_opacity_view)).setProgress(55);
		((SeekBar) activity.findViewById(R.id.style_line_width_bar)).setProgress(5);
		((TextView) activity.findViewById(R.id.style_line_style)).setText(activity.getString(R.string.style_line_dashed));
		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		Style saved = styleOf(mapLayerId);
		assertEquals("custom", saved.getName());
		List<Rule> rules = new ArrayList<Rule>();
		new SldParser().parserStyle(activity, new ByteArrayInputStream(saved.getSldXml().getBytes("UTF-8")), saved.getName(),
				rules, activity.getResources().getDisplayMetrics());
		assertEquals(1, rules.size());
		assertEquals(1, rules.get(0).getPolygonSymbolizers().size());
		PolygonSymbolizer polygon = rules.get(0).getPolygonSymbolizers().get(0);
		assertEquals(Color.GREEN & 0xffffff, polygon.getFill().getFillColor() & 0xffffff);
		assertEquals(200, polygon.getFill().getFillOpacity());
		assertEquals(6f, polygon.getStroke().getStrokeWidth(), 0.01f);
		assertEquals(Color.BLACK, (int) polygon.getStroke().getStrokeColor());
		assertArrayEquals(new float[] {30f, 30f}, polygon.getStroke().getStrokeDashArray(), 0.01f);
		controller.pause().stop().destroy();
	}
}
