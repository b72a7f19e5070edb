/*
 * Holds the changeable view state of a map surface (center in map units, a scale index into the
 * reference system's resolution list, and the canvas size in pixels) and converts between screen
 * pixels, map units, meters, and tile or meta tile indices. Each change of center or scale in the
 * setters and the two copying constructors goes through recountTiles. It first recomputes the map
 * size of one tile, then caches the grid size and the range of tile columns and rows to draw
 * around the center. Tile rows count either upward from the full extent's bottom or downward from
 * its top, as the reference system's vertical alignment flag decides, and the tile and extent
 * methods consult that flag. Center and scale listeners are called directly from the setters, in
 * registration order.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Class which store settings of a map surface. This means: center, scale, canvas and anything
 * which describes the current state of map and can be changed by map operation.
 */
public class MapViewSettings {
   /**
    * Half the side, in meters, of the square that getScaleIndexOffsetForOneKilometerExtent places
    * around the center; mapOffsetFromMeterOffset converts it to map units first.
    */
   private static final double HALF_OF_ONE_KILOMETER = 500d;
   static final String TAG = MapViewSettings.class.getSimpleName();
   static final boolean DEBUG = false; 
   
   /**
    * Index into the reference system's resolution list; getScaleResolution turns it into map units
    * per screen pixel.
    */
   private int scaleIndex;
   /**
    * Map coordinates shown at the canvas center; the setters here assign a new MapPoint rather
    * than changing the existing one.
    */
   private MapPoint realCenter;
   /**
    * Converts PL1992 meter vectors into the map's SRS; null when the map uses PL1992 or no
    * reference system is set, and then meters pass through unchanged.
    */
   private final SRSTransformation meterToRealTransform;
   /**
    * Cached size of the whole full extent in tiles at the current scale, rounded up; refreshed by
    * recountTiles.
    */
   private int xTiles;
   private int yTiles;
   /**
    * Cached tile row and column bounds around the center, copied by recountTiles from the
    * drawn-tile getters.
    */
   private int tileNeededToTopOfCenter;
   private int tileNeededToBottomOfCenter;
   private int tileNeededToLeftOfCenter;
   private int tileNeededToRightOfCenter;
   /**
    * Map units covered by one tile side at the current scale: 256 px at 2 units per px gives 512.
    * The tile getters divide by it, so recountTiles sets it before calling them.
    */
   private double tileActualSize;
   

   public final float xdpi;
   public final int canvasHeight;
   public final int canvasWidth;
   public final int tileSize;
   /**
    * Meta tile side in tiles, 2 or 4 depending on device memory, fixed for the instance.
    */
   public final int metaTileSize;
   public final DisplayMetrics metrics;
   
   /**
    * Plain lists: a listener added twice is called twice, and one remove call drops a single
    * occurrence.
    */
   private final ArrayList<OnRealCenterChangeListener> onRealCenterChangeListeners = new ArrayList<MapViewSettings.OnRealCenterChangeListener>();
   private final ArrayList<OnScaleChangeListener> onScaleChangeListeners = new ArrayList<MapViewSettings.OnScaleChangeListener>();
   
   private final MapReferenceSystem mapSystem;
   
   /**
    * Builds settings from canvas and display data only. The center is the placeholder (-1, -1),
    * the scale index is 0, and neither a reference system nor a meter transform is assigned, so
    * tile values are not computed here.
    */
   public MapViewSettings(float xdpi, DisplayMetrics metrics, int canvasWidth, int canvasHeight) {
      if (canvasWidth <= 0) {
         throw new IllegalArgumentException("Canvas cannot have non-positive width.");
      }
      
      if (canvasHeight <= 0) {
         throw new IllegalArgumentException("Canvas cannot have non-positive height.");
      }
      
      this.canvasWidth = canvasWidth;
      this.canvasHeight = canvasHeight;
      this.xdpi = xdpi;
      this.metrics = metrics;
      
      this.tileSize = 256;
      this.metaTileSize = getMetaTileSize();
      
      this.realCenter = new MapPoint(-1, -1);
      this.scaleIndex = 0;
      this.meterToRealTransform = null;
      this.mapSystem = null;
   }
   
   /**
    * Carries the reference system, center and scale of orig over to a new canvas size. orig must
    * hold a reference system, since getSRS is called on it. recountTiles runs while both listener
    * lists are still empty, so its scale notification reaches no one.
    */
   public MapViewSettings(MapViewSettings orig, float xdpi, DisplayMetrics metrics, int canvasWidth, int canvasHeight) {
      this.mapSystem = orig.mapSystem;
      this.canvasWidth = canvasWidth;
      this.canvasHeight = canvasHeight;
      this.xdpi = xdpi;
      this.metrics = metrics;
      
      this.tileSize = 256;
      this.metaTileSize = getMetaTileSize();
      
      this.realCenter = new MapPoint(orig.realCenter);
      this.scaleIndex = orig.scaleIndex;
      
      // The transform is built only for systems other than PL1992; with PL1992, meter values are
      // used as map units directly.
      if (mapSystem.getSRS() != SpatialReferenceSystem.PL1992) {
         this.meterToRealTransform = new SRSTransformation(SpatialReferenceSystem.PL1992, mapSystem.getSRS());
      } else {
         this.meterToRealTransform = null;
      }
      
      recountTiles();
   }

