/*
 * Stand-in for the SILP server's project service, which can't be had: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) answering what MLasForestryService and
 * FileDownloadTask ask.
 *   POST /mlas/project (login, pass, db, from, to, layers, options, forestries)
 *        -> the link of the package made for the request, /mlas/projects/{n}/{db}.zip (403 without
 *           a login and password, 400 without a database or without the data parts, layers)
 *   GET  /mlas/projects/{n}/{db}.zip
 *        -> the data package that the import takes (see writePackage)
 * Anything else answers 404.
 */
package silp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sqlite.SQLiteConfig;

public class SilpServer implements HttpHandler {

	/** The forest layers (in memory) and the subarea description tables of SILP.db. */
	private static final String[] PACKAGE_SCHEMA = new String[] {
			"CREATE TABLE nadl_pol (adr_les TEXT, nzw_nadl TEXT)",
			"CREATE TABLE les_pol (adr_les TEXT, nzw_les TEXT, id_adres INTEGER)",
			"CREATE TABLE oddz_pol (adr_les TEXT, id_adres INTEGER)",
			"CREATE TABLE wydz_pol (adr_les TEXT, id_adres INTEGER)",
			"SELECT AddGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')",
			"SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')",
			"SELECT AddGeometryColumn('oddz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')",
			"SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')",
			"CREATE TABLE silp.f_arodes (arodes_int_num INTEGER PRIMARY KEY, adress_forest TEXT)",
			"CREATE TABLE silp.f_subarea (arodes_int_num INTEGER PRIMARY KEY, area_type_cd TEXT, stand_struct_cd TEXT,"
					+ " silviculture_cd TEXT, rotation_age INTEGER, sub_area REAL, site_type_cd TEXT, moisture_cd TEXT,"
					+ " degradation_cd TEXT, veg_cover_cd TEXT, soil_kind_cd TEXT, soil_subtype_cd TEXT)",
			"CREATE TABLE silp.f_arod_category (arodes_int_num INTEGER, prot_category_cd TEXT, prot_rank_order INTEGER)",
			"CREATE TABLE silp.f_arod_goal (arodes_int_num INTEGER, species_cd TEXT, goal_type_fl TEXT, goal_rank_order INTEGER)",
			"CREATE TABLE silp.f_arod_stand_pec (arodes_int_num INTEGER, forest_pec_cd TEXT, pec_rank_order INTEGER)" };

	private static final Pattern PACKAGE_PATH = Pattern.compile("/mlas/projects/(\\d+)/[^/]+\\.zip");

