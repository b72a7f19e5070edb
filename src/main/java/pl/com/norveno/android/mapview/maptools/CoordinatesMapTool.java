/*
 * Lets the user pick a map point by touch and shows its coordinates in PL-1992 and WGS84 panels,
 * with a share action that looks up address data for the point. executeTool creates the panels,
 * the marker and cross layers, and the gf factory and transforms, so it must run before any touch
 * event. Each touch goes through onTouch to setTouchPoint or the move handler, then modCross and
 * updatePanels. The share button runs prepareMessage, which queries spatial tables in the
 * background and hands the text to an ACTION_SEND intent. finishTool removes the panels and layers
 * again.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Also acts as the map view's touch listener. Returning true from onTouch consumes events while
 * the tool is not recycled.
 */
public class CoordinatesMapTool extends CustomMapToolBase  implements View.OnTouchListener{
    private static final char DEGREE_CHAR = '\u00B0';
    private static final float COORD_WGS_PANEL_WIDTH = 135;
    private static final String measurePointColorBg = "#FF0000";
    private static final int measurePointSizeBg = 15;
    private static final String currentCrossLineColor = "#D0C000";
    private static final float currentCrossLineWidth = 2;
    private ImageButton coordsButton = null;
    /**
     * Holds at most one point, because insertCoord clears it before adding. updatePanels and the
     * share button both read row 0.
     */
    private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;
    /**
     * Holds the two short segments of the small cross that modCross builds around the picked
     * point.
     */
    private MemoryMapLayer<LineString, Object> coordsLineLayer = null;
    /**
     * Half the marker diameter in pixels, so the cross arms end at the circle's edge.
     */
    private float radius;
    private OnScreenInfoPanel infoPanel92;
    private OnScreenInfoPanel infoPanelWgs;
    /**
     * Null when the map is already in that target system; updatePanels then formats the
     * untransformed point.
     */
    private SRSTransformation mapTo92Transform;
    private SRSTransformation mapToWgsTransform;
    /**
     * Carries the current map SRID, which is stamped onto points read from the layer and onto the
     * cross line strings.
     */
    private GeometryFactory gf;
    private String outOfBoundsString;

    @Override
    protected void executeTool() {
        // The panels and layers created here are dereferenced without null checks by updatePanels,
        // modCross and the share listener.
        outOfBoundsString=getMapComponent().getAppContext().getString(R.string.coordinates_out_of_bounds);
        infoPanel92=getMapComponent().getPanelsContainer().newPanel();
        infoPanelWgs=getMapComponent().getPanelsContainer().newPanel();
        infoPanelWgs.setMinWidth(COORD_WGS_PANEL_WIDTH);

        DisplayMetrics dispMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();
        TemporalMapLayerCollection temporalLayers = MapComponent.getInstance().getTemporalLayers();

        // Example: at a density of 2.0, 15 dp is 30 px, so radius is 15 px and the circle is 30 px
        // wide.
        radius=calculateDipValue(dispMetrics, measurePointSizeBg)/2;
        // styl punktu
        PointSymbolizer measuredStylePointBg = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        measuredStylePointBg.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
        measuredStylePointBg.setPointSize(radius*2, null);
        measuredStylePointBg.setMarksBorderWidth(2, dispMetrics);
        measuredStylePointBg.setPointColor(measurePointColorBg);
        // styl linii
        LineSymbolizer measuredStyleLine = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke lineStroke = new Stroke();
        lineStroke.setStrokeColor(measurePointColorBg);
        measuredStyleLine.setStroke(lineStroke);

        coordsPointLayerBg = temporalLayers.addMemoryLayer(GeometryType.POINT, measuredStylePointBg);
        coordsLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);

        updatePaintProperties(dispMetrics);

        // Builds gf and the transforms from the current map reference system; onMapChange repeats
        // this after a CRS switch.
        setTransformations(getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
        showMapMagnifier(getMapView(false));
        super.executeTool();
    }

