/*
 * Builds minimal WMS 1.1.1 capabilities answers as strings and passes their UTF-8 bytes, with the
 * address they came from, to GetCapabilitiesParser.parseResponse. The tests then inspect the
 * returned WmsServerDTO. They check that SRS entries in several spellings give EPSG codes and that
 * the layer tree is flattened into the list of layers offered. They also check that an answer
 * which is no WMS capabilities document raises NotWMSServerException.
 */
package pl.com.norveno.android.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * What a server's answer gives apart from the plain capabilities of the local map server.
 */
@RunWith(RobolectricTestRunner.class)
public class GetCapabilitiesParserTest {

	/**
	 * A bare address without a scheme; with no OnlineResource in the answer, it is what the parsed
	 * server reports as its URL.
	 */
	private static final String SOURCE_URL = "maps.example.org/wms";

	/**
	 * Wraps the given SRS elements into a top layer that has one named child layer, "plots".
	 */
	private static String capabilities(String srs) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMT_MS_Capabilities version=\"1.1.1\">"
				+ "<Service><Name>OGC:WMS</Name><Title>Plots</Title></Service>"
				+ "<Capability><Layer><Title>Plots</Title>" + srs
				+ "<Layer><Name>plots</Name><Title>Plots</Title></Layer></Layer></Capability></WMT_MS_Capabilities>";
	}

	@Test
	public void epsgCodesInOtherFormsAreReadAndOthersLeftOut() throws Exception {
		WmsServerDTO server = GetCapabilitiesParser.parseResponse(capabilities("<SRS>EPSG:WGS84(DD)</SRS>"
				+ "<SRS>EPSG:PUWG92</SRS><SRS>EPSG:UTM</SRS><SRS>CRS:84</SRS><SRS>EPSG:0</SRS>"
				+ "<SRS>EPSG:2180</SRS>").getBytes("UTF-8"), SOURCE_URL);

		List<Integer> codes = new ArrayList<Integer>();
		for (WmsServerCrs crs : server.getWmsCrses()) {
			codes.add(crs.getCrs());
		}
		// The list is compared in its string form, so order and duplicates both count. The six SRS
		// entries must give exactly 4326, 2180 and 2180, and the repeated 2180 shows that equal
		// codes are not merged.
		assertEquals("[4326, 2180, 2180]", codes.toString());
		// Without an OnlineResource the server keeps the address it was asked at.
		assertEquals(SOURCE_URL, server.getWmsServer().getUrl());
	}

	/**
	 * Named layers are listed in document order. A layer without a name only groups others, at any
	 * depth, and is replaced by its children, so the nested "Trees" group yields oaks and pines
	 * after roads.
	 */
	@Test
	public void theLayersOfferedFollowTheLayerTree() throws Exception {
		// A top layer without children is the only layer.
		assertEquals("[only]", layerNames("<Layer><Name>only</Name><Title>Only</Title><SRS>EPSG:2180</SRS></Layer>"));
		// also when the top layer names no reference system
		assertEquals("[only]", layerNames("<Layer><Name>only</Name><Title>Only</Title></Layer>"));
		// A child that groups layers is replaced by them.
		assertEquals("[roads, oaks, pines]", layerNames("<Layer><Title>All</Title><SRS>EPSG:2180</SRS>"
				+ "<Layer><Name>roads</Name><Title>Roads</Title></Layer>"
				+ "<Layer><Title>Trees</Title><Layer><Name>oaks</Name><Title>Oaks</Title></Layer>"
				+ "<Layer><Name>pines</Name><Title>Pines</Title></Layer></Layer></Layer>"));
	}

	/**
	 * Puts the given top layer into an answer whose Service has only a title and returns the names
	 * of the parsed layers as a string such as "[a, b]".
	 */
	private static String layerNames(String topLayer) throws Exception {
		String answer = "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Title>Forest</Title></Service>"
				+ "<Capability>" + topLayer + "</Capability></WMT_MS_Capabilities>";
		List<String> names = new ArrayList<String>();
		for (WmsServerLayer layer : GetCapabilitiesParser.parseResponse(answer.getBytes("UTF-8"), SOURCE_URL).getWmsLayers()) {
			names.add(layer.getName());
		}
		return names.toString();
	}

	@Test
	public void anAnswerThatIsNoWmsCapabilitiesIsRefused() throws Exception {
		// One plain-text answer and one HTML page. Each must raise NotWMSServerException. A normal
		// return reaches fail with the answer as its message, and any other exception propagates
		// and fails the test.
		String[] answers = new String[] { "not found", "<html><body><h1>Welcome</h1></body></html>" };
		for (String answer : answers) {
			try {
				GetCapabilitiesParser.parseResponse(answer.getBytes("UTF-8"), SOURCE_URL);
				fail(answer);
			} catch (GetCapabilitiesParser.NotWMSServerException e) {
				// refused
			}
		}
	}
}