	private final HttpServer server;
	/** The requests answered with a link, by the link's number. */
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	private SilpServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free one. */
	public static SilpServer start(int port) throws IOException {
		SilpServer s = new SilpServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher packagePath = PACKAGE_PATH.matcher(path);
		if (path.equals("/mlas/project") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseForm(exchange.getRequestBody());
			if (isEmpty(form.get("login")) || isEmpty(form.get("pass"))) {
				send(exchange, 403, "text/plain", "login and password required".getBytes(StandardCharsets.UTF_8));
			} else if (isEmpty(form.get("db")) || form.get("layers") == null) {
				send(exchange, 400, "text/plain", "database and data parts required".getBytes(StandardCharsets.UTF_8));
			} else {
				requests.add(form);
				String link = "http://127.0.0.1:" + getPort() + "/mlas/projects/" + (requests.size() - 1) + "/"
						+ form.get("db") + ".zip";
				send(exchange, 200, "text/plain", link.getBytes(StandardCharsets.UTF_8));
			}
		} else if (packagePath.matches() && Integer.parseInt(packagePath.group(1)) < requests.size()) {
			send(exchange, 200, "application/zip", makePackage(requests.get(Integer.parseInt(packagePath.group(1)))));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static byte[] makePackage(Map<String, String> form) throws IOException {
		File dir = Files.createTempDirectory("silp").toFile();
		try {
			writePackage(dir, form);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (File file : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
			zip.close();
			return bytes.toByteArray();
		} finally {
			for (File file : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
		}
	}

	/**
	 * Writes the data package of a request into dir: {db}.mlas (the request's fields but the password, one
	 * "name=value" a line), SILP.db and the shapefiles nadl_pol, les_pol, oddz_pol and wydz_pol (EPSG:2180,
	 * CP1250) of forest district db (its RDLP and district numbers, two digits each), one forest range for each of
	 * the forestries ("01" without any), with a compartment of two subareas, a and b. SILP.db describes the
	 * subareas (f_arodes, f_subarea, f_arod_category, f_arod_goal, f_arod_stand_pec) and, where the request's data
	 * parts name them, holds a wood record dated today for each (pozyskanie, c_wood_head) and a measure planned
	 * for this year (plany, f_object_measures).
	 */
	public static void writePackage(File dir, Map<String, String> form) throws IOException {
		String db = form.get("db");
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!field.getKey().equals("pass")) {
				fields.append(field.getKey()).append('=').append(field.getValue()).append('\n');
			}
		}
		Files.write(new File(dir, db + ".mlas").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
		List<String> parts = Arrays.asList(form.get("layers").split(","));
		List<String> forestries = new ArrayList<String>();
		for (String forestry : form.containsKey("forestries") ? form.get("forestries").split(",") : new String[0]) {
			if (!forestry.isEmpty()) {
				forestries.add(forestry);
			}
		}
		if (forestries.isEmpty()) {
			forestries.add("01");
		}
		int district = Integer.parseInt(db.substring(db.length() - 2));
		String districtAddress = db.substring(0, 2) + "-" + db.substring(db.length() - 2);
		double x = 300000 + district * 5000;
		double y = 300000 + Integer.parseInt(db.substring(0, 2)) * 20000;
		try {
			SQLiteConfig config = new SQLiteConfig();
			config.enableLoadExtension(true);
			Connection connection = config.createConnection("jdbc:sqlite::memory:");
			try {
				Statement statement = connection.createStatement();
				statement.execute("SELECT load_extension('mod_spatialite')");
				statement.execute("SELECT InitSpatialMetadata(1)");
				statement.execute("ATTACH DATABASE '" + new File(dir, "SILP.db").getAbsolutePath() + "' AS silp");
				for (String sql : PACKAGE_SCHEMA) {
					statement.execute(sql);
				}
				if (parts.contains("pozyskanie")) {
					statement.execute("CREATE TABLE silp.c_wood_head (wood_head_int_num INTEGER PRIMARY KEY, arodes_int_num INTEGER, wood_date TEXT)");
				}
				if (parts.contains("plany")) {
					statement.execute("CREATE TABLE silp.f_object_measures (object_measure_int_num INTEGER PRIMARY KEY, arodes_int_num INTEGER, measure_year INTEGER)");
				}
				insert(connection, "nadl_pol (adr_les, nzw_nadl", x, y, x + 1000 * forestries.size(), districtAddress, "Nadleśnictwo " + db);
				for (int i = 0; i < forestries.size(); i++) {
					int forestry = Integer.parseInt(forestries.get(i));
					String rangeAddress = districtAddress + "-1-" + forestries.get(i);
					String compartmentAddress = String.format("%s-%-6s", rangeAddress, forestry + "1");
					double left = x + 1000 * i;
					insert(connection, "les_pol (adr_les, nzw_les, id_adres", left, y, left + 1000, rangeAddress, "Leśnictwo " + forestry, forestry);
					insert(connection, "oddz_pol (adr_les, id_adres", left, y, left + 1000, compartmentAddress, forestry * 10 + 1);
					for (int subarea = 0; subarea < 2; subarea++) {
						int arod = district * 100000 + forestry * 100 + subarea;
						String subareaAddress = String.format("%s-%-7s-00", compartmentAddress, (char) ('a' + subarea));
						insert(connection, "wydz_pol (adr_les, id_adres", left + 500 * subarea, y, left + 500 * (subarea + 1), subareaAddress, arod);
						insertRow(connection, "silp.f_arodes VALUES (?, ?)", arod, subareaAddress);
						insertRow(connection, "silp.f_subarea (arodes_int_num, area_type_cd, sub_area, site_type_cd) VALUES (?, ?, ?, ?)",
								arod, "D-STAN", 0.5, subarea == 0 ? "BMśw" : "LMśw");
						insertRow(connection, "silp.f_arod_category VALUES (?, ?, ?)", arod, "W", 1);
						insertRow(connection, "silp.f_arod_goal VALUES (?, ?, ?, ?)", arod, subarea == 0 ? "SO" : "DB", "D", 1);
						insertRow(connection, "silp.f_arod_stand_pec VALUES (?, ?, ?)", arod, "GOSP", 1);
						if (parts.contains("pozyskanie")) {
							insertRow(connection, "silp.c_wood_head VALUES (?, ?, ?)", arod, arod, LocalDate.now().toString());
						}
						if (parts.contains("plany")) {
							insertRow(connection, "silp.f_object_measures VALUES (?, ?, ?)", arod, arod, LocalDate.now().getYear());
						}
					}
				}
				for (String table : new String[] {"nadl_pol", "les_pol", "oddz_pol", "wydz_pol"}) {
					statement.execute("SELECT ExportSHP('" + table + "', 'Geometry', '" + new File(dir, table).getAbsolutePath() + "', 'CP1250')");
				}
				statement.execute("DETACH DATABASE silp");
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/** A row of a forest layer, its geometry the box of 1000 m from (minX, minY) to (maxX, minY + 1000). */
	private static void insert(Connection connection, String tableAndColumns, double minX, double minY, double maxX,
			Object... values) throws SQLException {
		StringBuilder sql = new StringBuilder(tableAndColumns).append(", Geometry) VALUES (");
		for (int i = 0; i < values.length; i++) {
			sql.append("?, ");
		}
		Object[] all = Arrays.copyOf(values, values.length + 4);
		all[values.length] = minX;
		all[values.length + 1] = minY;
		all[values.length + 2] = maxX;
		all[values.length + 3] = minY + 1000;
		insertRow(connection, sql.append("CastToMultiPolygon(BuildMbr(?, ?, ?, ?, 2180)))").toString(), all);
	}

	private static void insertRow(Connection connection, String tableAndValues, Object... values) throws SQLException {
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + tableAndValues);
		try {
			for (int i = 0; i < values.length; i++) {
				insert.setObject(i + 1, values[i]);
			}
			insert.execute();
		} finally {
			insert.close();
		}
	}

	private static Map<String, String> parseForm(InputStream body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = body.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
