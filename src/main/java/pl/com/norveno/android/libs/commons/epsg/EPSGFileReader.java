package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the systems listed in a PROJ.4 init file of the assets: each "&lt;code&gt; definition
 * &lt;&gt;" line, named by the "# name" comment line above it.
 */
public class EPSGFileReader {

	static final String TAG = EPSGFileReader.class.getSimpleName();
	private static final String DEFAULT_FILE_NAME = "epsg";

	private final String fileName;

	public EPSGFileReader() {
		this(DEFAULT_FILE_NAME);
	}

	public EPSGFileReader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The systems in file order; an empty list when the file cannot be read.
	 */
	public List<EPSGDefinition> getEPSGDefinitionsFromAssets(Context context) {
		List<EPSGDefinition> definitions = new ArrayList<EPSGDefinition>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
			String name = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#")) {
					name = line.substring(1).trim();
				} else if (line.startsWith("<")) {
					int end = line.indexOf('>');
					if (end > 1) {
						String code = line.substring(1, end);
						definitions.add(new EPSGDefinition(code, name != null ? name : code));
					}
					name = null;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Cannot read " + fileName + ": " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.d(TAG, "Cannot close " + fileName);
				}
			}
		}
		return definitions;
	}
}