   /**
    * Keeps the canvas and display data of orig but switches to another reference system; center
    * and scale are reset to (-1, -1) and index 0 rather than taken from orig.
    */
   public MapViewSettings(MapViewSettings orig, MapReferenceSystem mapRefSys) {
      this.mapSystem = mapRefSys;
      this.canvasWidth = orig.canvasWidth;
      this.canvasHeight = orig.canvasHeight;
      this.xdpi = orig.xdpi;
      this.metrics = orig.metrics;
      
      this.tileSize = 256;
      this.metaTileSize = getMetaTileSize();
      
      this.realCenter = new MapPoint(-1, -1);
      this.scaleIndex = 0;
      
      if (mapSystem.getSRS() != SpatialReferenceSystem.PL1992) {
         this.meterToRealTransform = new SRSTransformation(SpatialReferenceSystem.PL1992, mapSystem.getSRS());
      } else {
         this.meterToRealTransform = null;
      }
      
      recountTiles();
   }

   /**
    * Memory class above 100 gives 4, otherwise 2: 128 gives 4, while exactly 100 or 64 give 2.
    */
   public static int getMetaTileSize() {
      int memoryClass = DeviceMemoryClass.getInstance().getMemoryClass();
      
      if (memoryClass > 100) {
         return 4;
      } else {
         return 2;
      }
   }
   
   public MapReferenceSystem getMapReferenceSystem() {
      return mapSystem;
   }
   
   public int getMinLevelToDrawScaleBar() {
       return mapSystem.getMinScaleDrawing();
   }
   
   /**
    * Half the canvas size converted to map units on each side of the center. Canvas 800x600 at 2
    * units per px around (1000, 2000) gives (200, 1400) to (1800, 2600).
    */
   public MapExtent getMapExtentOfCanvas() {
       double realWidth = mapOffsetFromScreenOffset(canvasWidth) / 2;
       double realHeight = mapOffsetFromScreenOffset(canvasHeight) / 2;
       return new MapExtent(
                   realCenter.x - realWidth,
                   realCenter.y - realHeight,
                   realCenter.x + realWidth,
                   realCenter.y + realHeight);
   }
   
   /**
    * Returns the stored instance itself, so a reference held across a setter call still shows the
    * old center.
    */
   public MapPoint getMapCenter()
   {
      return realCenter;
   }
   
   /**
    * Function calculate offset of defined coordinates (screen coordinates) from center of canvas
    * @return PointF, offset of the center of canvas from the given coordinates
    */
   public PointF getOffsetFromScreenCenter(float x, float y) {
      // create Point from get x, y screen coordinates
      return new PointF(canvasWidth / 2.0f - x, canvasHeight / 2.0f - y);
   }
   
   public int getScaleIndex() {
      return scaleIndex;
   }
   
   /**
    * Uses float halves, so an odd width such as 801 gives 400.5.
    */
   public PointF getScreenCenter()
   {
	   return new PointF(this.canvasWidth / 2.0f, this.canvasHeight / 2.0f);
   }
   
   /**
    * Pixel offset from the canvas center scaled into map units. Canvas 800x600, 2 units per px,
    * center (1000, 2000): a tap at (500, 200) gives offsets (100, -100) and map point (1200,
    * 2200).
    */
   public MapPoint mapCoordsFromScreenCoords(float x, float y) {
      PointF center = getScreenCenter();
      float mX = x - center.x;
      float mY = y - center.y;
      
      // Screen y grows downward while map y grows upward, hence the subtraction for y.
      return new MapPoint(realCenter.x + mapOffsetFromScreenOffset(mX), realCenter.y - mapOffsetFromScreenOffset(mY));
   }
   
   public MapPoint mapCoordsFromScreenCoords(PointF point) {
	   return mapCoordsFromScreenCoords(point.x, point.y);
   }

   /**
    * Converts a length in meters to map units; without a transform the value is returned as is.
    */
   public double mapOffsetFromMeterOffset(double meterVal) {
      double result = meterVal;
      
      if (meterToRealTransform != null) {
        // A horizontal vector of the given length is transformed and only its x component kept,
        // and callers apply that result to vertical lengths as well.
        MapPoint meterPoint = new MapPoint(meterVal, 0);
        result = meterToRealTransform.transformVector(meterPoint).x;
      }

      return result;
   }
   
