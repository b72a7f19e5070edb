package pl.com.norveno.android.amldata.silp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Client of the SILP server's project service: a form POSTed to {address}:{port}/mlas/project
 * (login, pass, db, from, to, layers, options, forestries; lists comma-separated) is answered with
 * the link of the project package that the server made for it, as plain text.
 */
public class MLasForestryService {

	private static final String TAG = MLasForestryService.class.getSimpleName();

	private static final String PROJECT_PATH = "/mlas/project";

	private static final String ENCODING = "UTF-8";

	private static final int TIMEOUT_MS = 60000;

	/**
	 * The link of the project package, null when the server refused or could not be reached.
	 */
	public String getProjectLink(String address, int port, String login, String pass, String dbName, String fromDate,
			String toDate, List<SilpImportOptions> layers, List<SilpImportOptions> options, List<String> forestries) {
		HttpURLConnection connection = null;
		try {
			URL base = new URL(address);
			URL url = new URL(base.getProtocol(), base.getHost(), port, base.getPath() + PROJECT_PATH);
			StringBuilder form = new StringBuilder();
			appendParam(form, "login", login);
			appendParam(form, "pass", pass);
			appendParam(form, "db", dbName);
			appendParam(form, "from", fromDate);
			appendParam(form, "to", toDate);
			appendParam(form, "layers", joinCodes(layers));
			appendParam(form, "options", joinCodes(options));
			appendParam(form, "forestries", join(forestries));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form.toString().getBytes(ENCODING));
			} finally {
				out.close();
			}
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Project refused by " + url + ": " + responseCode);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				String link = IOUtils.toString(in, ENCODING).trim();
				Log.d(TAG, "Project link: " + link);
				return link;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot ask for a project: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void appendParam(StringBuilder form, String name, String value) throws IOException {
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, ENCODING));
	}

	/**
	 * The codes of the options; the stand description, whose code is empty, is part of every
	 * project and is not named.
	 */
	private static String joinCodes(List<SilpImportOptions> importOptions) {
		StringBuilder codes = new StringBuilder();
		for (SilpImportOptions importOption : importOptions) {
			if (importOption.code.length() > 0) {
				codes.append(codes.length() > 0 ? "," : "").append(importOption.code);
			}
		}
		return codes.toString();
	}

	private static String join(List<String> values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			joined.append(joined.length() > 0 ? "," : "").append(value);
		}
		return joined.toString();
	}
}
