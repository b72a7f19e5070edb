/*
 * Holds one label's text and its map coordinate. drawText adds a prefix and suffix to the text and
 * places it at that coordinate.
 */
package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * 
 * Describes a label (text and position).
 * 
 */
public class AMLLabelData {

	public final String text;
	public final Coordinate coordinate;

	public AMLLabelData(String text, Coordinate coord) {
		this.text = text;
		this.coordinate = coord;
	}

}