   /**
    * Linear in the current resolution: 100 px at 2 units per px gives 200 map units.
    */
   public double mapOffsetFromScreenOffset(float px) {
      return px * mapSystem.getScaleResolution(scaleIndex);
   }
   
   
   /**
    * Takes map coords and transforms them to a point on the screen
    */
    public PointF screenCoordsFromMapCoords(double x, double y) {
       // Inverse of mapCoordsFromScreenCoords, done by finding the canvas's left and top edges in
       // map units.
       final int res = scaleIndex;
       // Canvas halves use integer division here (801 gives 400). With center (1000, 2000), 2
       // units per px and canvas 800x600, krawedzL is 200 and krawedzD is 2600.
       double krawedzL = realCenter.x - (canvasWidth/2)*mapSystem.getScaleResolution(res);
       double krawedzD = realCenter.y + (canvasHeight/2)*mapSystem.getScaleResolution(res);

       // Continuing the example, map point (1200, 2200) gives pixel ((1200-200)/2, (2600-2200)/2)
       // = (500, 200), the tap point the forward conversion started from.
       double px = (x-krawedzL)/mapSystem.getScaleResolution(res); 
       double py = (krawedzD-y)/mapSystem.getScaleResolution(res);
       
       return new PointF((float)px, (float)py);
   }

    /**
     * Function return Rect with offset and size of child metatile in parent metatile
     * 
     * @param childTile TileUrl of second child tile
     * @param parentTile TileUrl of first parent tile
     * @return Rect, object with left-right and top-bottom offset pixels
     */
    public Rect getScreenOffsetOfChildMetaTile(final TileUrl childTile, final TileUrl parentTile, final int metaTileSize) {
        // The parent's side in pixels is tileSize times the meta tile size, e.g. 256 * 4 = 1024.
        return getScreenOffsetWithTileSize(childTile, parentTile, this.tileSize * metaTileSize);
    }

    /**
     * Splits the parent's side into equal slots, one per child column or row, and returns the
     * child's slot in pixels.
     */
    private Rect getScreenOffsetWithTileSize(final TileUrl childTile, final TileUrl parentTile, final int topZoomTilSize) {
        // number of child tiles along one side of the parent tile
        final int diffZoom = (int) Math.pow(2, childTile.getZoom() - parentTile.getZoom());

        // Now we need to know if childTile is a first, second (etc.) meta tile
        final int xOffset = childTile.getTileX() % diffZoom;
        // Modulo gives the child's column and row inside the parent's block of children, for
        // non-negative tile indices.
        final int yOffset = childTile.getTileY() % diffZoom;

        // we need to find out proportion of each element
        final int xRect=(int) ((xOffset * topZoomTilSize) / (float) diffZoom);
        // Child zoom 5 under parent zoom 3 gives 4 slots per side; child x 13 gives slot 1, so
        // left is 1*256/4 = 64 for a 256 px parent.
        final int yRect=(int) ((yOffset * topZoomTilSize) / (float) diffZoom);

        // Right and bottom edges come from the next slot's start (128 in the example), so
        // neighbouring slots meet without gaps when the size does not divide evenly.
        final int xRectByTile = (int) (((xOffset + 1) * topZoomTilSize) / (float) diffZoom);
        final int yRectByTile = (int) (((yOffset + 1) * topZoomTilSize) / (float) diffZoom);

        return new Rect(xRect, yRect, xRectByTile, yRectByTile);
    }

    /**
     * Function return Rect with offset and size of child tile in parent tile
     * 
     * @param childTile TileUrl of second child tile
     * @param parentTile TileUrl of first parent tile
     * @return Rect, object with left-right and top-bottom offset pixels
     */
    public Rect getScreenOffsetOfChildTile(final TileUrl childTile, final TileUrl parentTile) {
        return getScreenOffsetWithTileSize(childTile, parentTile, this.tileSize);
    }
    
    /**
     * Pixel position of tile (x, y)'s top-left corner when the map is centered on (realX, realY).
     * It relies on tileActualSize from the last recountTiles.
     */
    public Point screenCoordsOfTile(int x, int y, double realX, double realY)
    {
       double actualScaleRes = mapSystem.getScaleResolution(scaleIndex);
       // Map distance from the full extent's left edge to the canvas's left edge. With minX 0,
       // realX 1000, 2 units per px and width 800, it is 200; tile x 1 of side 512 then starts at
       // (512-200)/2 = 156 px.
       double actualLeft = realX - mapSystem.getFullExtent().getMinX() - (canvasWidth/2)*actualScaleRes;
       double newLeft = ((x * tileActualSize) - actualLeft) / actualScaleRes;
       
       double newTop;
       // With the flag set, rows count upward from minY, so a tile's top edge lies (y+1) tiles
       // above minY. Otherwise rows count downward from maxY and the top edge is y tiles below it.
       if(mapSystem.getVerticalTilesAlignment())
       {
          double actualTop = realY - mapSystem.getFullExtent().getMinY() + (canvasHeight/2)*actualScaleRes;
          newTop = (actualTop - ((y+1) * tileActualSize)) / actualScaleRes;
       }
       else
       {
          double actualTop = mapSystem.getFullExtent().getMaxY() - realY - (canvasHeight/2)*actualScaleRes;
          newTop = ((y * tileActualSize) - actualTop) / actualScaleRes;
       }
       
       // Rounded to the nearest pixel rather than truncated.
       return new Point((int)Math.round(newLeft), (int)Math.round(newTop));
    }

