/*
 * Turns each statement row into a drawable geometry: column 0's bytes are parsed with the
 * inherited wkbReader, cropped by AMLDatabase.cropGeometry for the layer type, and returned with
 * label value 0 and a null label. Callers alternate hasNext() and next(); next() calls hasNext()
 * itself when it was not called first.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableGeometryIterator extends DrawableGeometryIterator {

	private static final String TAG = SimpleDrawableGeometryIterator.class.getSimpleName();

	public SimpleDrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext) {
		super(stmt, layerVectorType, null, geometryCropContext, -1, false);
	}

	@Override
	public GeometryWithLabelRow next() {
		GeometryWithLabelRow returnedValue = null;
		if (!nextChecked) {
			hasNext();
		}
		if (!hasNext) {
			throw new IllegalStateException("Tried to access next() after last element");
		}
		// Clearing the flag makes the following next() call hasNext() again to advance.
		nextChecked = false;
		try {
			// A NULL geometry column, or any native, parse or read error, makes next() return null
			// instead of throwing, so callers must skip null rows.
			if (stmt.column_bytes(0) != null) {
				Geometry geometry = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(0)));
				geometry = AMLDatabase.cropGeometry(geometry, geometryCropContext, layerVectorType);
				returnedValue = new GeometryWithLabelRow(geometry, 0, null);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
		} catch (IOException e) {
			Log.e(TAG, "IO error reading geometry");
		}
		return returnedValue;
	}
}
