/*
 * Stand-in for the online map servers that the app's base layers and WMS overlays come from: a small
 * HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that draws every image from its request.
 *   /tms/{z}/{x}/{y}.png                         TMS/XYZ tile, 256 x 256
 *   /wmts?REQUEST=GetTile&LAYER=base&TILEMATRIXSET=..&TILEMATRIX=z&TILEROW=y&TILECOL=x
 *                                                WMTS (KVP) tile, 256 x 256, in one of the SRS as matrix set
 *   /wms?REQUEST=GetCapabilities                 WMS 1.1.1 capabilities
 *   /wms?REQUEST=GetMap&LAYERS=..&SRS=..&FORMAT=..&BBOX=..&WIDTH=..&HEIGHT=..
 *                                                WMS 1.1.1 map of the layers asked for, in their order: "grid"
 *                                                (red lines at round coordinates of the bbox), "marks" (blue dots
 *                                                where those lines cross)
 * A layer, reference system or format that the server does not offer is refused: a WMS ServiceException
 * (application/vnd.ogc.se_xml), a WMTS ExceptionReport (HTTP 400). Anything else answers 404.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LocalMapServer implements HttpHandler {

	private static final int TILE_SIZE = 256;
	private static final Pattern TMS_PATH = Pattern.compile("/tms/(\\d+)/(\\d+)/(\\d+)\\.png");
	/** What the capabilities offer: the WMS layers, the reference systems (WMTS matrix sets too), the formats. */
	private static final List<String> WMS_LAYERS = Arrays.asList("grid", "marks");
	private static final List<String> SRS = Arrays.asList("EPSG:2180", "EPSG:4326", "EPSG:3857");
	private static final List<String> FORMATS = Arrays.asList("image/png", "image/jpeg");
	private static final String WMTS_LAYER = "base";

	private final HttpServer server;
	private final AtomicInteger requestCount = new AtomicInteger();

	private LocalMapServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free one. */
	public static LocalMapServer start(int port) throws IOException {
		LocalMapServer s = new LocalMapServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** "http://127.0.0.1:PORT" */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public int getRequestCount() {
		return requestCount.get();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requestCount.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String request = query.containsKey("REQUEST") ? query.get("REQUEST") : "";
		try {
			Matcher tms = TMS_PATH.matcher(path);
			if (tms.matches()) {
				sendImage(exchange, drawTile(Integer.parseInt(tms.group(1)), Integer.parseInt(tms.group(2)),
						Integer.parseInt(tms.group(3))), "image/png");
			} else if (path.equals("/wmts") && request.equalsIgnoreCase("GetTile")) {
				String refused = !WMTS_LAYER.equals(query.get("LAYER")) ? "LAYER"
						: !SRS.contains(query.get("TILEMATRIXSET")) ? "TILEMATRIXSET"
						: !FORMATS.contains(query.get("FORMAT")) ? "FORMAT" : null;
				if (refused != null) {
					send(exchange, 400, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\" version=\"1.1.0\">"
							+ "<Exception exceptionCode=\"InvalidParameterValue\" locator=\"" + refused + "\"/>"
							+ "</ExceptionReport>\n").getBytes("UTF-8"));
				} else {
					sendImage(exchange, drawTile(Integer.parseInt(query.get("TILEMATRIX").replaceAll(".*:", "")),
							Integer.parseInt(query.get("TILECOL")), Integer.parseInt(query.get("TILEROW"))),
							query.get("FORMAT"));
				}
			} else if (path.equals("/wms") && request.equalsIgnoreCase("GetCapabilities")) {
				send(exchange, 200, "application/vnd.ogc.wms_xml", capabilities().getBytes("UTF-8"));
			} else if (path.equals("/wms") && request.equalsIgnoreCase("GetMap")) {
				String[] layers = String.valueOf(query.get("LAYERS")).split(",");
				String refused = null;
				for (String layer : layers) {
					if (!WMS_LAYERS.contains(layer)) {
						refused = serviceException("LayerNotDefined", "No layer " + layer);
					}
				}
				if (refused == null && !SRS.contains(query.get("SRS"))) {
					refused = serviceException("InvalidSRS", "No reference system " + query.get("SRS"));
				}
				if (refused == null && !FORMATS.contains(query.get("FORMAT"))) {
					refused = serviceException("InvalidFormat", "No format " + query.get("FORMAT"));
				}
				if (refused != null) {
					send(exchange, 200, "application/vnd.ogc.se_xml", refused.getBytes("UTF-8"));
				} else {
					String[] bbox = query.get("BBOX").split(",");
					sendImage(exchange, drawMap(layers, Double.parseDouble(bbox[0]), Double.parseDouble(bbox[1]),
							Double.parseDouble(bbox[2]), Double.parseDouble(bbox[3]), Integer.parseInt(query.get("WIDTH")),
							Integer.parseInt(query.get("HEIGHT"))), query.get("FORMAT"));
				}
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").toUpperCase(Locale.ROOT),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** A tile: a colour of its own for each zoom, a checker of x + y, its border and its address. */
	static BufferedImage drawTile(int z, int x, int y) {
		BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float hue = (z % 12) / 12f;
		g.setColor(Color.getHSBColor(hue, 0.25f, (x + y) % 2 == 0 ? 0.95f : 0.85f));
		g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1);
		g.drawString(z + "/" + x + "/" + y, 8, 20);
		g.dispose();
		return image;
	}

	/**
	 * A transparent map of the layers in their order, over the round coordinates that fall in the bbox
	 * (about ten across): "grid" draws red lines at them, "marks" blue dots where they cross.
	 */
	static BufferedImage drawMap(String[] layers, double minX, double minY, double maxX, double maxY, int width,
			int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		double step = Math.pow(10, Math.floor(Math.log10((maxX - minX) / 2)));
		List<Integer> xs = new ArrayList<Integer>();
		List<Integer> ys = new ArrayList<Integer>();
		for (double gx = Math.ceil(minX / step) * step; gx <= maxX; gx += step) {
			xs.add((int) Math.round((gx - minX) / (maxX - minX) * width));
		}
		for (double gy = Math.ceil(minY / step) * step; gy <= maxY; gy += step) {
			ys.add((int) Math.round((maxY - gy) / (maxY - minY) * height));
		}
		Graphics2D g = image.createGraphics();
		g.setStroke(new BasicStroke(2f));
		for (String layer : layers) {
			if (layer.equals("grid")) {
				g.setColor(new Color(200, 0, 0));
				for (int px : xs) {
					g.drawLine(px, 0, px, height);
				}
				for (int py : ys) {
					g.drawLine(0, py, width, py);
				}
			} else {
				g.setColor(new Color(0, 0, 200));
				for (int px : xs) {
					for (int py : ys) {
						g.fillOval(px - 5, py - 5, 10, 10);
					}
				}
			}
		}
		g.dispose();
		return image;
	}

	private static String serviceException(String code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">"
				+ "<ServiceException code=\"" + code + "\">" + message + "</ServiceException></ServiceExceptionReport>\n";
	}

	private String capabilities() {
		String url = getBaseUrl() + "/wms";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<WMT_MS_Capabilities version=\"1.1.1\">\n"
				+ "<Service><Name>OGC:WMS</Name><Title>Local grid</Title><Abstract>Grid lines drawn for each request</Abstract>"
				+ "<OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"" + url + "\"/></Service>\n"
				+ "<Capability>\n"
				+ "<Request><GetMap><Format>" + FORMATS.get(0) + "</Format><Format>" + FORMATS.get(1) + "</Format></GetMap></Request>\n"
				+ "<Layer><Title>Local grid</Title><SRS>" + SRS.get(0) + "</SRS><SRS>" + SRS.get(1) + "</SRS><SRS>" + SRS.get(2) + "</SRS>\n"
				+ "<Layer queryable=\"0\"><Name>grid</Name><Title>Grid</Title><Abstract>Lines at round coordinates</Abstract></Layer>\n"
				+ "<Layer queryable=\"0\"><Name>marks</Name><Title>Marks</Title><Abstract>Dots where the grid lines cross</Abstract></Layer>\n"
				+ "</Layer>\n"
				+ "</Capability>\n"
				+ "</WMT_MS_Capabilities>\n";
	}

	/** The image as PNG, or as JPEG on white when the format asks for it. */
	private static void sendImage(HttpExchange exchange, BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (format.equals("image/jpeg")) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, Color.WHITE, null);
			g.dispose();
			ImageIO.write(rgb, "jpeg", out);
		} else {
			ImageIO.write(image, "png", out);
		}
		send(exchange, 200, format, out.toByteArray());
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the server alone: java mapserver.LocalMapServer [port] */
	public static void main(String[] args) throws IOException {
		LocalMapServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Map server at " + s.getBaseUrl());
	}
}
