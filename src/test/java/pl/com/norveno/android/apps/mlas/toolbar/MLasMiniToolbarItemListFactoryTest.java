package pl.com.norveno.android.apps.mlas.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.apps.mlas.MLasMiniExtensionManager;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mlas.toolbar.AdressForestSearchToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.RemoveSelectionToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToSelectionToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class MLasMiniToolbarItemListFactoryTest {

	@Test
	public void sectionsAndRingListTheirItemsAndEachItemCanStartFromWhereItIsShown() {
		Context context = RuntimeEnvironment.getApplication();
		if (AppProperties.getInstance() == null) {
			AppProperties.initInstance(context);
		}
		AppProperties.getInstance().initProperties(context);
		if (GpsComponentFactory.getInstance() == null) {
			GpsComponentFactory.initInstance(context);
			GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		}
		if (MapComponent.getInstance() == null) {
			MapComponent.initInstance(context);
		}
		MLasMiniExtensionManager.registerExtensions();
		ToolbarItemListFactory factory = ToolbarItemListFactory.getInstance();
		assertSame(MLasMiniToolbarItemListFactory.INSTANCE, factory);

		List<ToolbarItem> forestTools = factory.getMapToolbarItems(ToolbarViewSection.FOREST_TOOLS);
		assertEquals(classes(MLasMiniCoordToolbarItem.class, MeasureLineToolbarItem.class, MeasureAreaToolbarItem.class,
				MLasMiniForestInfoToolbarItem.class, AdressForestSearchToolbarItem.class, ZoomToFullExtentToolbarItem.class),
				classesOf(forestTools));
		for (ToolbarItem item : forestTools) {
			assertTrue(item.getToolName(), item instanceof MapToolStarter);
		}
		// the ring starts an item through ContextToolStarter, or fails
		List<ToolbarItem> ring = factory.getContextToolbarItems();
		assertEquals(classes(MLasMiniCoordToolbarItem.class, MeasureLineToolbarItem.class, MeasureAreaToolbarItem.class,
				MLasMiniForestInfoToolbarItem.class, GotoPointToolbarItem.class, ZoomToOneKmExtentToolbarItem.class),
				classesOf(ring));
		for (ToolbarItem item : ring) {
			assertTrue(item.getToolName(), item instanceof ContextToolStarter);
		}

		// the selection items show only while something is selected
		MapComponent.getInstance().getSelectionLayerManager().setSelection(null, false);
		assertTrue(factory.getMapToolbarItems(ToolbarViewSection.MAP_TOOLS).isEmpty());
		MapComponent.getInstance().getSelectionLayerManager().setSelection(
				new RecordSelectionInfo(1L, "wydz_pol", "id_adres", 2180, null, "test", 1, null, null), false);
		List<ToolbarItem> mapTools = factory.getMapToolbarItems(ToolbarViewSection.MAP_TOOLS);
		assertEquals(classes(ZoomToSelectionToolbarItem.class, RemoveSelectionToolbarItem.class), classesOf(mapTools));

		// clearing the selection takes the selection items away again
		((MapToolStarter) mapTools.get(1)).startMapTool(MapComponent.getInstance());
		assertTrue(MapComponent.getInstance().getSelectionLayerManager().isSelectionEmpty());
		assertTrue(factory.getMapToolbarItems(ToolbarViewSection.MAP_TOOLS).isEmpty());
		assertTrue(factory.getMapToolbarItems(null).isEmpty());
	}

	private static List<Class<?>> classes(Class<?>... classes) {
		List<Class<?>> list = new ArrayList<Class<?>>();
		for (Class<?> c : classes) {
			list.add(c);
		}
		return list;
	}

	private static List<Class<?>> classesOf(List<ToolbarItem> items) {
		List<Class<?>> list = new ArrayList<Class<?>>();
		for (ToolbarItem item : items) {
			list.add(item.getClass());
		}
		return list;
	}
}
