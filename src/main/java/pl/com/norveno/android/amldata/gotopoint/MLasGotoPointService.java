/*
 * Stores goto points in the mlas_goto_point table and keeps one selected point id in
 * mlas_goto_config. Stored geometry is kept in WGS84: insert and geometry update convert points
 * from any other SRID inside the SQL with Transform, and reads tag the decoded points with the
 * WGS84 SRID. Each method takes the shared AMLDatabase instance, prepares one statement, binds
 * parameters by 1-based position, steps it and closes it in a finally block. Database exceptions
 * are rethrown as IllegalStateException, except in the two count methods, which log and return 0.
 * The two row-reading queries share one column order, which readPointFromStatement depends on.
 */
package pl.com.norveno.android.amldata.gotopoint;

import android.util.Log;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.SpatialReferenceSystem;

public class MLasGotoPointService {
    private final static String TAG = MLasGotoPointService.class.getSimpleName();
    private final static boolean DEBUG = false;
    /**
     * Pattern used both to write create_timestamp on insert and to parse it back on read, so the
     * stored text must keep exactly this shape, including three millisecond digits; Locale.ENGLISH
     * keeps the output independent of the device locale.
     */
    private final static SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    private static MLasGotoPointService instance = null;

    private MLasGotoPointService() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static MLasGotoPointService getInstance() {
        if (instance == null) {
            instance = new MLasGotoPointService();
        }
        return instance;
    }

