/*
 * Holds a label's text and its anchor coordinate, both set once at construction.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;

public class GeometryLabel
{
    private final String text;

    private final Coordinate anchor;

    public GeometryLabel(String text, Coordinate anchor)
    {
        this.text = text;
        this.anchor = anchor;
    }

    public String getText()
    {
        return text;
    }

    public Coordinate getAnchor()
    {
        return anchor;
    }
}