    /**
     * 100 map units at 2 units per px gives 50 px.
     */
    public double screenOffsetFromMapOffset(double realVal) {
       return realVal / mapSystem.getScaleResolution(scaleIndex);
    }

    /**
     * Meters go to map units through the transform, then to pixels at the current scale.
     */
    public double screenOffsetFromMeterOffset(double meterVal) {
       return screenOffsetFromMapOffset(mapOffsetFromMeterOffset(meterVal));
    }
    
   /**
    * change the center of drawing and notify listeners
    */
    public boolean setMapCenter(double x, double y) {
      // Returns false and changes nothing when the point equals the current center or lies outside
      // the full extent; edges count as inside.
      boolean changed = false;
      
      if ((realCenter.x != x) || (realCenter.y != y)) {
          if ( (x <= mapSystem.getFullExtent().getMaxX()) &&
                  (x >= mapSystem.getFullExtent().getMinX()) &&
                  (y >= mapSystem.getFullExtent().getMinY()) &&
                  (y <= mapSystem.getFullExtent().getMaxY()))
          {
             realCenter = new MapPoint(x, y);
             // Tile bounds are refreshed before center listeners run, so listeners read values for
             // the new center. recountTiles also notifies scale listeners, with the unchanged
             // index.
             recountTiles();
             raiseOnRealCenterChange(realCenter);
             changed = true;
          }
      }
      
      return changed;
   }

    /**
     * Change map center and map scale index in one transaction
     */
    public boolean setMapCenterAndScaleIndex(double x, double y, int scaleIndex) {
        // The point is not compared with the full extent here, and the index is stored as given.
        boolean changed = false;

        // A change of either value alone is enough; center listeners are notified even when only
        // the scale changed.
        if ((realCenter.x != x) || (realCenter.y != y) || this.scaleIndex != scaleIndex) {
            realCenter = new MapPoint(x, y);
            this.scaleIndex = scaleIndex;

            recountTiles();
            raiseOnRealCenterChange(realCenter);
            changed = true;
        }

        return changed;
    }
    
    /**
     * Valid indices run from 0 to getMaxScaleIndex inclusive. Setting the current index returns at
     * once, without the range check or any notification. Center listeners are not called here.
     */
    public void setScaleIndex(int res) {
       if(scaleIndex != res) {
           
           if (res < 0 || res > mapSystem.getMaxScaleIndex()) {
               throw new IllegalArgumentException(String.format("New scale index (%d) is out of range", res));
           }
           
           scaleIndex = res;
           recountTiles();
       }
    }
    
    /**
     * Column and row of the tile under the center, measured from minX and from minY or maxY as the
     * alignment flag decides.
     */
    public TileUrl getCenterTile()
    {
       double x = (realCenter.x-mapSystem.getFullExtent().getMinX())/tileActualSize;
       double y;
       if(mapSystem.getVerticalTilesAlignment())
          y = (realCenter.y-mapSystem.getFullExtent().getMinY())/tileActualSize;
       else
          y = (mapSystem.getFullExtent().getMaxY()-realCenter.y)/tileActualSize;
       
       // The cast truncates: 7.9 tile widths from minX gives column 7.
       return new TileUrl(scaleIndex,(int)x,(int)y);
    }

    /**
     * Uses the resolution of the tile's own zoom rather than the current scale. At 2 units per px
     * a tile spans 512 units, so column 3 with minX 0 spans 1536 to 2048.
     */
    public MapExtent calculateExtentOfTile(TileUrl url) {	
        MapExtent tileExtent = new MapExtent();

        double tileActualSize = tileSize * mapSystem.getScaleResolution(url.getZoom());

        if(mapSystem.getVerticalTilesAlignment()) {
            tileExtent.setMinY(mapSystem.getFullExtent().getMinY() + url.getTileY() * tileActualSize);
        } else {
            // Rows counted downward from maxY: with maxY 10000, row 0 spans 9488 to 10000.
            tileExtent.setMinY(mapSystem.getFullExtent().getMaxY() - (url.getTileY() + 1) * tileActualSize);
        }

        tileExtent.setMinX(url.getTileX() * tileActualSize + mapSystem.getFullExtent().getMinX());
        tileExtent.setMaxX(tileExtent.getMinX() + tileActualSize);
        tileExtent.setMaxY(tileExtent.getMinY() + tileActualSize);

        return tileExtent;
    }

	/**
	 * 800 px gives ceil(800 * 1.5 / 256) = ceil(4.6875) = 5 tiles.
	 */
	private int tilesInScreenWidth(int screenWidth) {
		// Screen width is enlarged by "*3/2" so the tiles cover more than the visible area
		return (int) Math.ceil(screenWidth * 3.0/2 / tileSize);
	}

