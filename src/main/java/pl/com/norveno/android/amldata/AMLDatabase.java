/*
 * Serves a spatial vector database of map layers. Most methods build SQL text that uses spatial
 * functions, such as extents, CRS transforms, spatial-index frame searches, simplification and
 * intersection. They prepare it through the inherited prepare or exec and then read the rows at
 * once, or hand the prepared Stmt to a drawable-geometry iterator for the caller to drain. One
 * shared instance is created by initInstance and read by getInstance, while openDb makes separate
 * instances. Geometry moves as WKB, read with JTS WKBReader and written with WKBWriter. Measured
 * geometries are stored by inserting a guid-keyed row first and then updating it by guid.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import dorvoza.AttributeMaxLength;
import dorvoza.Stmt;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;

public class AMLDatabase extends MultimediaEnabledDatabase {

	static final String TAG = AMLDatabase.class.getSimpleName();
	/**
	 * While false, the SQL text built in getObjectForIdentification is not logged.
	 */
	static final boolean DEBUG = false;

	/**
	 * Returned by getLayerCrs when geometry_columns has no row for the table, or when the lookup
	 * fails.
	 */
	public static final int INVALID_CRS = -1;

	/**
	 * Average vertex count above which getGeometriesOfLayers wraps the geometry in a simplify
	 * call. The test is strict, so an average of exactly 500 is drawn unsimplified.
	 */
	private static final double MANY_POINT_GEOMETRY_THRESHOLD = 500.;
	/**
	 * Average geometry area above which getGeometriesOfLayers clips each geometry to the search
	 * frame with Intersection instead of returning it whole.
	 */
	private static final double BIG_GEOMETRIES_THRESHOLD = 100000000.;

	private static boolean areGeometriesBig(double avgGeometrySize) {
		return avgGeometrySize > BIG_GEOMETRIES_THRESHOLD;
	}

	private static boolean geometriesHaveManyPoints(double avgGeometryPointNum) {
		return avgGeometryPointNum > MANY_POINT_GEOMETRY_THRESHOLD;
	}

	/**
	 * Only initInstance calls this constructor, with the default vector database path.
	 */
	private AMLDatabase(Context appCtx, String dbPath) {
		// read-write open mode
		this(appCtx, dbPath, 2);
	}

	private AMLDatabase(Context appCtx, String dbPath, int openMode) {
		super(appCtx, dbPath, openMode);
	}

	/**
	 * Shared instance. It stays null until initInstance runs, so getInstance returns null before
	 * that.
	 */
	private static AMLDatabase mInstance = null;

    public static AMLDatabase getInstance() {
        return mInstance;
    }

	/**
	 * Synchronized on the class so that two concurrent calls cannot both replace the instance. The
	 * previous instance is closed before it is dropped, so its connection is not left open.
	 * getInstance is not synchronized and may return the old instance while a replacement is in
	 * progress.
	 */
	public synchronized static void initInstance(Context appCtx) {

		if (mInstance != null) {
			mInstance.closeDb();
		}

		mInstance = new AMLDatabase(appCtx, getDbPathDefault());
	}

	/**
	 * The path is read from the application properties on every call, so a changed setting takes
	 * effect at the next initInstance.
	 */
	public static String getDbPathDefault() {
		return AppProperties.getInstance().getVectorDbPath();
	}
	
	/**
	 * Tries the les_pol table first and falls back to nadl_pol when no extent comes back. That
	 * happens when the table is missing, when the query fails, or when the bounds are near zero.
	 * Both tables are queried with a table CRS of 2180, so the extent is transformed unless
	 * targetCRS equals 2180.
	 */
	public MapExtent getForestDataExtent(int targetCRS) {
		MapExtent extent = getLayerExtent("les_pol", 2180, targetCRS);
		if (extent == null) {
			extent = getLayerExtent("nadl_pol", 2180, targetCRS);
		}
		
		return extent;
	}
	
	/**
	 * COUNT(Geometry) counts only non-null geometries, so rows without geometry do not make the
	 * database non-empty. A database that is not open is reported as not empty. Library errors are
	 * rethrown as IllegalStateException instead of being swallowed.
	 */
	public boolean isDbEmpty() {
        try {
            final String sqlCmd = "SELECT COUNT(Geometry) FROM wydz_pol";
            if (!isOpened()) {
                return false;
            }
            
            Stmt stmt = prepare(sqlCmd);
            
            try {
                // A count query normally yields one row, so a missing row is treated as empty.
                if (!(stmt.step())) {
                    return true;
                }
                
                boolean bResult = (stmt.column_int(0) > 0);
                return !bResult;
            } finally {
                stmt.close();
            }
            
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw new IllegalStateException("DorvoZa error on isDbEmpty(): " + e.getMessage(), e);
        }
    }

	/**
	 * Returns a new, independent instance that is not stored in mInstance. The caller owns it and
	 * must close it.
	 */
	public static AMLDatabase openDb(Context context, String dbPath, int openMode) {
		return new AMLDatabase(context, dbPath, openMode);
	}
	
	/**
	 * The tolerance grows linearly with both inputs. For example, an average of 1000 points at a
	 * scale ratio of 5000 gives 1000 * 5000 / 10000 = 500.
	 */
	public double getSimplifyTolerance(double scaleRatio, double avgGeomPoints) {
		double tolerance = avgGeomPoints * scaleRatio / 10000.;

		return tolerance;
	}

	/**
	 * Passes a null key, so the extent covers every row of the table.
	 */
	public MapExtent getLayerExtent(String tableName, int tableCrs, int targetEpsg) {
		return getGeometriesExtent(tableName, null, tableCrs, targetEpsg);
	}
	
	/**
	 * Limits the extent to the single row with the given PK_UID.
	 */
	public MapExtent getGeometryExtent(String tableName, long geometryPkUid, int tableCrs, int targetEpsg) {
		return getGeometriesExtent(tableName, geometryPkUid, tableCrs, targetEpsg);
	}
	
	/**
	 * Builds "SELECT MbrMinX(g.geo), ... FROM (SELECT Extent(Geometry) AS geo FROM table [WHERE
	 * PK_UID = n]) as g". Extent is wrapped in TRANSFORM when the CRSs differ. Returns null when
	 * there is no row, on a library error, or when the bounds look empty.
	 */
	private MapExtent getGeometriesExtent(String tableName, Long geometryPkUid, int tableCrs, int targetEpsg) {
		StringBuilder queryBuilder = new StringBuilder();
		
		queryBuilder.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo)")
			.append(" FROM (SELECT ");
		
		if (tableCrs != targetEpsg) {
			queryBuilder.append("TRANSFORM(Extent(Geometry), ").append(targetEpsg).append(") ");
		} else {
			queryBuilder.append("Extent(Geometry) ");
		}
		
		queryBuilder.append("AS geo FROM ").append(tableName);
		
		if (geometryPkUid != null) {
			queryBuilder.append(" WHERE ").append("PK_UID").append(" = ").append(geometryPkUid);
		}
		
		queryBuilder.append(") as g");
		
		MapExtent extent = null;
		
		try {
			Stmt stmt = this.prepare(queryBuilder.toString());
			
			try {
				if (stmt.step()) {
					// Guards against an unexpected result shape before the four bounds are read by
					// index.
					if (stmt.column_count() != 4) {
						return null;
					}

					double minX = stmt.column_double(0);
					double minY = stmt.column_double(1);
					double maxX = stmt.column_double(2);
					double maxY = stmt.column_double(3);
					
					// An extent whose four bounds add up to less than 0.001, such as all zeros
					// from an empty table, counts as missing.
					if (minX + maxX + minY + maxY < 0.001) {
						return null;
					}

					extent = new MapExtent(minX, minY, maxX, maxY);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
			extent = null;
		}
		
		return extent;
	}

	public List<String> getTableColumns(String dbName, String tableName) throws dorvoza.Exception {
		List<String> results = new ArrayList<String>();

		String cmd;

		if (dbName != null && dbName.length() > 0) {
			cmd = "PRAGMA " + dbName + ".table_info(" + tableName + ");";
		} else {
			cmd = "PRAGMA table_info(" + tableName + ");";
		}
		
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(cmd);
			while (stmt.step()) {
				results.add(stmt.column_string(1));
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}

		return results;
	}

	/**
	 * Compares column names without regard to case and stops at the first match. Any library
	 * error, including one on close, makes the result false.
	 */
	public boolean checkIfColumnExist(String tableName, String columnName) {
		boolean finalResult = false;
		final String methodCmd = "PRAGMA table_info(%s)";

		Stmt stmt = null;
		try{
			String cmd = String.format(Locale.ENGLISH, methodCmd, tableName);
			stmt = prepare(cmd);
			while(stmt.step()){
				if(columnName.equalsIgnoreCase(stmt.column_string(1))){
					finalResult = true;
					break;
				}
			}
		} catch(dorvoza.Exception e){
			finalResult = false;
		}
		finally {
			if(stmt != null){
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					finalResult = false;
				}
			}
		}

		return finalResult;
	}
	
	/**
	 * Reads srid from the first geometry_columns row whose f_table_name matches. If close fails,
	 * the value already read is discarded and INVALID_CRS is returned.
	 */
	public int getLayerCrs(String tableName) {
		
		int srid = INVALID_CRS;
		
		String cmd = "SELECT srid FROM geometry_columns WHERE f_table_name='" + tableName + "'";
		
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(cmd);
			
			if (stmt.step()) {
				if (stmt.column_count() > 0) {
					srid = stmt.column_int(0);
				}
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving layer CRS for layer " + tableName + ": " + e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Error retrieving layer CRS for layer " + tableName + ": " + e.getMessage());
					srid = INVALID_CRS;
				}
			}
		}
		
		return srid;
	}

	/**
	 * whereString is appended after a fixed " WHERE ", so it must be a complete, non-empty SQL
	 * condition. Duplicates are removed by DISTINCT. On a library error the values collected so
	 * far are returned.
	 */
	public List<Long> getLongColumnValues(String tableName, String columnName, String whereString) {
		List<Long> results = new ArrayList<Long>();
		
		String cmd = "SELECT distinct " + columnName + " FROM " + tableName + " WHERE " + whereString;
		
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(cmd);

			while (stmt.step()) {
				if (stmt.column_count() > 0) {
					results.add(Long.valueOf(stmt.column_int(0)));
				}
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving long column " + columnName + " from " + tableName + ": " + e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Error retrieving long column " + columnName + " from " + tableName + ": " + e.getMessage());
				}
			}
		}
		
		return results;
	}

	/**
	 * Returns the geometry of tableName nearest to the centre of fingerExtent, limited to rows in
	 * the spatial index that fall within the extent and match any of the conditions, along with
	 * the requested attributes. Returns null when nothing matches or the query fails.
	 */
	public GeometryWithDataRow getObjectForIdentification(int targetEpsg,
			int srcEpsg, MapExtent fingerExtent, List<String> attributeNames, 
			String tableName, List<WhereCondition> whereConditionsList) {
		GeometryWithDataRow gdr = null;

		String extentX1 = getStringValueOf(fingerExtent.getMinX());
		String extentY1 = getStringValueOf(fingerExtent.getMinY());
		String extentX2 = getStringValueOf(fingerExtent.getMaxX());
		String extentY2 = getStringValueOf(fingerExtent.getMaxY());

		String targetSrid = String.valueOf(targetEpsg);
		String srcSrid = String.valueOf(srcEpsg);

		boolean epsgConverion = srcEpsg != targetEpsg;
		
		StringBuilder whereConditions = new StringBuilder();
		Iterator<WhereCondition> whereConditionIterator;
		
		// The distance ranking is measured from this centre point, while the four corner strings
		// bound the spatial-index search.
		MapPoint pos = fingerExtent.getCenter();

		// Conditions are ORed inside parentheses and followed by " AND ", so the query builder can
		// append the PK_UID clause right after them. For example, [a=1, b=2] gives "(a=1 OR b=2)
		// AND ".
		if (whereConditionsList != null && !whereConditionsList.isEmpty()) {
            whereConditionIterator = whereConditionsList.iterator();
			whereConditions.append("(");
			while(whereConditionIterator.hasNext()){
				whereConditions.append(whereConditionIterator.next().whereCondition);
				if(whereConditionIterator.hasNext()){
					whereConditions.append(" OR ");
				}
			}
			whereConditions.append(") AND ");
		}
		
		// This changes the caller's list, which grows by one PK_UID entry on each call. The result
		// columns are then 0 distance, 1 BGeom, 2 PK_UID and 3 onward for the attributes.
		attributeNames.add(0, "PK_UID"); // make sure the list always has PK_UID as first element
		
		StringBuilder sqlCmd = getQueryForGeometryWithAttributes(tableName, attributeNames, whereConditions, pos, 
				extentX1, extentY1, extentX2, extentY2, targetSrid, srcSrid, epsgConverion);

		if (DEBUG) {
			Log.d(TAG, "sqlCmd: " + sqlCmd.toString());
		}

		// The reader uses packed coordinate sequences and reads through ByteArrayInStream instead
		// of a plain byte array.
		WKBReader wkbReader = new WKBReader(new GeometryFactory(
				new PackedCoordinateSequenceFactory()));

		try {
			Stmt stmt = this.prepare(sqlCmd.toString());

			try {
				if (stmt.step()) {

					// Column 1 is the WKB geometry. A NULL value ends the lookup with null,
					// without building a row.
					byte[] geomerty_bin = stmt.column_bytes(1);
					if(geomerty_bin == null){
						return null;
					}

					Geometry geometry = wkbReader
							.read(new ByteArrayInStream(geomerty_bin));
					// The WKB carries no SRID, so the target EPSG is set on the parsed geometry to
					// match the transform done in SQL.
					geometry.setSRID(targetEpsg);
					gdr = new GeometryWithDataRow(geometry,
							stmt.column_long(2), tableName);

					// Add columns
					for (int i = 3; i < stmt.column_count(); i++) {
						gdr.addColumn(stmt.column_name(i),
								stmt.column_string(i));
					}
				}
			} catch (ParseException e) {
				// On a WKB parse failure the row is skipped and null is returned.
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
			gdr = null;
		}

		return gdr;
	}

	/**
	 * Values above 180 are printed without grouping and with at most two decimals, so 512345.6789
	 * becomes "512345.68". Smaller values keep full String.valueOf precision.
	 */
	private static String formatDoubleValue(double value) {
		if (value > 180) {
			NumberFormat nf = NumberFormat.getIntegerInstance(Locale.ENGLISH);
			nf.setMaximumFractionDigits(2);
			nf.setGroupingUsed(false);
			return ((DecimalFormat) nf).format(value);
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Points are never cropped. A line is cropped only when it is not inside the extent geometry,
	 * its envelope is not inside the extent envelope, and a corner of its envelope lies farther
	 * from the extent centroid than the distance threshold. A polygon is cropped when its envelope
	 * area is above the area threshold. If cropping throws TopologyException, the geometry is
	 * returned unchanged.
	 */
	public static Geometry cropGeometry(Geometry geom,
			GeometryCropContext geometryCropContext,
			LayerVector.LayerVectorType geometryType) {

		Geometry croppedGeometry = geom;

		// if point = don't clip
		if (!LayerVector.LayerVectorType.POINT.equals(geometryType)) {

			Envelope env = geometryCropContext.getExtentGeom()
					.getEnvelopeInternal();
			if (LayerVector.LayerVectorType.LINE.equals(geometryType)) {
				// don't clip if line is completely inside extent
				if (!geometryCropContext.getExtentGeom().contains(geom)) {

					Envelope geomEnv = geom.getEnvelopeInternal();
					boolean doCrop = false;
					// When the line's envelope is inside the extent envelope, doCrop stays false,
					// even if the line itself is not contained.
					if (!env.contains(geomEnv)) {
						Coordinate min = new Coordinate(geomEnv.getMinX(),
								geomEnv.getMinY());
						Coordinate max = new Coordinate(geomEnv.getMaxX(),
								geomEnv.getMaxY());
						doCrop = (min.distance(geometryCropContext
								.getExtentCentroid()) > geometryCropContext
								.getExtentDistThres())
								|| (max.distance(geometryCropContext
										.getExtentCentroid()) > geometryCropContext
										.getExtentDistThres());
					}

					if (doCrop) {
						try {
							// crop line
							croppedGeometry = geometryCropContext
									.getCroppedGeometry(geom);
						} catch (TopologyException e) {
						}
					}
				}

			} else if (LayerVector.LayerVectorType.POLYGON.equals(geometryType)) {

				if (geom.getEnvelopeInternal().getArea() > geometryCropContext
						.getExtentAreaThres()) {
					try {
						// crop polygon
						croppedGeometry = geometryCropContext
								.getCroppedGeometry(geom);
					} catch (TopologyException e) {
					}
				}
			}
		}
		return croppedGeometry;
	}

	/**
	 * Builds one SELECT per where-rule and joins them with UNION ALL. Each row carries the rule
	 * index, the WKB geometry and, when labels are requested, a WKB centroid, an optional Area and
	 * the label columns. The prepared statement is handed to a DrawableGeometryIterator. An
	 * EmptyDrawableGeometryIterator is returned when preparing fails, so callers always get an
	 * iterator.
	 */
	public DrawableGeometryIterator getGeometriesOfLayers(double scaleRatio,
			int tableCrs, int targetCrs, MapExtent mapExtent,
			LabelContent labelContent, String tableName,
			double geometriesAreaAvg, double geometriesPointAvg,
			List<WhereCondition> whereConditionsList,
			boolean groupUnique, boolean outline, LayerVector.LayerVectorType geometryType,
			GeometryCropContext geometryCropContext) {

		Stmt tmpStmt = null;

		StringBuilder query = new StringBuilder();
		StringBuilder geomExpr = new StringBuilder();

		List<String> labelColumns = labelContent.getLabelColumns();

		// Counts the rule index, BGeom and centroid columns that come before the label columns. It
		// rises by one when an Area column is added.
		int numberOfAttrsBeforeLabel = 3;
		
		// Outline mode draws Boundary(Geometry) and simplifies it with the full tolerance. Fill
		// mode uses a fifth of the tolerance with SimplifyPreserveTopology, wrapped in Buffer(...,
		// 0). For example, a tolerance of 500 gives "Simplify(Boundary(Geometry), 500)" for
		// outlines and "Buffer(SimplifyPreserveTopology(Geometry, 100.0), 0)" for fills.
		if (outline) {
			if (geometriesHaveManyPoints(geometriesPointAvg)) {
				// simplify
				double tol = getSimplifyTolerance(scaleRatio,
						geometriesPointAvg);
				String tolStr;
				// Uses the same formatting as formatDoubleValue: above 180 the number is printed
				// without grouping and with at most two decimals.
				if (tol > 180) {
					NumberFormat nf = NumberFormat
							.getIntegerInstance(Locale.ENGLISH);
					nf.setMaximumFractionDigits(2);
					nf.setGroupingUsed(false);
					tolStr = ((DecimalFormat) nf).format(tol);
				} else {
					tolStr = String.valueOf(tol);
				}
				String geomOutline = "Boundary(Geometry)";
				geomExpr.append("Simplify(").append(geomOutline).append(", ")
						.append(tolStr).append(")");
			} else {
				geomExpr.append("Boundary(Geometry)");
			}
		} else {
			if (geometriesHaveManyPoints(geometriesPointAvg)) {
				// simplify
				double tol = getSimplifyTolerance(scaleRatio,
						geometriesPointAvg) / 5;
				String tolStr = formatDoubleValue(tol);
				geomExpr.append("Buffer(SimplifyPreserveTopology(Geometry, ")
						.append(tolStr).append("), 0)");
			} else {
				geomExpr.append("Geometry");
			}
		}

		boolean intersectGemetry = areGeometriesBig(geometriesAreaAvg);

		StringBuilder qLabel = new StringBuilder();

		// The Area column is added only when there are labels and groupUnique is set. Without
		// labels, no label-related columns are added.
		if (!labelColumns.isEmpty()) {
			if (groupUnique) {
				qLabel.append(", Area(Geometry)");
				numberOfAttrsBeforeLabel++;
			}

			for (int i = 0; i < labelColumns.size(); ++i) {
				qLabel.append(", ").append(labelColumns.get(i));
			}
		}

		// The search frame is the expanded extent, not the visible one, so geometries just outside
		// the view are still fetched.
		MapExtent extended = mapExtent.expand();

		String extentX1 = getStringValueOf(extended.getMinX());
		String extentY1 = getStringValueOf(extended.getMinY());
		String extentX2 = getStringValueOf(extended.getMaxX());
		String extentY2 = getStringValueOf(extended.getMaxY());
		
		String targetSrid = String.valueOf(targetCrs);
		String srcSrid = String.valueOf(tableCrs);

		boolean epsgConverion = tableCrs != targetCrs;
		
		StringBuilder whereConditions = new StringBuilder();
		Iterator<WhereCondition> whereConditionIterator;
		WhereCondition whereCondition;

		// Each rule becomes its own SELECT tagged with its ruleIndex. Rows matching several rules
		// are therefore returned once per rule.
		if (whereConditionsList != null && !whereConditionsList.isEmpty()) {
            whereConditionIterator = whereConditionsList.iterator();
			whereConditions.setLength(0);
			
			while(whereConditionIterator.hasNext()){
				whereCondition = whereConditionIterator.next();
				// For example, conditions [A, "", B] produce the SELECT for the empty rule, then
				// UNION ALL, then the SELECT for B. The SELECT for A is discarded when the empty
				// rule resets the query.
				if(whereCondition.whereCondition == null || whereCondition.whereCondition.isEmpty()){
					// a rule without condition replaces the query built so far
					query.setLength(0);
					whereConditions.setLength(0);
					query.append(getQueryPartialForLayer(whereCondition.ruleIndex, geomExpr, qLabel, tableName, 
							whereConditions, extentX1, extentY1, extentX2, extentY2, targetSrid, srcSrid, 
							intersectGemetry, epsgConverion));
					if(whereConditionIterator.hasNext()){
						query.append(" UNION ALL ");
					}
					continue;
				}
				whereConditions.setLength(0);
				// The trailing " AND " joins the condition to the PK_UID spatial-index clause that
				// getQueryPartialForLayer appends.
				whereConditions.append(whereCondition.whereCondition).append(" AND ");
				query.append(getQueryPartialForLayer(whereCondition.ruleIndex, geomExpr, qLabel, tableName, 
						whereConditions, extentX1, extentY1, extentX2, extentY2, targetSrid, srcSrid, 
						intersectGemetry, epsgConverion));
				if(whereConditionIterator.hasNext()){
					query.append(" UNION ALL ");
				}
			}
		} else {
			// no conditions: every geometry is drawn by the first rule
			query.append(getQueryPartialForLayer(0, geomExpr, qLabel, tableName, 
					new StringBuilder(), extentX1, extentY1, extentX2, extentY2, targetSrid, srcSrid, 
					intersectGemetry, epsgConverion));
		}
		
		DrawableGeometryIterator iterator;
		
		try {
			tmpStmt = this.prepare(query.toString());
			// The statement is not closed here. The iterator receives it and reads the rows from
			// it.
			iterator = new DrawableGeometryIterator(tmpStmt, geometryType, labelContent, geometryCropContext, numberOfAttrsBeforeLabel, groupUnique);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error executing query: " + query.toString());
			iterator = new EmptyDrawableGeometryIterator();
		}

		return iterator;
	}
	
	/**
	 * Returns extent of the records of given layer that belong to given selection.
	 */
	public MapExtent getSelectionExtent(String layerTableName, String layerPkName, int layerCrs, long queryId, int targetEpsg) {
		StringBuilder queryBuilder = new StringBuilder();
		
		queryBuilder.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo) FROM (SELECT ");
		
		if (layerCrs != targetEpsg) {
			queryBuilder.append("TRANSFORM(Extent(Geometry), ").append(targetEpsg).append(") ");
		} else {
			queryBuilder.append("Extent(Geometry) ");
		}
		
		// Joins the layer to the selection item table on referenced_id equal to the layer key, and
		// keeps only items of the requested selection.
		queryBuilder.append("AS geo FROM ")
			.append(layerTableName).append(" INNER JOIN mlas_selection_integer_item msii ON ")
			.append("msii.referenced_id = ").append(layerTableName).append(".").append(layerPkName).append(" ")
			.append("WHERE msii.selection_id = ").append(queryId)
			.append(") AS g");
		
		MapExtent extent = null;
		
		try {
			Stmt stmt = this.prepare(queryBuilder.toString());
			
			try {
				if (stmt.step()) {
					if (stmt.column_count() != 4) {
						return null;
					}
					
					double minX = stmt.column_double(0);
					double minY = stmt.column_double(1);
					double maxX = stmt.column_double(2);
					double maxY = stmt.column_double(3);
					
					// As in getGeometriesExtent, bounds that add up to less than 0.001 mean no
					// extent.
					if (minX + maxX + minY + maxY < 0.001) {
						return null;
					}
					
					extent = new MapExtent(minX, minY, maxX, maxY);
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while retrieving selection extent: " + e.getMessage());
			extent = null;
		}

		return extent;
	}
	
	/**
	 * Returns iterator over geometries of given AML layer that belong to given selection
	 * (mlas_selection_integer_item) and lie within given map extent.
	 */
	public SimpleDrawableGeometryIterator getGeometriesFromRecordSelection(String layerTableName, String layerPkName,
			int layerCrs, long queryId, int targetEpsg, MapExtent mapExtent, GeometryCropContext cropContext) {
		// The map extent is given in the target CRS. When the layer uses another CRS, it is
		// transformed into the layer CRS before it is used as the spatial-index search frame.
		StringBuilder sbEnvelopeFmt = new StringBuilder();
		
		sbEnvelopeFmt.append("BuildMbr(")
			.append(mapExtent.getMinX()).append(", ")
			.append(mapExtent.getMinY()).append(", ")
			.append(mapExtent.getMaxX()).append(", ")
			.append(mapExtent.getMaxY()).append(", ")
			.append(targetEpsg)
			.append(")");

		try {
			String selectString;
			
			if (layerCrs == targetEpsg) {
				// Only the WKB geometry column is selected, named GEOMETRY_BIN. It is transformed
				// in SQL when the CRSs differ.
				selectString = "AsBinary(" + layerTableName + ".Geometry) AS GEOMETRY_BIN";
			} else {
				selectString = String.format(Locale.ENGLISH,
						"AsBinary(Transform(" + layerTableName + ".Geometry, %1$d)) AS GEOMETRY_BIN",
						targetEpsg);
			}
			
			String query = "SELECT " + selectString + " FROM " + layerTableName
					+ " INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = " + layerTableName + "."
					+ layerPkName + " WHERE msii.selection_id = " + queryId
					+ " AND PK_UID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='" + layerTableName
					+ "' AND search_frame = ";
			
			String envelopeClause = null;
			
			if (layerCrs != targetEpsg) {
				// The final ")" in both branches closes the PK_UID IN subquery opened above.
				envelopeClause = "Transform(" + sbEnvelopeFmt.toString() + ", " + layerCrs + "))";
			} else {
				envelopeClause = sbEnvelopeFmt.toString() + ")";
			}
			
			query = query + envelopeClause;
			
			Stmt stmt = prepare(query);
			// The iterator is always given the POLYGON type, whatever the layer holds. A library
			// error here is rethrown as IllegalStateException.
			return new SimpleDrawableGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON, cropContext);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs only when creating (edit is false). It inserts a new row holding the generated value of
	 * every attribute type that cannot be edited, derived from the guid, so the later UPDATE by
	 * guid finds the row. Values are placed in single quotes in the SQL text.
	 */
	private void insertEmptyMeasuredGeometry(String tableName, String guid, boolean edit) throws SQLException {
		String insertRecordFmt = "INSERT INTO %1$s (%2$s) VALUES (%3$s);";
		String guidField = "";
		String guidValue = "";
		String insertQuery = null;
		
		if (!edit) {
			for (LayerVectorAttributeType attributeType : LayerVectorAttributeType.values()) {
				if (!attributeType.canBeEdited) {
					guidField += attributeType.defaultName + ",";
					guidValue += "'" + LayerVectorAttributeValue.getAttributeValue(attributeType, guid) + "',";
				}
			}
			
			// Removes the trailing comma from both lists. This requires at least one non-editable
			// type; with none, both strings stay empty and substring throws.
			guidField = guidField.substring(0, guidField.length() - 1);
			guidValue = guidValue.substring(0, guidValue.length() - 1);
			
			insertQuery = String.format(insertRecordFmt, tableName, guidField, guidValue);
			
			Stmt stmt = null;
			
			try {
				stmt = prepare(insertQuery);
				stmt.step();
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage(), e);
			} finally {
				if(stmt != null){
					try {
						stmt.close();
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Inserts the row first when edit is false, then fills attributes and geometry with one UPDATE
	 * keyed by guid. Returns false if the insert, the update or the closing of the statement
	 * fails.
	 */
	public boolean saveMeasuredGeometry(
			String tableName, String guid, List<LayerAttributeValue> attributes, Geometry geom, boolean edit) {
		
		try {
			insertEmptyMeasuredGeometry(tableName, guid, edit);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		final String updateGeometricItemFmt = "UPDATE %1$s SET %2$s WHERE\t%3$s = ?;";
		final String guidAttributeFieldName = "guid"; 
		String fields = "";
		String updateSqlQuery;
		int field = 1;
		Stmt stmt = null;
		
		// Each qualifying attribute contributes "name = ?," to the SET list. Placeholders are
		// numbered in the order of the binding loop below, so this list and that loop must stay in
		// step.
		for (LayerAttributeValue attribute : attributes) {
			if (!attribute.getAttrType().generealAttribute
					&& !attribute.getAttrName().equals("Geometry"))
			{	
				
				fields += attribute.getAttrName();
				fields += " = ?,";				
			}
			
			if (!attribute.getAttrType().visible
					&& !attribute.getAttrName().equals("Geometry")
					&& attribute.getAttrType().canBeEdited) 
			{
				fields += attribute.getAttrName();
				fields += " = ?,";				
			}
		}

		fields += "Geometry";
		// Geometry is rebuilt from two parameters, the WKB bytes and the SRID, and the guid
		// follows as the final WHERE parameter.
		fields += "=GeomFromWKB(?,?)";
		
		updateSqlQuery = String.format(updateGeometricItemFmt, tableName, fields, guidAttributeFieldName);
		
		try {
			stmt = prepare(updateSqlQuery);
			
			for (LayerAttributeValue attribute : attributes) 
			{
				if (!attribute.getAttrType().visible && attribute.getAttrType().canBeEdited && !attribute.getAttrName().equals("Geometry"))
				{
					// On creation the modification date is bound as an empty string. On edit it
					// gets the generated value.
					if (attribute.getAttrType().equals(LayerVectorAttributeType.MOD_DATE) && !edit) {
						// When creating - leave mod_date empty
						stmt.bind(field++, "");
					} else {
						stmt.bind(field++, LayerVectorAttributeValue.getAttributeValue(attribute.getAttrType(), guid));
					}
				}
				
				if (attribute.getAttrType().visible)
				{
					stmt.bind(field++, attribute.getAttrTextValue());
				}	
			}
			
			// Writes two-dimensional WKB, so any Z values are dropped.
			WKBWriter wkbW = new WKBWriter(2);
			byte [] binaryWKBGeom = wkbW.write(geom);
			// Example: with two visible attributes bound at 1 and 2, the WKB goes to 3, the SRID
			// to 4 and the guid to 5.
			stmt.bind(field++, binaryWKBGeom);				
			stmt.bind(field, geom.getSRID());
			stmt.bind((field + 1 ), guid);				
			stmt.step();
			
			return true;
			
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// A return inside finally overrides the try block's true, so a failed close reports
			// the save as failed.
			if(stmt != null){
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * Loads one row by PK_UID as a JTS geometry plus the named columns. The geometry is
	 * transformed in SQL when the layer's SRID, read from the meta database, differs from
	 * targetEpsg. Returns null when there is no row, the WKB is NULL, parsing fails or the query
	 * fails.
	 */
	public GeometryWithDataRow getGeometryForEdit(MetaDatabaseHelper metaDatabaseHelper, long rowid, String tableName, 
			String[] columnNames, int targetEpsg) throws SQLException {	
		GeometryWithDataRow geometry = null;
		
		StringBuilder columnsBuilder = new StringBuilder();
        if (columnNames != null && columnNames.length > 0) {
        	columnsBuilder.append(", ");
        	columnsBuilder.append(TextUtils.join(", ", columnNames));
        }
		String columns = columnsBuilder.toString();
		// The optional column list is spliced in after the geometry, so result column 0 is the WKB
		// and columns 1 to n are the requested columns.
		String template = "SELECT AsBinary(%1$s)" + columns + " FROM %2$s WHERE %3$s = ?;";
		String query = null;
		
		int srcEpsg = QueryHelper.getVectorLayerSrid(metaDatabaseHelper, tableName);
		
		if (targetEpsg == srcEpsg) {
			query = String.format(Locale.ENGLISH, template, "Geometry", tableName, "PK_UID");
		} else {
			template = "SELECT AsBinary(Transform(%1$s, %4$d))" + columns + " FROM %2$s WHERE %3$s = ?;";
			query = String.format(Locale.ENGLISH, template, "Geometry", tableName, "PK_UID", targetEpsg);
		}
		
		try {
			Stmt stmt = this.prepare(query);
			stmt.bind(1, rowid);
			
			try {
				if (stmt.step()) {
					byte[] geomerty_bin = stmt.column_bytes(0);
					if (geomerty_bin == null) {
						return null;
					}
					
					WKBReader wkbReader = new WKBReader();
					Geometry g = wkbReader.read(geomerty_bin);
					g.setSRID(targetEpsg);
					geometry = new GeometryWithDataRow(g, rowid, tableName);
					
					// The loop copies exactly columnNames.length columns and is skipped when
					// columnNames is null.
					for (int i = 1; columnNames != null && i < columnNames.length + 1; i++) {
						geometry.addColumn(stmt.column_name(i), stmt.column_string(i));
					}
				}
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", query));
			e.printStackTrace();
			geometry = null;
		}
		
		return geometry;		
	}
	
	/**
	 * Deletes every row with the guid, which is bound as a parameter. Failures are only logged.
	 */
	public void removeMeasuredGeometry(String tableName, String guid) {
		final String deleteGeometryQuery = "DELETE FROM %1$s WHERE %2$s = ?;";
		final String guidFieldName = "guid";
		String template = String.format(Locale.ENGLISH, deleteGeometryQuery, tableName, guidFieldName);
		
		try {
			Stmt stmt = this.prepare(template);
			stmt.bind(1, guid);
			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", template));
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes all rows but keeps the table and its structure. Failures are only logged.
	 */
	public void removeTableItems(String tableName) {
		final String deleteGeometryQuery = "DELETE FROM %1$s;";
		
		String template = String.format(Locale.ENGLISH, deleteGeometryQuery, tableName);
		
		try {
			Stmt stmt = this.prepare(template);
			try {
				stmt.step();
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
			Log.e(TAG, String.format("error at: %1$s", template));
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses a page size of 1000 rows.
	 */
	public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper metaDatabaseHelper, String tableName, String guid, int startElement) throws SQLException, dorvoza.Exception {
		return getAttributeTableItems(metaDatabaseHelper, tableName, guid, startElement, 1000);
	}
	
	/**
	 * Selects PK_UID followed by the column of each visible attribute, in metadata order. Each row
	 * becomes an AttributeTableItem whose values line up with fieldList and attrValTypes.
	 */
	public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper metaDatabaseHelper, String tableName, String guid, int startElement, int elementsPerPage) throws SQLException, dorvoza.Exception {
		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(metaDatabaseHelper, tableName));
		List<AttributeTableItem> attributeList = new ArrayList<AttributeTableItem>();
		
		String columnsTemplate = "PK_UID,";
		List<String> fieldList = new ArrayList<String>();
		List<String> attrValues = new ArrayList<String>();
		List<LayerVectorAttributeType> attrValTypes = new ArrayList<LayerVectorAttributeType>();
		
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).isVisible()) {
				fieldList.add(attributes.get(i).getName());
				attrValTypes.add(attributes.get(i).getTypeEnum());
				columnsTemplate += attributes.get(i).getColumnName();
				columnsTemplate +=",";
			}
		}
		
		// Removes the trailing comma. With no visible attributes this leaves just "PK_UID".
		columnsTemplate = columnsTemplate.substring(0, columnsTemplate.length() - 1);
		
		String queryString = null;
		
		if (StringUtils.isNullOrEmpty(guid)) {
			StringBuilder templateFmt = new StringBuilder();
			templateFmt.append("SELECT %1$s FROM %2$s");
			
			// A negative page size such as -1 skips LIMIT and OFFSET and returns every row. A guid
			// ignores paging and selects by guid.
			if (elementsPerPage > -1) {
				templateFmt.append(" LIMIT ")
					.append(elementsPerPage)
					.append(" OFFSET ")
					.append(startElement);
			}
			
			queryString = templateFmt.toString();
			queryString = String.format(queryString, columnsTemplate, tableName);
		} else {
			queryString = "SELECT %1$s FROM %2$s WHERE %3$s=?;";
			queryString = String.format(queryString, columnsTemplate, tableName, "guid");
		}
		
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(queryString);
			
			if (!StringUtils.isNullOrEmpty(guid)) {
				stmt.bind(1, guid);
			}
				
			while (stmt.step()) {
				int count = stmt.column_count();
				
				for (int i = 1; i < count; i++) {
					attrValues.add(stmt.column_string(i));
				}
				
				// fieldList and attrValTypes are shared by every item, while each item gets its
				// own values list.
				AttributeTableItem item = new AttributeTableItem(tableName, stmt.column_long(0), fieldList, attrValues, attrValTypes);
				attributeList.add(item);
				// A fresh list is needed so that later rows do not overwrite the values of earlier
				// items.
				attrValues = new ArrayList<String>();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		
		return attributeList;			
	}
	
	/**
	 * Counts all rows, including those without geometry. Returns 0 on error.
	 */
	public int getAttributeTableItemsCount(String tableName) {
		final String queryTemplateFmt = "SELECT COUNT(*) FROM %1$s;";
		
		String query = String.format(queryTemplateFmt, tableName);
		
		int result = 0;
		Stmt stmt = null;

		try {
			stmt = this.prepare(query);
			
			if (stmt.step()) {
				result = stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * COUNT of the Geometry column skips NULLs, so only rows with a geometry are counted. Returns
	 * 0 on error.
	 */
	public int getNumberOfGeometries(String tableName) {
		final String queryTemplateFmt = "SELECT COUNT(%1$s) FROM %2$s;";
		final String pkUidFieldName = "Geometry";
		
		String query = String.format(queryTemplateFmt, pkUidFieldName, tableName);
		
		int result = 0;
		Stmt stmt = null;

		try {
			stmt = this.prepare(query);
			
			if (stmt.step()) {
				result = stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * An empty table name or guid returns false. Otherwise the result is true unless a row with
	 * that guid and a non-null Geometry exists, so a missing row or a library error also gives
	 * true.
	 */
	public boolean checkIfGeometryIsNull(String tableName, String guid) {
		if ( StringUtils.isNullOrEmpty(tableName) || StringUtils.isNullOrEmpty(guid)) {
			return false;
		}
		
		boolean isNull = true; 
		final String queryTemplateFmt = "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s IS NOT NULL;";
		final String guidFieldName = "guid";
		final String geometryFieldName = "Geometry";
		final String usefulField = "PK_UID";
		Stmt stmt = null;
		String query = String.format(queryTemplateFmt, usefulField, tableName, guidFieldName, geometryFieldName);
		
		try {
			stmt = this.prepare(query);
			stmt.bind(1, guid);
			if (stmt.step()) {
				isNull = false;
			}
		} catch (dorvoza.Exception e) {
			// ignored, geometry is reported as null
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					// ignored
				}
			}
		}
		
		return isNull;
	}

	/**
	 * Returns the guid of the row with the given PK_UID, or null when there is no such row or the
	 * query fails.
	 */
	public String getGeometryGuid(String tableName, long pkUid) {
		final String queryTemplateFmt = "SELECT %1$s FROM %2$s WHERE %3$s=?;";
		final String guidFieldName = "guid";
		final String pkUidFieldName = "PK_UID";
		Stmt stmt = null;
		String result = null;
		String query = String.format(queryTemplateFmt, guidFieldName, tableName, pkUidFieldName);
		
		try {
			stmt = this.prepare(query);
			stmt.bind(1, pkUid);
			if (stmt.step()) {
				result = stmt.column_string(0);
			}
		} catch (dorvoza.Exception e) {
			// ignored, the guid read so far is returned
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					// ignored
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<String> getColumnNames(String tableName){
		ArrayList<String> columnsNameList = new ArrayList<String>();
		
		final String queryTemplateFmt = "pragma table_info('%1$s');";
		String queryString = String.format(Locale.ENGLISH, queryTemplateFmt, tableName);
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(queryString);
			
			while(stmt.step()) {
					columnsNameList.add(stmt.column_string(1));
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
			columnsNameList = null;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					columnsNameList = null;
				}
			}
		}
		
		return columnsNameList;
	}

	/**
	 * Gives every row whose guid is NULL, empty or blank a new UUID value. trim(NULL) IS NULL
	 * covers the NULL case. The updates run while the selecting statement is still stepping. An
	 * error stops the loop, and rows already updated keep their new guid.
	 */
	public void fillGuidFields(String layerName) {
		final String queryString = "SELECT %1$s FROM %2$s where trim(%3$s)='' OR trim(%3$s) IS NULL";
		final String queryUpdateMetaData = "UPDATE %1$s SET %2$s=? WHERE %3$s=?";
		final String queryTargetField = "PK_UID";
		final String guidFieldName = "guid";
		String query = String.format(Locale.ENGLISH, queryString, queryTargetField, layerName, guidFieldName);
		Stmt stmtIds = null;
		Stmt stmtUpdate = null;
		
		try {
			stmtIds = this.prepare(query);
			
			while (stmtIds.step()) {
				String sql = String.format(Locale.ENGLISH, queryUpdateMetaData, layerName, guidFieldName, queryTargetField);
				// The update statement is closed and prepared again for every row, so only one
				// update statement is open at a time.
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
				stmtUpdate = prepare(sql);
				stmtUpdate.bind(2, stmtIds.column_int(0));
				stmtUpdate.bind(1, LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
				
				stmtUpdate.step();
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			if (stmtIds != null) {
				try {
					stmtIds.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
			
			if (stmtUpdate != null) {
				try {
					stmtUpdate.close();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * dumpShp writes to the path outputFolder/laborerName, using the Geometry column and passing
	 * "NULL". Success means at least one shape was written.
	 */
	public boolean createShapeFiles(String laborerName, String encoding, File outputFolder, AttributeMaxLength[] attributeMaxLengths) {
		File attrValuesList = new File(outputFolder, laborerName);
		int shapesCreated = dumpShp(laborerName, "Geometry", attrValuesList.getPath(), encoding, "NULL", attributeMaxLengths);
		return shapesCreated > 0;
	}

	/**
	 * Runs three statements in one exec call: CREATE TABLE with an autoincrement PK_UID,
	 * AddGeometryColumn for the first attribute of a geometry type, and CreateSpatialIndex on that
	 * column. The list must contain a geometry attribute, or geometryAD stays null and building
	 * the script throws NullPointerException.
	 */
	public void createGeometryTable(String tableName, int srid, List<AttributeEditorDialog.AttributeData> attributesData) throws dorvoza.Exception{
		StringBuilder createTableScript = new StringBuilder();

		createTableScript.append("CREATE TABLE ").append(tableName).append(" (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT");

		AttributeEditorDialog.AttributeData geometryAD = null;
		for(AttributeEditorDialog.AttributeData ad : attributesData){
			// Only the first geometry attribute becomes the geometry column. Any later one is
			// added as an ordinary column.
			if(geometryAD == null && LayerVectorAttributeType.isGeometryAttribute(ad.type.layerVectorAttributeType)){
				geometryAD = ad;
				continue;
			}
			// Column names have diacritics removed and whitespace and capitalization normalized.
			// The geometry column name is used as given.
			createTableScript.append(',')
			.append(StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(ad.name.toString())))
			.append(' ').append(LayerVectorAttributeValue.getAttributeDbType(ad.type.layerVectorAttributeType));
		}

		createTableScript.append("); ");

		createTableScript.append("SELECT AddGeometryColumn('").append(tableName)
		.append("', '").append(geometryAD.name).append("', ").append(srid)
		.append(", '").append(LayerVectorAttributeValue.getAttributeDbType(geometryAD.type.layerVectorAttributeType)).append("', 2, 0); ");

		createTableScript.append("SELECT CreateSpatialIndex('")
		.append(tableName).append("', '")
		.append(geometryAD.name).append("');");

		String query = createTableScript.toString();

		super.exec(query, null);
	}

	/* builds query selecting the one geometry nearest to given point
	 * within given extent
	 */
	private StringBuilder getQueryForGeometryWithAttributes(String tableName,
			List<String> attributeNames, StringBuilder whereConditions,
			MapPoint pos, String extentX1, String extentY1, String extentX2,
			String extentY2, String targetSrid, String srcSrid,
			boolean epsgConverion) {

		StringBuilder querySb = new StringBuilder();
		
		// selecting nearest one
		if (epsgConverion) {
			// The finger point is built in the target SRID and transformed to the table SRID, so
			// Distance is measured in table units. The returned geometry is transformed to the
			// target SRID.
			querySb.append("SELECT Distance(Geometry, Transform(MakePoint(")
				.append(formatDoubleValue(pos.x)).append(", ").append(formatDoubleValue(pos.y))
				.append(", ").append(targetSrid)
				.append("), ").append(srcSrid).append(")) AS distance")
				.append(", AsBinary(Transform(Geometry, ")
				.append(targetSrid).append(")) AS BGeom");
		} else {
			querySb.append("SELECT Distance(Geometry, MakePoint(").append(formatDoubleValue(pos.x))
				.append(", ").append(formatDoubleValue(pos.y)).append(", ").append(targetSrid).append(")) AS distance")
				.append(", AsBinary(Geometry) AS BGeom");
		}
		
		for(String atName : attributeNames){
			querySb.append(", ").append(atName);
		}

		querySb.append(" FROM ").append(tableName);

		// whereConditions is either empty or ends with " AND ", so it joins straight onto the
		// PK_UID clause.
		querySb.append(" WHERE ").append(whereConditions);
		
		querySb.append(" PK_UID IN (SELECT ROWID").append(" FROM SpatialIndex")
			.append(" WHERE f_table_name = '")
			.append(tableName).append("'")
			.append(" AND search_frame =");

		StringBuilder envelopeClause = new StringBuilder();
		envelopeClause.append("BuildMbr(")
			.append(extentX1).append(", ").append(extentY1)
			.append(", ").append(extentX2).append(", ").append(extentY2);
		
		if (!epsgConverion) {
			querySb.append(envelopeClause).append("))");
		} else {
			// The search frame is built in the target SRID and transformed into the table SRID to
			// match the spatial index. The extra ")" closes the IN subquery.
			querySb.append("Transform(").append(envelopeClause)
				.append(", ").append(targetSrid).append(")")
				.append(", ").append(srcSrid).append("))");
		}
		querySb.append(" AND BGeom IS NOT NULL");
		// Sorting by distance and keeping one row picks the nearest candidate in the frame.
		querySb.append(" ORDER BY distance LIMIT 1");

		return querySb;
	}
	
	/**
	 * Builds one SELECT of the UNION. The literal ruleIndex is the first column, so each row tells
	 * which rule produced it. When the CRSs differ, the frame is transformed into the table SRID
	 * for both the Intersection and the spatial-index test, and the result is transformed back to
	 * the target SRID.
	 */
	private StringBuilder getQueryPartialForLayer(int ruleIndex,  StringBuilder geometryExpression,
			StringBuilder additionalColumns, String tableName, StringBuilder whereConditions, 
			String extentX1, String extentY1, String extentX2, String extentY2, String targetSrid, 
			String srcSrid, boolean intersectGemetry, boolean epsgConverion) {
		
		final String labelCentroid = ", AsBinary(Centroid(Geometry))";
		final String labelTransformedCentroidPrefix = ", AsBinary(Transform(Centroid(Geometry), ";
		final String labelTransformedCentroidSuffix = "))";
				
		StringBuilder querySb = new StringBuilder();

		querySb.append("SELECT ").append(ruleIndex);
		// This clause is left unclosed on purpose. The same-CRS branches close it with ")", while
		// envelopeClauseEpsgConverion closes it after adding the target SRID.
		String envelopeClause = "BuildMbr(" + extentX1 + ", " + extentY1 + ", "
				+ extentX2 + ", " + extentY2;

		String envelopeClauseEpsgConverion = envelopeClause + ", " + targetSrid
				+ ")";
		String envelopeClauseEpsgConverionEnd = ")";

		if (!epsgConverion) {
			if (intersectGemetry) {
				querySb.append(", AsBinary(Intersection(")
						.append(envelopeClause).append(envelopeClauseEpsgConverionEnd).append(", ")
						.append(geometryExpression).append(")) AS BGeom");
			} else {
				querySb.append(", AsBinary(").append(geometryExpression)
						.append(") AS BGeom");
			}
		} else {
			if (intersectGemetry) {
				querySb.append(", AsBinary(Transform(Intersection(").append("Transform(")
						.append(envelopeClauseEpsgConverion)
						.append(", ").append(srcSrid)
						.append("), ")
						.append(geometryExpression)
						.append("), ")
						.append(targetSrid).append(")) AS BGeom");
			} else {
				querySb.append(", AsBinary(Transform(").append(geometryExpression)
						.append(", ").append(targetSrid).append(")) AS BGeom");
			}
		}

		// The label centroid comes before the extra columns only when extra columns exist,
		// matching the count kept in numberOfAttrsBeforeLabel.
		if (additionalColumns.length() > 0) {
			if (!epsgConverion) {
				querySb.append(labelCentroid).append(additionalColumns);
			} else {
				querySb.append(labelTransformedCentroidPrefix)
					.append(targetSrid).append(labelTransformedCentroidSuffix)
					.append(additionalColumns);
			}
		}

		querySb.append(" FROM ").append(tableName)
				.append(" WHERE ").append(whereConditions)
				.append(" PK_UID IN (SELECT ROWID")
				.append(" FROM SpatialIndex")
				.append(" WHERE f_table_name = '").append(tableName).append("'")
				.append(" AND search_frame =");

		if (!epsgConverion) {
			querySb.append(envelopeClause).append("))");
		} else {
			querySb.append("Transform(").append(envelopeClauseEpsgConverion)
					.append(", ").append(srcSrid).append("))");
		}
		
		// Rows whose BGeom is NULL are dropped.
		querySb.append(" AND BGeom IS NOT NULL");
		
		return querySb;
	}
	
	/**
	 * Values above 200 are rounded to whole numbers but still printed as doubles. For example,
	 * 512345.67 becomes "512346.0", while 19.5 stays "19.5".
	 */
	private static String getStringValueOf(double extent) {
		if (extent > 200) {
			double round = Math.round(extent); 
			return String.valueOf(round);
		} else {
			return String.valueOf(extent);
		}
	}
	
	/**
	 * Sequential reader over one WKB byte array. Each read copies exactly buf.length bytes from
	 * the current position and then advances it. A new instance is made per geometry, so position
	 * starts at 0. Reading past the end makes System.arraycopy throw IndexOutOfBoundsException,
	 * not IOException.
	 */
	private static class ByteArrayInStream implements InStream {

		byte [] buffer;
		int position;
		
		public ByteArrayInStream(byte [] inputBuffer) {
			this.buffer = inputBuffer;
		}
		
		@Override
		public void read(byte[] buf) throws IOException {
			
			int size = buf.length;
			
			System.arraycopy(buffer, position, buf, 0, size);
			
			position += size;			
		}
		
	}
	
	/**
	 * Returns the distinct values of the column, sorted. On a library error the values gathered so
	 * far are returned.
	 */
	public ArrayList<String> getAttributesForColumn(String column, String tableName){
		ArrayList<String> attributes = new ArrayList<String>();
		
		String query = "SELECT  DISTINCT " + column + " FROM " + tableName + " ORDER BY " + column + ";";
		try{
			Stmt stmt = prepare(query);
			try {
				while(stmt.step()){
					attributes.add(stmt.column_string(0));
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return attributes;
	}
	
	/**
	 * The value is bound wrapped in %...%, so it matches any value that contains it. A % or _
	 * inside alwaysInside still acts as a wildcard.
	 */
	public ArrayList<String> getAttributesForColumn(String column, String tableName, String alwaysInside){
		ArrayList<String> attributes = new ArrayList<String>();
		
		String query = "SELECT  DISTINCT " + column + " FROM " + tableName + " WHERE " + column + " LIKE ?" + " ORDER BY " + column + ";";
		
		try{
			Stmt stmt = prepare(query);
			try {
				stmt.bind(1, "%" + alwaysInside + "%");
				while(stmt.step()){
					attributes.add(stmt.column_string(0));
				}
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return attributes;
	}
	
	/**
	 * whereCondition is appended right after the table name, so it must start with whitespace, for
	 * example " WHERE a = ?", and whereArgs fill its placeholders in order. Paging is fixed at
	 * 1000 rows. With a guid, both whereCondition and whereArgs are ignored.
	 */
	public List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper metaDatabaseHelper, String tableName, String guid, int startElement, String whereCondition, String... whereArgs) throws SQLException, dorvoza.Exception {
		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(metaDatabaseHelper, tableName));
		List<AttributeTableItem> attributeList = new ArrayList<AttributeTableItem>();
		
		String columnsTemplate = "PK_UID,";
		List<String> fieldList = new ArrayList<String>();
		List<String> attrValues = new ArrayList<String>();
		List<LayerVectorAttributeType> attrValTypes = new ArrayList<LayerVectorAttributeType>();
		
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).isVisible()) {
				fieldList.add(attributes.get(i).getName());
				attrValTypes.add(attributes.get(i).getTypeEnum());
				columnsTemplate += attributes.get(i).getColumnName();
				columnsTemplate +=",";
			}
		}
		
		columnsTemplate = columnsTemplate.substring(0, columnsTemplate.length() - 1);
		
		String queryString = null;
		
		if (StringUtils.isNullOrEmpty(guid)) {
			queryString = "SELECT %1$s FROM %2$s LIMIT 1000 OFFSET " + startElement + ";";
			queryString = String.format(queryString, columnsTemplate, tableName + whereCondition);
		} else {
			queryString = "SELECT %1$s FROM %2$s WHERE %3$s=?;";
			queryString = String.format(queryString, columnsTemplate, tableName, "guid");
		}
		
		Stmt stmt = null;
		
		try {
			stmt = this.prepare(queryString);
			
			if (!StringUtils.isNullOrEmpty(guid)) {
				stmt.bind(1, guid);
			} else {
				for (int i = 0; i < whereArgs.length; i++) {
					stmt.bind(i + 1, whereArgs[i]);
				}
			}
				
			while (stmt.step()) {
				int count = stmt.column_count();
				
				for (int i = 1; i < count; i++) {
					attrValues.add(stmt.column_string(i));
				}
				
				AttributeTableItem item = new AttributeTableItem(tableName, stmt.column_long(0), fieldList, attrValues, attrValTypes);
				attributeList.add(item);
				attrValues = new ArrayList<String>();
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		
		return attributeList;			
	}
	
	/**
	 * whereCondition follows the table name after a space and may be empty, which counts every
	 * row. Returns 0 on error.
	 */
	public int getFilteredAttributeTableItemsCount(String tableName, String whereCondition) {
		final String queryTemplateFmt = "SELECT COUNT(*) FROM %1$s %2$s;";
		
		String query = String.format(queryTemplateFmt, tableName, whereCondition);
		
		int result = 0;
		Stmt stmt = null;

		try {
			stmt = this.prepare(query);
			
			if (stmt.step()) {
				result = stmt.column_int(0);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (dorvoza.Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		
		return result;
	}
	
}