    /**
     * Clears the selected id before deleting the rows, so the config table is not left pointing at
     * a removed point; no transaction is shown, so if the delete fails the selection is already
     * cleared.
     */
    public void deleteAllPoints() {
        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            setSelectedPointId(amlDb, null);

            String sql = "DELETE FROM mlas_goto_point; ";

            amlDb.exec(sql, null);
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("deleteAllPoints - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    public void deletePoint(int pointId) {
        String sql = "DELETE FROM mlas_goto_point WHERE goto_point_id = ?; ";

        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            Stmt deleteStmt = amlDb.prepare(sql);
            try {
                deleteStmt.bind(1, pointId);
                deleteStmt.step();
            } finally {
                deleteStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("deletePoint - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Counts only rows whose visible flag is 1; on a database error it logs and returns 0, so
     * callers cannot tell a failure from an empty table.
     */
    public int getVisiblePointCount() {
        try {
            String sql = "SELECT COUNT(goto_point_id)FROM mlas_goto_point WHERE visible=1; ";

            Stmt stmt = AMLDatabase.getInstance().prepare(sql);
            try {
                // COUNT yields one row even for an empty table, so the usual result here is the
                // count itself, 0 when nothing matches.
                if (stmt.step()) {
                    return stmt.column_int(0);
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error counting goto points");
        }

        return 0;
    }

    /**
     * Same as getVisiblePointCount but without the visible filter, including its log-and-return-0
     * handling of errors.
     */
    public int getAllPointCount() {
        try {
            String sql = "SELECT COUNT(goto_point_id) FROM mlas_goto_point;";

            Stmt stmt = AMLDatabase.getInstance().prepare(sql);
            try {
                if (stmt.step()) {
                    return stmt.column_int(0);
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error counting goto points");
        }

        return 0;
    }

    /**
     * Returns null when no row has the id; a row with missing geometry or a badly formatted
     * timestamp makes readPointFromStatement throw instead.
     */
    public MLasGotoPoint findPointById(int pointId) {
        try {
            String sql = "SELECT goto_point_id, description, create_timestamp, AsBinary(Geometry), visible, point_number"
                         + " FROM mlas_goto_point"
                         + " WHERE goto_point_id=?; ";

            Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
            try {
                selectStmt.bind(1, pointId);

                if (selectStmt.step()) {
                    WKBReader wkbReader = new WKBReader();
                    return readPointFromStatement(selectStmt, wkbReader, SpatialReferenceSystem.WGS84.srid);
                } else {
                    return null;
                }
            } finally {
                selectStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("selectPointById() - DorvoZaException", ex);
        }
    }

    /**
     * Returns 0 both for an empty table and when every point_number is null, because MAX then
     * yields a null column, which the check below turns into the fallback 0.
     */
    public int getMaxPointNumber() {
        try {
            String sql = "SELECT MAX(point_number) FROM mlas_goto_point ";

            Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
            try {
                if (selectStmt.step()) {
                    if (selectStmt.column(0) != null) {
                        return selectStmt.column_int(0);
                    }
                }
            } finally {
                selectStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("getMaxPointNumber() - DorvoZaException", ex);
        }
        return 0;
    }

    /**
     * Stores a point given in any SRID and returns it as an MLasGotoPoint built from the arguments
     * plus the id read back from the database; the returned geometry is the caller's mapPoint as
     * passed, not the transformed one.
     */
    public MLasGotoPoint insertPoint(Point mapPoint, int sourceSrid,
                                     String description, Date createDate, boolean visible, Integer pointNumber) {
        String sql;
        // For WGS84 input the geometry is stored as is; otherwise Transform converts it to WGS84,
        // with the target SRID written into the SQL text and the source SRID bound as parameter 2.
        if (sourceSrid == SpatialReferenceSystem.WGS84.srid) {
            // The SQL text holds two statements, the INSERT and a SELECT of last_insert_rowid(),
            // which is how the new id is obtained.
            sql = "INSERT INTO mlas_goto_point (" +
                  " Geometry, description, create_timestamp, visible, point_number) VALUES" +
                  "( GeomFromWKB(?, ?), ?, ?, ?, ?); SELECT last_insert_rowid(); ";
        } else {
            sql = String.format(
                    Locale.ENGLISH,
                    "INSERT INTO mlas_goto_point (" +
                    " Geometry, description, create_timestamp, visible,point_number) VALUES" +
                    "( Transform( GeomFromWKB(?, ?), %1$d), ?, ?, ?, ?); SELECT last_insert_rowid(); ",
                    SpatialReferenceSystem.WGS84.srid);
        }

        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            Stmt insertStmt = amlDb.prepare(sql);
            try {
                // Writer with two output dimensions, so only X and Y are encoded.
                WKBWriter wkbWriter = new WKBWriter(2);
                insertStmt.bind(1, wkbWriter.write(mapPoint));
                insertStmt.bind(2, sourceSrid);
                insertStmt.bind(3, description);
                insertStmt.bind(4, DB_DATETIME_FORMAT.format(createDate));
                insertStmt.bind(5, visible ? 1 : 0);
                // A null pointNumber takes the index-only bind instead of an int value.
                if (pointNumber != null) {
                    insertStmt.bind(6, pointNumber.intValue());
                } else {
                    insertStmt.bind(6);
                }
                Integer newGotoId = null;
                // The first step runs the INSERT; if it yields a row its first column is taken as
                // the id.
                boolean firstStepHasRow = insertStmt.step();
                if (firstStepHasRow) {
                    newGotoId = insertStmt.column_int(0);
                }

                // prepare() is called on the same statement before stepping again; a row from this
                // second step replaces any id taken from the first step.
                insertStmt.prepare();
                boolean secondStepHasRow = insertStmt.step();
                if (secondStepHasRow) {
                    newGotoId = insertStmt.column_int(0);
                }

                return new MLasGotoPoint(
                        newGotoId,
                        description, createDate, mapPoint, visible, pointNumber);
            } finally {
                insertStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("insertPoint - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads at most maxPointsLimit rows; there is no ORDER BY, so row order is whatever the
     * database returns.
     */
    public ArrayList<MLasGotoPoint> selectAllPoints(int maxPointsLimit) {
        try {
            String sql = "SELECT goto_point_id, description, create_timestamp, AsBinary(Geometry), visible, point_number"
                         + " FROM mlas_goto_point"
                         + " LIMIT ?; ";

            Stmt selectStmt = AMLDatabase.getInstance().prepare(sql);
            try {
                selectStmt.bind(1, maxPointsLimit);
                // One reader is created per query and reused for every row.
                WKBReader wkbReader = new WKBReader();
                ArrayList<MLasGotoPoint> gotoPointList = new ArrayList<>();
                while (selectStmt.step()) {
                    MLasGotoPoint gotoPoint = readPointFromStatement(selectStmt, wkbReader, SpatialReferenceSystem.WGS84.srid);
                    gotoPointList.add(gotoPoint);
                }
                return gotoPointList;
            } finally {
                selectStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("selectAllPoints() - DorvoZaException", ex);
        }
    }

    /**
     * Maps the current row of a query whose columns are, in order: id, description, timestamp
     * text, geometry as WKB, visible flag and point number; changing either SELECT's column order
     * breaks these indexes.
     */
    private MLasGotoPoint readPointFromStatement(Stmt selectStmt, WKBReader wkbReader, int pointSrid) throws dorvoza.Exception {
        Point gotoGeometry = null;
        byte[] geometryBytes = selectStmt.column_bytes(3);
        // A row without geometry is treated as corrupt and aborts the whole read, including
        // selectAllPoints, rather than being skipped.
        if (geometryBytes == null) {    // rzucenie wyjatku, bo nie powinno byc tak ze mamy rekord bez Geometry
            throw new IllegalStateException("readPointFromStatement() - geometryBytes == null");
        }
        if (geometryBytes != null) {
            try {
                // The cast throws ClassCastException if the stored geometry is not a point.
                gotoGeometry = (Point) wkbReader.read(geometryBytes);
            } catch (ParseException ex) {
                throw new IllegalStateException("readPointFromStatement() - WKB ParseException:" + ex.getMessage(), ex);
            }
        }
        int gotoPointId = selectStmt.column_int(0);
        if (gotoGeometry == null) {
            Log.w(TAG, TAG + ".readPointFromStatement() - gotoGeometry==null, where id=" + gotoPointId);
        } else {
            // The SRID comes from the argument, because plain WKB from AsBinary does not carry it.
            gotoGeometry.setSRID(pointSrid);
        }

        String description = selectStmt.column_string(1);

        String createTimestamp = selectStmt.column_string(2);
        Date createDate;
        try {
            // A timestamp not in the exact stored pattern, for example one missing the
            // milliseconds, becomes an IllegalStateException.
            createDate = DB_DATETIME_FORMAT.parse(createTimestamp);
        } catch (java.text.ParseException ex) {
            throw new IllegalStateException("readPointFromStatement() - Date ParseException:" + ex.getMessage(), ex);
        }

        // Any nonzero value counts as visible, so 2 reads as true just like 1.
        boolean visible = selectStmt.column_int(4) != 0 ? true : false;

        Integer pointNumber;
        // The column is checked for null first, so a missing point number stays null instead of
        // becoming 0.
        if (selectStmt.column(5) != null) {
            pointNumber = Integer.valueOf(selectStmt.column_int(5));
        } else {
            pointNumber = null;
        }

        return new MLasGotoPoint(
                gotoPointId,
                description, createDate, gotoGeometry, visible, pointNumber);
    }

    /**
     * No WHERE clause, so every point gets the same visible flag.
     */
    public void updateAllPointsVisible(boolean visible) {
        String sql = "UPDATE mlas_goto_point SET visible = ? ";

        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            Stmt updateStmt = amlDb.prepare(sql);
            int visibleFlag = visible == false ? 0 : 1;
            try {
                updateStmt.bind(1, visibleFlag);
                updateStmt.step();
            } finally {
                updateStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("updatePointVisible - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rejects a null description before touching the database; an id with no row updates nothing
     * and raises no error.
     */
    public void updatePointDescription(int pointId, String description) {
        if (description == null) {
            throw new IllegalArgumentException("Description cannot be a null reference");
        }

        String sql = "UPDATE mlas_goto_point SET description = ? WHERE goto_point_id = ?; ";

        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            Stmt updateStmt = amlDb.prepare(sql);
            try {
                updateStmt.bind(1, description);
                updateStmt.bind(2, pointId);
                updateStmt.step();
            } finally {
                updateStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("updatePointDescription - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same SRID handling as insertPoint: WGS84 input is stored directly, any other SRID is
     * converted to WGS84 with Transform.
     */
    public void updatePointGeometry(int pointId, Point mapMovePoint, int sourceSrid) {
        if (mapMovePoint == null) {
            throw new IllegalArgumentException("Map move point cannot be a null reference.");
        }

        String sql;
        if (sourceSrid == SpatialReferenceSystem.WGS84.srid) {
            sql = "UPDATE mlas_goto_point SET Geometry = GeomFromWKB(?, ?) WHERE goto_point_id = ?; ";
        } else {
            sql = String.format(
                    Locale.ENGLISH,
                    "UPDATE mlas_goto_point SET Geometry = Transform(GeomFromWKB(?, ?), %1$d) WHERE goto_point_id = ?; ",
                    SpatialReferenceSystem.WGS84.srid
            );

        }

        AMLDatabase amlDb = AMLDatabase.getInstance();
        try {
            Stmt updateStmt = amlDb.prepare(sql);
            try {
                WKBWriter wkbWriter = new WKBWriter(2);
                updateStmt.bind(1, wkbWriter.write(mapMovePoint));
                updateStmt.bind(2, sourceSrid);
                updateStmt.bind(3, pointId);

                updateStmt.step();
            } finally {
                updateStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("updatePointGeometry - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets the flag of a single point; true is stored as 1 and false as 0, matching the visible=1
     * filter in getVisiblePointCount.
     */
    public void updatePointVisible(int pointId, boolean visible) {
        String sql = "UPDATE mlas_goto_point SET visible = ? WHERE goto_point_id = ?; ";

        AMLDatabase db = AMLDatabase.getInstance();
        try {
            Stmt updateStmt = db.prepare(sql);
            int visibleFlag = visible == false ? 0 : 1;
            try {
                updateStmt.bind(1, visibleFlag);
                updateStmt.bind(2, pointId);
                updateStmt.step();
            } finally {
                updateStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("updatePointVisible - DorvoZaException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Reads the first row of mlas_goto_config; returns null when the table has no row or the
     * column is null.
     */
    public Integer getSelectedPointId() {
        try {
            String sql = "SELECT selected_goto_point_id FROM mlas_goto_config ";

            AMLDatabase amlDb = AMLDatabase.getInstance();

            Stmt selectStmt = amlDb.prepare(sql);
            try {
                if (selectStmt.step()) {
                    if (selectStmt.column(0) != null) {
                        return selectStmt.column_int(0);
                    }
                }
            } finally {
                selectStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("getSelectedPointId() - DorvoZaException", ex);
        }
        return null;
    }

    /**
     * Public entry that fetches the shared database and delegates; deleteAllPoints calls the
     * private overload directly with its own handle.
     */
    public void setSelectedPointId(Integer pointId) {
        AMLDatabase amlDb = AMLDatabase.getInstance();
        setSelectedPointId(amlDb, pointId);
    }

    /**
     * Updates every row of mlas_goto_config, since there is no WHERE clause; if that table is
     * empty nothing is stored and getSelectedPointId keeps returning null.
     */
    private void setSelectedPointId(AMLDatabase amlDb, Integer pointId) {
        try {
            String sql = "UPDATE mlas_goto_config SET selected_goto_point_id = ? ";

            Stmt updateStmt = amlDb.prepare(sql);
            try {
                // A null pointId takes the index-only bind, which is how deleteAllPoints clears
                // the selection.
                if (pointId != null) {
                    updateStmt.bind(1, pointId.intValue());
                } else {
                    updateStmt.bind(1);
                }

                updateStmt.step();
            } finally {
                updateStmt.close();
            }
        } catch (dorvoza.Exception ex) {
            throw new IllegalStateException("setSelectedPoint - DorvoZaException: " + ex.getMessage(), ex);
        }
    }
}