	private int tilesInScreenHeight(int screenHeight) {
		// Screen height is enlarged by "*3/2" so the tiles cover more than the visible area
		return (int) Math.ceil(screenHeight * 3.0/2 / tileSize);
	}
	/**
	 * Center column plus half the widened width count, halved by integer division. Center at 7.3
	 * columns with 5 tiles across gives 7 + 2 = 9; getLeftmostDrawnTileX gives 7 - 2 = 5.
	 */
	public int getRightmostDrawnTileX()
	{
		double actualCenterX = (realCenter.x - mapSystem.getFullExtent().getMinX()) / tileActualSize;

		return (int)actualCenterX + tilesInScreenWidth(canvasWidth) / 2;
	}

	public int getLeftmostDrawnTileX()
	{
		double actualCenterX = (realCenter.x - mapSystem.getFullExtent().getMinX()) / tileActualSize;

		return (int)actualCenterX - tilesInScreenWidth(canvasWidth) / 2;
	}

	/**
	 * Returns the largest row index to draw, which lies above the center only when rows count
	 * upward.
	 */
	public int getHighestDrawnTileY()
	{
		double actualCenterY;
		if(mapSystem.getVerticalTilesAlignment())
			actualCenterY = (realCenter.y - mapSystem.getFullExtent().getMinY()) / tileActualSize;
		else
			actualCenterY = (mapSystem.getFullExtent().getMaxY() - realCenter.y) / tileActualSize;

		// The sum is cast after adding, while getLowestDrawnTileY casts the center first. Center
		// 7.3 with 4 rows gives (int)(2 + 7.3) = 9 here and 7 - 2 = 5 there.
		return (int)(tilesInScreenHeight(canvasHeight) / 2 + actualCenterY);
	}

	public int getLowestDrawnTileY()
	{
		double actualCenterY;
		if(mapSystem.getVerticalTilesAlignment())
			actualCenterY = (realCenter.y - mapSystem.getFullExtent().getMinY()) / tileActualSize;
		else
			actualCenterY = (mapSystem.getFullExtent().getMaxY() - realCenter.y) / tileActualSize;

		return (int)actualCenterY - tilesInScreenHeight(canvasHeight) / 2;
	}

	/**
	 * Truncates, unlike getHeightTilesNumber, which rounds up. A height of 10000 at 512 units per
	 * tile gives 19 here and 20 there.
	 */
	public int getYTilesCount()
	{
		return (int)((mapSystem.getFullExtent().getMaxY()- mapSystem.getFullExtent().getMinY()) / (mapSystem.getScaleResolution(scaleIndex) * tileSize));
	}

