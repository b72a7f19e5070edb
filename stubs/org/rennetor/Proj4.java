/*
 * Stand-in for the JNI wrapper of the PROJ library (no native library is to be had): a
 * transformation between two systems given as PROJ.4 definitions, done by
 * org.locationtech.proj4j. "+init=epsg:N" is read, as PROJ does, from the "epsg" init file that
 * Proj4FileFinder finds. Geographic coordinates are in degrees (x = longitude).
 */
package org.rennetor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class Proj4 {

	private static final Pattern INIT = Pattern.compile("\\+init=([A-Za-z0-9_]+):(\\w+)");
	private static final CRSFactory crsFactory = new CRSFactory();

	private final CoordinateTransform transform;

	/**
	 * Nothing native to load.
	 */
	public static void loadLibrary() {
	}

	/**
	 * @throws IllegalStateException when a definition cannot be read
	 */
	public Proj4(String srcDefinition, String dstDefinition) {
		CoordinateReferenceSystem src = createCrs(srcDefinition);
		CoordinateReferenceSystem dst = createCrs(dstDefinition);
		transform = new CoordinateTransformFactory().createTransform(src, dst);
	}

	/**
	 * Transforms the points (x[i], y[i]) in place.
	 *
	 * @throws IllegalStateException when a point cannot be transformed
	 */
	public void transform(double[] x, double[] y) {
		ProjCoordinate srcCoord = new ProjCoordinate();
		ProjCoordinate dstCoord = new ProjCoordinate();
		for (int i = 0; i < x.length; i++) {
			srcCoord.setValue(x[i], y[i]);
			try {
				transform.transform(srcCoord, dstCoord);
			} catch (RuntimeException e) {
				throw new IllegalStateException("PROJ transformation failed: " + e.getMessage(), e);
			}
			x[i] = dstCoord.x;
			y[i] = dstCoord.y;
		}
	}

	private static CoordinateReferenceSystem createCrs(String definition) {
		String params = expandInit(definition);
		try {
			return crsFactory.createFromParameters(null, params);
		} catch (RuntimeException e) {
			throw new IllegalStateException("PROJ cannot read: " + definition, e);
		}
	}

	/**
	 * Replaces "+init=file:code" by the definition of code in the init file.
	 */
	private static String expandInit(String definition) {
		Matcher matcher = INIT.matcher(definition);
		if (!matcher.find()) {
			return definition;
		}
		String initDefinition = readInitFile(matcher.group(1), matcher.group(2));
		if (initDefinition == null) {
			throw new IllegalStateException("PROJ init not found: " + matcher.group());
		}
		return definition.substring(0, matcher.start()) + initDefinition + definition.substring(matcher.end());
	}

	private static String readInitFile(String fileName, String code) {
		String path = Proj4FileFinder.findFilePath(fileName);
		String key = "<" + code + ">";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(key)) {
					String body = line.substring(key.length());
					int end = body.lastIndexOf("<>");
					return (end >= 0 ? body.substring(0, end) : body).trim();
				}
			}
			return null;
		} catch (IOException e) {
			throw new IllegalStateException("PROJ init file cannot be read: " + path, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
