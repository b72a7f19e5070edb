/*
 * Opens a res/raw resource through Resources, decodes it in the charset given at construction, and
 * returns it whole or as lines. Any read error becomes Resources.NotFoundException, which is
 * unchecked, so callers need no IOException handling.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads text files from res/raw in a given charset.
 */
public class RawResourcesTextReader {

	private final Resources resources;

	/**
	 * Passed by name to InputStreamReader. An unknown name fails there with
	 * UnsupportedEncodingException, an IOException, and is rethrown as NotFoundException.
	 */
	private final String charsetName;

	public RawResourcesTextReader(Resources resources, String charsetName) {
		this.resources = resources;
		this.charsetName = charsetName;
	}

	/**
	 * The non-empty lines of the resource.
	 */
	public List<String> readLines(int rawResId) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(rawResId), charsetName));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines of only whitespace are dropped, but the lines kept are returned
					// untrimmed.
					if (line.trim().length() > 0) {
						lines.add(line);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new Resources.NotFoundException("Cannot read raw resource " + rawResId + ": " + e.getMessage());
		}
		return lines;
	}

	public String readText(int rawResId) {
		StringBuilder text = new StringBuilder();
		try {
			InputStreamReader reader = new InputStreamReader(resources.openRawResource(rawResId), charsetName);
			try {
				// Reads 4096 chars at a time and appends only the first read chars of each fill.
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					text.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new Resources.NotFoundException("Cannot read raw resource " + rawResId + ": " + e.getMessage());
		}
		return text.toString();
	}
}
