/*
 * Stand-in for the SILP server's project service, which can't be had: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) answering what MLasForestryService and
 * FileDownloadTask ask.
 *   POST /mlas/project (login, pass, db, from, to, layers, options, forestries)
 *        -> the link of the package made for the request, /mlas/projects/{n}/{db}.zip (403 without
 *           a login and password, 400 without a database)
 *   GET  /mlas/projects/{n}/{db}.zip
 *        -> a zip holding project.txt (the request's fields, one "name=value" a line) and one empty
 *           entry {code}.txt for each data part the request names
 * Anything else answers 404.
 */
package silp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SilpServer implements HttpHandler {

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
			} else if (isEmpty(form.get("db"))) {
				send(exchange, 400, "text/plain", "database required".getBytes(StandardCharsets.UTF_8));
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("project.txt"));
		StringBuilder fields = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!field.getKey().equals("pass")) {
				fields.append(field.getKey()).append('=').append(field.getValue()).append('\n');
			}
		}
		zip.write(fields.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		for (String code : form.get("layers").split(",")) {
			if (!code.isEmpty()) {
				zip.putNextEntry(new ZipEntry(code + ".txt"));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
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