	/**
	 * Offsets run within the meta tile from its first tile. With the flag set, y offset 0 is
	 * mapped to the meta tile's highest row. Meta (2, 3) of size 4 with offsets (1, 0) gives (9,
	 * 15) with the flag and (9, 12) without.
	 */
	public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl, int xTileOffset, int yTileOffset, int metaTileSize) {
	    if (mapSystem.getVerticalTilesAlignment()) {
	        return new TileUrl(
	                metaTileUrl.getZoom(),
	                metaTileUrl.getTileX() * metaTileSize + xTileOffset, 
	                metaTileUrl.getTileY() * metaTileSize + (metaTileSize - (yTileOffset + 1)));
	    } else {
	        return new TileUrl(metaTileUrl.getZoom(), metaTileUrl.getTileX() * metaTileSize + xTileOffset, metaTileUrl.getTileY() * metaTileSize + yTileOffset);
	    }
	}

	/**
	 * Integer division maps a tile to its ancestor: zoom 5 tile (13, 10) at parent zoom 3 gives
	 * scale 4 and (3, 2). The same zoom gives an equal tile.
	 */
	public TileUrl calculateParentTileUrlFromTile(TileUrl tileUrl, final int maxParentZoomLevel) {

        TileUrl result;

        // Returns null when the requested parent zoom is finer than the tile's own zoom.
        if (maxParentZoomLevel > tileUrl.getZoom()) {
            result = null;
        } else {
            final int scale = (int) Math.pow(2, tileUrl.getZoom() - maxParentZoomLevel);
            result = new TileUrl(maxParentZoomLevel, tileUrl.getTileX() / scale, tileUrl.getTileY() / scale);
        }

        return result;
	}
	
	public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl, int xTileOffset, int yTileOffset) {
	    return calculateTileUrlFromMetaTile(metaTileUrl, xTileOffset, yTileOffset, metaTileSize);
	}
	
	public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl) {
        return calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
    }

    /**
     * Integer division groups metaTileSize tiles per meta tile: tile 13 with size 4 falls in meta
     * tile 3.
     */
    public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl, final int metaTileSize) {
        int metaX = metaTileOfTileX(tileUrl.getTileX(), metaTileSize);
        int metaY = metaTileOfTileY(tileUrl.getTileY(), metaTileSize);
        return new TileUrl(tileUrl.getZoom(), metaX, metaY);
    }

    /**
     * Columns times rows of the half-open ranges that MapTileExtent builds with metaTileSize as
     * its cell size in pixels.
     */
    public int calculateMetaTileCountForExtentAndScale(MapExtent extent, int scale, int metaTileSize) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, metaTileSize);
        return (tileExtent.getRightX() - tileExtent.getLeftX()) * (tileExtent.getTopY() - tileExtent.getBottomY());
    }

    public int calculateTileCountForExtentAndScale(MapExtent extent, int scale) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, tileSize);
        return (tileExtent.getRightX() - tileExtent.getLeftX()) * (tileExtent.getTopY() - tileExtent.getBottomY());
    }

    public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(MapExtent extent, int scale, int metaTileSize) {
        return calculateTileUrlsForExtentAndScale(extent, scale, metaTileSize);
    }

    /**
     * @return List of all normal TileUrls for extent and scale
     */
    public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int scale) {
        return calculateTileUrlsForExtentAndScale(extent, scale, tileSize);
    }

    /**
     * Lists every tile of the half-open column and row ranges. The capacity equals the final
     * count, so the list never grows.
     */
    private List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int scale, int tileSize) {
        MapTileExtent tileExtent = new MapTileExtent(extent, scale, tileSize);
        
        int wTiles = tileExtent.getRightX() - tileExtent.getLeftX();
        int hTiles = tileExtent.getTopY() - tileExtent.getBottomY();
        
        List<TileUrl> tileUrls = new ArrayList<TileUrl>(wTiles * hTiles);
        
        // Columns form the outer loop, so the list runs column by column, each column from its
        // lowest row index upward.
        for (int x = tileExtent.getLeftX(); x < tileExtent.getRightX(); x++) {
            for (int y = tileExtent.getBottomY(); y < tileExtent.getTopY(); y++) {
                tileUrls.add(new TileUrl(scale, x, y));
            }
        }
        
        return tileUrls;
    }   

    public MapExtent calculateExtentOfMetaTile(TileUrl tileUrl) {
        return calculateExtentOfMetaTile(tileUrl, metaTileSize);
    }

    /**
     * Like calculateExtentOfTile, but each side spans tileSize * metaTileSize pixels at the meta
     * tile's zoom: at 2 units per px and size 2, that is 1024 units.
     */
    public MapExtent calculateExtentOfMetaTile(TileUrl tileUrl, final int metaTileSize) {
        MapExtent metaTileExtent = new MapExtent();

        int metaX = tileUrl.getTileX();
        int metaY = tileUrl.getTileY();

        double metaTileActualSize = this.tileSize * metaTileSize * mapSystem.getScaleResolution(tileUrl.getZoom());

        if (mapSystem.getVerticalTilesAlignment()) {
            metaTileExtent.setMinY(metaY * metaTileActualSize + mapSystem.getFullExtent().getMinY());
        } else {
            metaTileExtent.setMinY(mapSystem.getFullExtent().getMaxY() - (metaY + 1) * metaTileActualSize);
        }

        metaTileExtent.setMinX(metaX * metaTileActualSize + mapSystem.getFullExtent().getMinX());
        metaTileExtent.setMaxX(metaTileExtent.getMinX() + metaTileActualSize);
        metaTileExtent.setMaxY(metaTileExtent.getMinY() + metaTileActualSize);

        return metaTileExtent;
    }

	/**
	 * Same computation as getMapExtentOfCanvas.
	 */
	public MapExtent getMapExtent()
	{
		double realWidth = mapOffsetFromScreenOffset(canvasWidth) / 2;
		double realHeight = mapOffsetFromScreenOffset(canvasHeight) / 2;

		return new MapExtent(realCenter.x - realWidth, realCenter.y - realHeight, realCenter.x + realWidth, realCenter.y + realHeight);
	}

	/**
	 * Integer division truncates toward zero, so -1 falls in meta tile 0 together with 0 to
	 * metaTileSize - 1.
	 */
	public int metaTileOfTileX(int tileX, int metaTileSize)
    {
       return tileX / metaTileSize;
    }

    public int metaTileOfTileY(int tileY, int metaTileSize)
    {
       return tileY / metaTileSize;
    }
	/**
	 * Rounds up, so a partial column at the extent's edge counts as a whole one.
	 */
	public int getWitdhTilesNumber() {
		return (int) (Math.ceil(mapSystem.getFullExtent().getWidth() / tileActualSize));
	}

	public int getHeightTilesNumber() {
		return (int)(Math.ceil(mapSystem.getFullExtent().getHeight() / tileActualSize));
	}

	/**
	 * choose best scale index for this scale
	 * 
	 * @param desiredScale
	 * @return best scale index to current canvas
	 */
	public int getScaleIndexForScaleValue(double desiredScale) {
	    // Walks the resolutions while they are not below the desired value, which requires
	    // resolutions that fall as the index grows. An exact match returns at once. Otherwise the
	    // last index with a larger resolution and the one after it are compared.
	    int pickedIndex = 0;
	    
	    while (pickedIndex <= mapSystem.getMaxScaleIndex()) {
	        if (desiredScale == mapSystem.getScaleResolution(pickedIndex)) {
	            return pickedIndex;
	        }
	        
	        if (desiredScale > mapSystem.getScaleResolution(pickedIndex)) {
	            break;
	        }
	        
	        pickedIndex++;
	    }
	    
	    // With resolutions [8, 4, 2, 1], a desired 10 stops at index 0 and stays 0. A desired 0.5
	    // runs past the end, giving 4 and then the last index, 3.
	    if (pickedIndex <= 0) {
	        //desired scale is larger than the resolution of the first scale index
	        pickedIndex = 0;
	    } else {
	        pickedIndex = pickedIndex - 1;

	        if (pickedIndex < mapSystem.getMaxScaleIndex()) {
	            //decide if picked one or the one above is more appropriate
	            double pickedScale = mapSystem.getScaleResolution(pickedIndex);
	            double nextScale = mapSystem.getScaleResolution(pickedIndex + 1);

	            double nextDiff = desiredScale - nextScale;
	            double pickedDiff = pickedScale - desiredScale;

	            // Desired 3 between 4 (index 1) and 2 (index 2) differs by 1 from each; ties keep
	            // the coarser index 1. Desired 2.5 is closer to 2 and gives index 2.
	            if (nextDiff < pickedDiff) {
	                pickedIndex = Math.max(0, pickedIndex + 1);
	            } else {
	                pickedIndex = Math.max(0, pickedIndex);
	            }
	        }
	    }

	    return pickedIndex;
	}

	   /**
	     * Calculates scaleIndex for certain MapExtent and screen size (always best zoom for any point in Extent) 
	     * 
	     * @param newExtent
	     * @return proper scaleIndex for certain Extent 
	     */
	    public int getScaleIndexForExtent (MapExtent newExtent) {
	        int index;  //loop variable
	        
	        if (newExtent == null) {
	            throw new IllegalArgumentException("Extent cannot be a null value.");
	        }
	        
	        // Finds the finest index whose resolution still fits the extent's height in
	        // canvasHeight pixels, does the same for width, and keeps the coarser of the two so
	        // both dimensions fit.
	        double extW = newExtent.getWidth();
	        double extH = newExtent.getHeight();

	        //decide what scale will fit better (Horizontal or Vertical)
	        double mapToScreenFactor = extH / canvasHeight;

	        // picking scale factor and zoom for vertical
	        for (index = 0; index <= mapSystem.getMaxScaleIndex(); index++) {
	            // The first resolution below the needed units per pixel ends the search, and the
	            // index before it is the last one that fits. A loop that never breaks leaves index
	            // at max + 1, giving the last index.
	            if (mapToScreenFactor > mapSystem.getScaleResolution(index)) {
	                break;
	            }
	        }

	        int scaleV = index - 1;
	        
	        // picking scale factor and zoom for horizontal
	        mapToScreenFactor = extW / canvasWidth;

	        for (index = 0; index <= mapSystem.getMaxScaleIndex(); index++) {
	            if (mapToScreenFactor > mapSystem.getScaleResolution(index)) {
	                break;
	            }
	        }

	        // Canvas 800x600, extent 3000x1000, resolutions [8, 4, 2, 1]: height needs 1.67 units
	        // per px, giving 2, and width needs 3.75, giving 1. The result 1 shows 3200 units
	        // across. A factor above the first resolution gives -1, which the final max raises to
	        // 0.
	        int scaleH = index - 1;

	        //pick the one that is smaller because it will be more appropriate
	        return Math.max(0, scaleV < scaleH ? scaleV : scaleH);
	    }

	    public int getTileNeededToTopOfCenter()
	    {
			return tileNeededToTopOfCenter;
	    }
	    
	    public int getTileNeededToLeftOfCenter()
	    {
			return tileNeededToLeftOfCenter;
	    }

	    public int getTileNeededToBottomOfCenter()
	    {
			return tileNeededToBottomOfCenter;
	    }
	    
	    public int getTileNeededToRightOfCenter()
	    {
			return tileNeededToRightOfCenter;
	    }

	    public int getXTiles() {
	       return xTiles;
	    }
	    
	    public int getYTiles() {
	       return yTiles;
	    }
	    
		/**
		 * tileActualSize must come first, since every getter called after it divides by it.
		 */
		private void recountTiles() {
			this.tileActualSize = this.tileSize * mapSystem.getScaleResolution(scaleIndex);
			this.xTiles = getWitdhTilesNumber();
			this.yTiles = getHeightTilesNumber();
			this.tileNeededToTopOfCenter = getHighestDrawnTileY();
			this.tileNeededToLeftOfCenter = getLeftmostDrawnTileX();
			this.tileNeededToBottomOfCenter = getLowestDrawnTileY();
			this.tileNeededToRightOfCenter = getRightmostDrawnTileX();
            // Fires after every recount, including center-only changes and the constructor calls,
            // so scale listeners may receive an unchanged index.
            raiseOnScaleChange(scaleIndex);
		}
		
	    /**
	     * We check how much scaleIndex will be needed to get 1000 meters view
	     */
	    public int getScaleIndexOffsetForOneKilometerExtent() {
	        //transform meters accross one vertical axis to alignment of map
	        double offsetOnMap = mapOffsetFromMeterOffset(HALF_OF_ONE_KILOMETER);
	        
	        //create an extent centered at this map center and sized acording to the needed size
	        MapExtent newExtent = new MapExtent(
	                realCenter.x - offsetOnMap,
	                realCenter.y - offsetOnMap,
	                realCenter.x + offsetOnMap,
	                realCenter.y + offsetOnMap);
	        
	        //get scaleIndex for given extent
	        int newScaleIndex = getScaleIndexForExtent(newExtent);
	        
	        //return difference between the two
	        return newScaleIndex - scaleIndex;
	    }
	    
        /**
         * Receives the scale index after each recount, not only after scale changes.
         */
        public static interface OnScaleChangeListener {
            void onScaleChange(int scaleIndex);
        }

        public void addOnScaleChangeListener(OnScaleChangeListener listener) {

            this.onScaleChangeListeners.add(listener);

        }
        
        /**
         * Listeners run in registration order. Adding or removing a listener from inside a
         * callback makes the ArrayList iterator throw ConcurrentModificationException.
         */
        private void raiseOnScaleChange(int scaleIndex) {
            for (OnScaleChangeListener listener : onScaleChangeListeners) {
                listener.onScaleChange(scaleIndex);
            }
        }
        
        public boolean removeOnScaleChangeListener(OnScaleChangeListener listener) {
            return this.onScaleChangeListeners.remove(listener);
        }
	    
        /**
         * Receives the stored center instance itself.
         */
        public static interface OnRealCenterChangeListener {
            void onRealCenterChange(MapPoint realCenter);
        }

        public void addOnRealCenterChangeListener(OnRealCenterChangeListener listener) {

            this.onRealCenterChangeListeners.add(listener);

        }
        
        private void raiseOnRealCenterChange(MapPoint realCenter) {
            for (OnRealCenterChangeListener listener : onRealCenterChangeListeners) {
                listener.onRealCenterChange(realCenter);
            }
        }
        
        public boolean removeOnRealCenterChangeListener(OnRealCenterChangeListener listener) {
            return this.onRealCenterChangeListeners.remove(listener);
        }
        
        /**
         * Tile column and row ranges covering a map extent at a given scale and cell size in
         * pixels. Left and bottom are inclusive, right and top exclusive. It reads the outer
         * instance's reference system.
         */
        private class MapTileExtent {
            private int topTileY;
            private int bottomTileY;
            private int leftTileX;
            private int rightTileX;
            
            public MapTileExtent(MapExtent extent, int scale, int tileSize) {
                // Multiplying a map distance by this gives a count of cells: 2 units per px with
                // 256 px cells gives 1/512.
                double mapToScreen = 1.0 / (mapSystem.getScaleResolution(scale) * tileSize);
                this.leftTileX = (int)Math.floor((extent.getMinX() - mapSystem.getFullExtent().getMinX()) * mapToScreen);
                // The +1 makes the upper bound exclusive. With minX 0, an extent from 1000 to 2000
                // gives columns 1 to 3 (right 4). A maximum lying exactly on a cell boundary, such
                // as 1536, still adds the cell starting there.
                this.rightTileX = (int)Math.floor((extent.getMaxX() - mapSystem.getFullExtent().getMinX()) * mapToScreen) + 1;
                
                if (mapSystem.getVerticalTilesAlignment()) {
                    this.bottomTileY = (int)Math.floor((extent.getMinY() - mapSystem.getFullExtent().getMinY()) * mapToScreen);
                    this.topTileY = (int)Math.floor((extent.getMaxY() - mapSystem.getFullExtent().getMinY()) * mapToScreen) + 1;
                } else {
                    // When rows count down from maxY, the extent's top edge gives the low row
                    // index and its bottom edge the high one.
                    this.bottomTileY = (int)Math.floor((mapSystem.getFullExtent().getMaxY() - extent.getMaxY()) * mapToScreen);
                    this.topTileY = (int)Math.floor((mapSystem.getFullExtent().getMaxY() - extent.getMinY()) * mapToScreen) + 1;
                }
                // Logs on every construction; the DEBUG flag is not checked here.
                Log.d(TAG, "Top: " + topTileY + ", bottom: " + bottomTileY + ", left: " + leftTileX + ", right: " + rightTileX);
            }

            public int getLeftX() {
                return leftTileX;
            }

            public int getRightX() {
                return rightTileX;
            }

            public int getTopY() {
                return topTileY;
            }
            
            public int getBottomY() {
                return bottomTileY;
            }
        }
}
