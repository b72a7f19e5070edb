package pl.com.norveno.android.amldata.gotopoint;

import com.vividsolutions.jts.geom.Point;

import java.util.Date;

/**
 * A goto (navigation) point as the table mlas_goto_point stores it.
 */
public class MLasGotoPoint {
    public final Integer gotoPointId;
    public final String description;
    public final Date createTimestamp;
    public final Point geometry;
    public final boolean visible;
    /** The number given to the point when it was added, or null. */
    public final Integer pointNumber;

    public MLasGotoPoint(Integer gotoPointId, String description, Date createTimestamp, Point geometry,
            boolean visible, Integer pointNumber) {
        this.gotoPointId = gotoPointId;
        this.description = description;
        this.createTimestamp = createTimestamp;
        this.geometry = geometry;
        this.visible = visible;
        this.pointNumber = pointNumber;
    }

    /** The description, which the goto point list shows for a tapped row. */
    @Override
    public String toString() {
        return description;
    }
}