    /**
     * Rebuilds gf and both transforms for the given map SRID. A transform is created only when the
     * map SRID differs from its target system.
     */
    private void setTransformations(int srid) {
        gf=new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING),srid);
        if(srid!= SpatialReferenceSystem.PL1992.srid)
            mapTo92Transform=new SRSTransformation(srid,SpatialReferenceSystem.PL1992.srid);
        else
            mapTo92Transform=null;
        if(srid!= SpatialReferenceSystem.WGS84.srid)
            mapToWgsTransform=new SRSTransformation(srid,SpatialReferenceSystem.WGS84.srid);
        else
            mapToWgsTransform=null;
    }

    @Override
    protected void onMapChange(int newMapCrs) {
        // Transforms are rebuilt before updatePanels so that the panels reformat the existing
        // point with the new source system.
        setTransformations(newMapCrs);
        updatePanels();
        super.onMapChange(newMapCrs);
    }

    @Override
    protected void finishTool() {
        // Undoes what executeTool added. gf is kept, but the transforms are cleared.
        getMapComponent().getPanelsContainer().removePanel(infoPanel92);
        getMapComponent().getPanelsContainer().removePanel(infoPanelWgs);
        getMapComponent().getTemporalLayers().removeLayer(coordsPointLayerBg);
        getMapComponent().getTemporalLayers().removeLayer(coordsLineLayer);
        mapTo92Transform=null;mapToWgsTransform=null;
        super.finishTool();
    }

    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    @Override
    public boolean addMapToolbarItems(MapView mapView) {
        // The coordinates button has no click listener and only shows the active state. The second
        // button starts the share flow.
        clearToolbar();
        coordsButton = addImageButtonToMapToolbar(mapView, null, R.drawable.coord, true, null, null);
        coordsButton.setSelected(true);
        addImageButtonToMapToolbar(mapView, null, R.drawable.ic_action_share, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until a point has been picked. The SRID is set so that the
                // background task knows the point's source system.
                if(coordsPointLayerBg.getRowsCount()!=0) {
                    Point p=coordsPointLayerBg.getGeometry(0);
                    p.setSRID(gf.getSRID());
                    prepareMessage(p);
                }
            }
        }, null);
        return super.addMapToolbarItems(mapView);
    }

    private void prepareMessage(Point p) {
        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the
        // database queries. The progress fragment is added and later removed under the same TAG.
        AsyncTask<Point, Void, TextMessageData> asyncTask=new AsyncTask<Point, Void, TextMessageData>() {
            @Override
            protected void onPreExecute() {
                Activity mapViewCtx = (Activity) getMapView(false).getContext();
                ProgressInfoDialogFragment progress=new ProgressInfoDialogFragment();
                progress.setProgressInfo(mapViewCtx.getString(R.string.preparing_data));
                mapViewCtx.getFragmentManager().beginTransaction().add(progress,ProgressInfoDialogFragment.TAG).commit();
                super.onPreExecute();
            }

            @Override
            protected TextMessageData doInBackground(Point... params) {
                String nadl;String les;String obr="";String oddz="";String wydz="";
                boolean coordOutOfPoland=false;
                Point point=params[0];
                // A point already in PL-1992 skips the fit check. Otherwise it is moved to PL-1992
                // if it fits there, or to WGS84 with coordOutOfPoland set.
                if(point.getSRID()!=SpatialReferenceSystem.PL1992.srid)
                    if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point,SpatialReferenceSystem.PL1992.srid))
                        point=new SRSTransformation(point.getSRID(),SpatialReferenceSystem.PL1992.srid).getTransformation().transform(point);
                    else {
                        point=new SRSTransformation(point.getSRID(),SpatialReferenceSystem.WGS84.srid).getTransformation().transform(point);
                        coordOutOfPoland=true;
                    }
                // The lookups go wydz_pol, then les_pol, then nadl_pol, and the first non-empty
                // adr_les is used. Only a wydz_pol hit fills obr, oddz and wydz.
                if(!coordOutOfPoland) {
                    try {
                        String adr=getAddressFromWydz(point);
                        if(StringUtils.isNullOrEmpty(adr)) {
                            adr=getAddressFromLes(point);
                            if(StringUtils.isNullOrEmpty(adr))
                                adr=getAddressFromNadl(point);
                        } else {
                            obr=getObrAtr(adr);
                            oddz=getOddzAtr(adr);
                            wydz=getWydzAtr(adr);
                        }
                        // When no layer matched, adr is null and both name lookups return null
                        // without querying.
                        nadl=getNadlName(adr);
                        les=getLesName(adr);
                    } catch (dorvoza.Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    nadl=les=null;
                }
                // The point is in PL-1992 here, so it is also converted to WGS84. wgs84X receives
                // the Y value, which buildWgsCoordinateString treats as latitude, and wgs84Y
                // receives X.
                if(!coordOutOfPoland) {
                    Point wgsPoint = new SRSTransformation(SpatialReferenceSystem.PL1992, SpatialReferenceSystem.WGS84).getTransformation().transform(point);
                    return new TextMessageData(StringUtils.trimIfNotNull(nadl),StringUtils.trimIfNotNull(les),StringUtils.trimIfNotNull(obr),
                            StringUtils.trimIfNotNull(oddz),StringUtils.trimIfNotNull(wydz), wgsPoint.getY(),wgsPoint.getX(),point.getX(),point.getY());
                } else {
                    // The point is already in WGS84 here. The PL fields stay null, so the message
                    // holds only the WGS line.
                    return new TextMessageData(null,null,null,null,null,point.getY(),point.getX(),null,null);
                }
            }

            @Override
            protected void onPostExecute(TextMessageData result) {
                Activity mapViewCtx = (Activity) getMapView(false).getContext();
                FragmentManager fm = mapViewCtx.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Removes the progress dialog added in onPreExecute before either the share intent
                // or the toast.
                Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG);
                if (fragment!=null) ft.remove(fragment);
                ft.commit();
                // Each part is appended only when present, each followed by a space. The oddz part
                // is written only together with a non-empty wydz.
                if(result!=null) {

                    StringBuilder builder=new StringBuilder();
                    if(!StringUtils.isNullOrEmpty(result.nadl)) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_nadl),result.nadl));
                        builder.append(' ');
                    }
                    if(!StringUtils.isNullOrEmpty(result.les)) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_les),result.les));
                        builder.append(' ');
                    }
                    if(!StringUtils.isNullOrEmpty(result.obr)) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_obr),result.obr));
                        builder.append(' ');
                    }
                    if(!StringUtils.isNullOrEmpty(result.wydz)) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_oddz),result.oddz));
                        builder.append(' ');
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_wydz),result.wydz));
                        builder.append(' ');
                    }
                    // Null PL coordinates mark the out-of-range case. Y is printed before X, the
                    // same swap the panel uses.
                    if(result.pl92X!=null) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_coords_pl),result.pl92Y,result.pl92X));
                        builder.append(' ');
                    }
                    if(result.wgs84X!=null) {
                        builder.append(String.format(Locale.ENGLISH,mapViewCtx.getString(R.string.coordinates_text_message_coords_wgs),result.wgs84X,result.wgs84Y));
                    }


                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    sendIntent.setType("text/plain");

                    // The text is handed to whatever activity the system resolves for ACTION_SEND
                    // with text/plain.
                    mapViewCtx.startActivity(sendIntent);
                } else {
                    Toast.makeText(mapViewCtx,R.string.coordinates_determining_forestry_failed,Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(result);
            }
        }.execute(p);

    }

    private String getAddressFromWydz(Point point) throws dorvoza.Exception {
        return getAddressFromLayer("wydz_pol",point);
    }
    private String getAddressFromNadl(Point point) throws dorvoza.Exception {
        return getAddressFromLayer("nadl_pol",point);
    }
    private String getAddressFromLes(Point point) throws dorvoza.Exception {
        return getAddressFromLayer("les_pol",point);
    }

    /**
     * Returns adr_les from the first row of the given layer near the point, or null when no row
     * matches. Throws the database exception on query failure and always closes the statement.
     */
    private String getAddressFromLayer(String layerName,Point point) throws dorvoza.Exception {
        Stmt stmt=null;
        try {
            // Passing the point as both corners gives a degenerate box, so the R-tree filter keeps
            // rows whose index boxes intersect that point. Ordering by distance to the point puts
            // the nearest geometry first, and only that row is read.
            String qry="SELECT adr_les FROM %1$s " +
                    " WHERE PK_UID IN " +
                    " \t(SELECT pkid FROM idx_%1$s_geometry " +
                    " \tWHERE pkid MATCH RTreeIntersects(%2$s, %3$s, %2$s, %3$s)" +
                    ") " +
                    " ORDER BY DISTANCE(Geometry, MakePoint(%2$s, %3$s)) " +
                    " ; ";
            // Locale.ENGLISH keeps a dot as the decimal separator in the SQL numbers, whatever the
            // device locale.
            qry= String.format(Locale.ENGLISH, qry,layerName,point.getX(),point.getY());
            stmt=AMLDatabase.getInstance().prepare(qry);
            if(!stmt.step())
                return null;
            return stmt.column_string(0);
        } finally {
            if(stmt!=null)
                stmt.close();
        }
    }

    /**
     * Looks up nzw_les for the first row of les_pol whose adr_les starts with the first 10
     * characters of address. Returns null for a null address or when nothing matches.
     */
    private String getLesName(String address) throws dorvoza.Exception {
        if(address!=null) {
            Stmt stmt=null;
            try {
                // The % wildcard is passed as an argument because a literal % in the format string
                // would be read as a format specifier. Single quotes in the prefix are doubled to
                // stay inside the SQL literal.
                String qry="SELECT nzw_les FROM les_pol WHERE adr_les LIKE '%1$s%2$s';";
                // getLesAtr needs at least 10 characters. A shorter address throws
                // StringIndexOutOfBoundsException, which the dorvoza catch in doInBackground does
                // not handle.
                qry= String.format(Locale.ENGLISH, qry,getLesAtr(address).replace("'", "''"), '%');
                stmt=AMLDatabase.getInstance().prepare(qry);
                if(stmt.step()) {
                    return stmt.column_string(0);
                }
            } finally {
                if(stmt!=null)
                    stmt.close();
            }
        }
        return null;
    }
    /**
     * Same pattern as getLesName, but it matches on the 5-character prefix from getNadlAtr and
     * reads nzw_nadl from nadl_pol. Example: an address starting 12345 gives LIKE '12345%'.
     */
    private String getNadlName(String address) throws dorvoza.Exception {
        if(address!=null) {
            Stmt stmt=null;
            try {
                String qry="SELECT nzw_nadl FROM nadl_pol WHERE adr_les LIKE '%1$s%2$s';";
                qry= String.format(Locale.ENGLISH, qry,getNadlAtr(address).replace("'", "''"), '%');
                stmt=AMLDatabase.getInstance().prepare(qry);
                if(stmt.step()) {
                    return stmt.column_string(0);
                }
            } finally {
                if(stmt!=null)
                    stmt.close();
            }
        }
        return null;
    }

    /**
     * Fixed-position fields of adr_les: chars 0-4 here, 0-9 in getLesAtr, 6 in getObrAtr, 11-16 in
     * getOddzAtr and 18-24 in getWydzAtr. getWydzAtr needs at least 25 characters.
     */
    private String getNadlAtr(String adres) {
        return adres.substring(0,5);
    }

    private String getLesAtr(String adres) {
        return adres.substring(0,10);
    }

    private String getObrAtr(String adres) {
        return adres.substring(6,7);
    }

    private String getOddzAtr(String adres) {
        return adres.substring(11,17);
    }

    private String getWydzAtr(String adres) {
        return adres.substring(18,25);
    }

    /**
     * With no point, both panels are cleared. Otherwise each system is checked separately, so one
     * panel can show coordinates while the other shows the out-of-bounds text.
     */
    private void updatePanels() {
        if(coordsPointLayerBg.getRowsCount()==0) {
            infoPanel92.setText(null);
            infoPanelWgs.setText(null);
        } else {
            Point point=coordsPointLayerBg.getGeometry(0);
            point.setSRID(gf.getSRID());
            // The fit check runs on the point in the map SRID, before any transform.
            if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point,SpatialReferenceSystem.PL1992.srid)) {
                if (mapTo92Transform!=null)
                    point=mapTo92Transform.getTransformation().transform(coordsPointLayerBg.getGeometry(0));
                infoPanel92.setText(buildPlCoordinateString(point));
            } else {
                infoPanel92.setText(outOfBoundsString);
            }
            // Row 0 is fetched again so that the WGS check starts from the map-SRID point, not the
            // PL-1992 result.
            point=coordsPointLayerBg.getGeometry(0);
            point.setSRID(gf.getSRID());
            if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point,SpatialReferenceSystem.WGS84.srid)) {
                if (mapToWgsTransform!=null)
                    point=mapToWgsTransform.getTransformation().transform(coordsPointLayerBg.getGeometry(0));
                infoPanelWgs.setText(buildWgsCoordinateString(point));
            } else {
                infoPanelWgs.setText(outOfBoundsString);
            }
        }
    }

    /**
     * DecimalFormat #.## gives at most two decimals and drops trailing zeros, for example
     * 500123.40 prints as 500123.4. The panel labelled x shows the Y value, and the one labelled y
     * shows X.
     */
    private String buildPlCoordinateString(Point point) {
        return String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x),new DecimalFormat("#.##").format(point.getY())) + "\n" +
                String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y),new DecimalFormat("#.##").format(point.getX()));
    }

    /**
     * Latitude comes from Y and longitude from X, each in degree-minute-second form followed by
     * its hemisphere suffix string.
     */
    private String buildWgsCoordinateString(Point point) {
        return String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lat),convertDecimalToDegreeString(point.getY())) + getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_n) + "\n" +
                String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lon),convertDecimalToDegreeString(point.getX())) + getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_e);
    }

    /**
     * Minutes and seconds come from the remainders of value*60 and value*3600 modulo 60. Example:
     * 52.2297 gives 52, 3133.782 % 60 = 13.782 (13 minutes), and 188026.92 % 60 = 46.92, printed
     * as 52°13'46.92".
     */
    private String convertDecimalToDegreeString(double value) {
        int deg=(int)value;
        int min=(int)((value*60)%60);
        float sec=(float)((value*3600)%60);
        return deg+""+DEGREE_CHAR+min+"'"+String.format("%.2f",sec)+"\"";
    }

    /**
     * Used on pointer down, so each new touch replaces the previous point rather than adding to
     * it.
     */
    private void insertCoord(Point point) {
        clearPointLayers();
        coordsPointLayerBg.addGeometry(point);
    }

    /**
     * The old segments are cleared first, so the layer keeps exactly two segments. They stay after
     * the finger lifts, until the next down or move.
     */
    private void modCross(float x,float y) {
        coordsLineLayer.clear();

        MapViewSettings mapViewSettings=getMapComponent().getMapViewSettings();

        // Each endpoint is converted from screen offsets of ±radius pixels, so the cross keeps its
        // on-screen size at any zoom.
        Coordinate[] coords = {	JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x-radius, y)),
                JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x+radius, y))
        };
        LineString ls = gf.createLineString(coords);
        coordsLineLayer.addGeometry(ls);

        Coordinate[] coords2 = {JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, y-radius)),
                JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, y+radius))
        };
        LineString ls2 = gf.createLineString(coords2);
        coordsLineLayer.addGeometry(ls2);
    }

    /**
     * A move only replaces the existing row 0. Before any pointer down has inserted a point, it
     * changes nothing.
     */
    private void moveCoord(Point point) {
        if(coordsPointLayerBg!=null && coordsPointLayerBg.getRowsCount()>0)
            coordsPointLayerBg.setGeometry(0, point);
    }

    private void clearPointLayers() {
        // usun punkty starego pomiaru
        if(coordsPointLayerBg.getRowsCount()>=1)
            coordsPointLayerBg.clear();
    }

    /**
     * currentTouchPoint is non-null only between pointer down and up. drawOnMapView uses it to
     * decide whether to draw the full-screen crosshair.
     */
    private Paint currentCrossPaint;
    private PointF currentTouchPoint;

    /**
     * The crosshair is a 2 dp stroke, converted to pixels for this display.
     */
    private void updatePaintProperties(DisplayMetrics dispMetrics) {
        currentCrossPaint = new Paint();
        currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
        currentCrossPaint.setStrokeWidth(calculateDipValue(dispMetrics, currentCrossLineWidth));
        currentCrossPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint filterPaint) {
        // Draws one horizontal and one vertical line across the whole canvas through the finger
        // position.
        if(!isRecycled()) {
            if(currentTouchPoint!=null) {
                canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth()-1, currentTouchPoint.y, currentCrossPaint);
                canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight()-1, currentCrossPaint);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean resultFlag;
        if(!isRecycled()) {
            // Only single-pointer events are acted on. Multi-pointer events are still consumed,
            // because resultFlag is true whenever the tool is not recycled.
            if(event.getPointerCount()==1)
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        onOnePointerDown(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        onOnePointerUp();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onOnePointerMove(event.getX(), event.getY());
                        break;
                }
            resultFlag = true;
        } else {
            resultFlag = false;
        }
        return resultFlag;
    }

    /**
     * Moves the crosshair, the cross segments and the marker together, then refreshes the panels
     * and redraws.
     */
    private void onOnePointerMove(float xScreen, float yScreen) {
        if(currentTouchPoint==null)
            currentTouchPoint=new PointF();
        currentTouchPoint.set(xScreen, yScreen);
        modCross(xScreen, yScreen);
        MapPoint realPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(xScreen, yScreen);
        moveCoord(JtsGeometryHelper.createPoint(realPoint));
        updatePanels();
        invalidateMapView();
    }

    /**
     * Clearing the touch point hides the full-screen crosshair on redraw, while the marker and the
     * small cross remain.
     */
    private void onOnePointerUp() {
        currentTouchPoint=null;
        updatePanels();
        invalidateMapView();
    }

    /**
     * Stores the screen position for the crosshair, then picks the map point through
     * setTouchPoint.
     */
    private void onOnePointerDown(float xScreen, float yScreen) {
        if(currentTouchPoint==null)
            currentTouchPoint=new PointF();
        currentTouchPoint.set(xScreen, yScreen);
        setTouchPoint(xScreen, yScreen);
    }

    /**
     * Converts a screen position to map coordinates, replaces the marker, rebuilds the cross and
     * refreshes the panels. It does not request a redraw.
     */
    public void setTouchPoint(final float x,final float y) {
        final MapPoint realPoint=getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        insertCoord(JtsGeometryHelper.createPoint(realPoint));
        modCross(x, y);
        updatePanels();
    }

    /**
     * With null metrics, the value is returned unchanged and treated as pixels.
     */
    private float calculateDipValue(DisplayMetrics metrics, float value) {
        return metrics!=null ?
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics) : value;
    }

    /**
     * Carries the background lookup results to onPostExecute. Null fields mark parts that are
     * missing from the shared text.
     */
    private class TextMessageData {
        public final String nadl;
        public final String les;
        public final String obr;
        public final String oddz;
        public final String wydz;
        /**
         * Boxed Doubles let the out-of-range case leave the PL pair null, which onPostExecute
         * checks before formatting.
         */
        public final Double wgs84X;
        public final Double wgs84Y;
        public final Double pl92X;
        public final Double pl92Y;

        public TextMessageData(String nadl, String les, String obr, String oddz, String wydz, Double wgs84X, Double wgs84Y, Double pl92X, Double pl92Y) {
            this.nadl = nadl;
            this.les = les;
            this.obr = obr;
            this.oddz = oddz;
            this.wydz = wydz;
            this.wgs84X = wgs84X;
            this.wgs84Y = wgs84Y;
            this.pl92X = pl92X;
            this.pl92Y = pl92Y;
        }
    }
}
