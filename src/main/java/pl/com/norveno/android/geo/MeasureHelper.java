/*
 * Measures line lengths and polygon areas in metres, and also does ellipsoid distance, bearing and
 * destination-point maths on WGS 84 coordinates. For length and area, the first vertex is
 * converted to WGS 84 longitude/latitude and used to choose a UTM zone. The whole geometry is then
 * projected into that zone, and planar distance or area is taken there. The ellipsoid and sphere
 * routines work directly on longitude (x) and latitude (y), and share the axis and flattening
 * constants. The formatting helpers turn the metre results into text labels.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;

/**
 * klasa pomocnicza do realizowania obliczen miar na elipsoidzie ze wspolrzednych podanych w ukladzie WGS 84
 *
 */
public class MeasureHelper {
	private static final String MULTIPOLYGON_GEOMETRY_TYPE = "MultiPolygon";
	private static final String POLYGON_GEOMETRY_TYPE = "Polygon";
	private static final String UTM_PROJ = "+proj=utm +zone=%d +ellps=WGS84 +datum=WGS84 +units=m +no_defs";
	private static final String UTM_SOUTH_PROJ = "+proj=utm +zone=%d +south +ellps=WGS84 +datum=WGS84 +units=m +no_defs";
    /**
    Semi-major ellipsoid axis.
    WGS 84 for example.
    */
    final private static double majorRadius = 6378137.0;

    /**
    Flattening of ellipsoid, 1/298.257223563 for WGS84.
    */
    final private static double ellipsoidFlattening = 0.0033528106647474805;

    /**
    Semi-minor ellipsoid axis
    */
    final private static double semiMinorAxis = 6356752.3142;

	public static double measureLineLength(List<Coordinate> coordinates, int srcCrs) {
		// Copies the list into an array and delegates, so the result equals the array overload's.
		return measureLineLength(coordinates.toArray(new Coordinate[coordinates.size()]), srcCrs);
	}

	/**
	 * Pairs the proj4 definition of a UTM zone with its EPSG code, so one lookup feeds both the
	 * transformation and the already-in-zone check.
	 */
	private static class UtmZone {
		private String proj;
		private int epsg;

		public UtmZone(String proj, int epsg) {
			this.proj = proj;
			this.epsg = epsg;
		}

		public String getProj() {
			return proj;
		}

		public int getEpsg() {
			return epsg;
		}
	}

	private static UtmZone getUtmEpsgFromLatLong(double lat, double lng) {
		// Standard 6-degree zone from longitude: for example, lng 21.0 gives floor(201/6)+1 = 34.
		// The exceptions below replace it for southwest Norway (lat 60, lng 5 becomes 32) and for
		// the widened zones between 72 and 84 degrees north.
		int utmZone = (int)Math.floor((180 + lng) / 6) + 1;

		// Deal with special cases
		if(lat >= 56 && lat < 64 && lng >= 3 && lng < 12) {
			utmZone = 32;
		} else if(lat >= 72 && lat < 84) {
			if(lng >= 0 && lng < 9) {
				utmZone = 31;
			} else if(lng >= 9 && lng < 21) {
				utmZone = 33;
			} else if(lng >= 21 && lng < 33) {
				utmZone = 35;
			} else if(lng >= 33 && lng < 42) {
				utmZone = 37;
			}
		}
		// EPSG = '32' + ('6' if lat >= 0 else '7') + '%02d' % (utm_zone)
		int epsg = Integer.valueOf(String.format(Locale.ENGLISH, "32%d%02d", lat >= 0 ? 6 : 7, utmZone));
		String proj;
		if(lat >= 0) {
			proj = String.format(Locale.ENGLISH, UTM_PROJ, utmZone);
		} else {
			proj = String.format(Locale.ENGLISH, UTM_SOUTH_PROJ, utmZone);
		}

		return new UtmZone(proj, epsg);
	}

	public static double measureLineLength(Coordinate[] coordinates, int srcCrs) {
		double result = 0D;
		// Null, empty or single-point input measures 0.
		if (coordinates == null || coordinates.length < 2) {
			return result;
		}
		Coordinate firstPointWgsCoords = coordinates[0];
		// Only the first point is converted, because it alone decides the UTM zone.
		if (srcCrs != SpatialReferenceSystem.WGS84.srid) {
			// przekształcenie do WGS84
			SRSTransformation transformationToWGS = new SRSTransformation(srcCrs, SpatialReferenceSystem.WGS84.srid);
			firstPointWgsCoords = transformationToWGS.getTransformation().transform(firstPointWgsCoords);
		}

		UtmZone utmZone = getUtmEpsgFromLatLong(firstPointWgsCoords.y, firstPointWgsCoords.x);

		Coordinate[] coordinatesUtm;
		// Skips the projection when the input is already in the chosen UTM zone.
		if (srcCrs != utmZone.getEpsg()) {
			SRSTransformation transformation = new SRSTransformation(srcCrs, utmZone.getProj(), utmZone.getEpsg());
			coordinatesUtm = transformation.getTransformation().transform(coordinates);
		} else {
			coordinatesUtm = coordinates;
		}

		// Sums the straight-line segment lengths in projected metres.
		for (int i = 1; i < coordinatesUtm.length; i++) {
			result = result + coordinatesUtm[i].distance(coordinatesUtm[i - 1]);
		}
		return result;
	}

	public static double measurePolygonArea(List<Coordinate> coordinates, int srcCrs) {
		double area = 0D;
		int coordinatesSize = coordinates.size();
		if (coordinatesSize < 3) {
			return area;
		}
		// Closes the ring by appending a copy of the first coordinate to the caller's own list,
		// which is why the size is incremented.
		if (!coordinates.get(0).equals(coordinates.get(coordinatesSize - 1))) {
			coordinates.add(new Coordinate(coordinates.get(0)));
			coordinatesSize++;
		}
		Coordinate[] coords = new Coordinate[coordinatesSize];
		for (int i = 0; i < coordinatesSize; i++) {
			coords[i] = coordinates.get(i);
		}
		GeometryFactory geometryFactory = new GeometryFactory();
		LinearRing linearRing = geometryFactory.createLinearRing(coords);
		// Builds a shell-only polygon with no holes.
		Polygon polygon = new Polygon(linearRing, null, geometryFactory);
		area = measurePolygonArea(polygon, srcCrs);
		return area;
	}

	public static double measurePolygonArea(Geometry polygon, int srcCrs) {
		double area = 0D;
		// Any geometry other than Polygon or MultiPolygon measures 0.
		if (!POLYGON_GEOMETRY_TYPE.equalsIgnoreCase(polygon.getGeometryType()) &&
			!MULTIPOLYGON_GEOMETRY_TYPE.equalsIgnoreCase(polygon.getGeometryType())) {
			return area;
		}
        // Only one vertex is used to choose the zone, even for a MultiPolygon spread over several
        // zones.
        Coordinate firstPointWgsCoords = polygon.getCoordinate();
        if (srcCrs != SpatialReferenceSystem.WGS84.srid) {
            // przekształcenie do WGS84
            SRSTransformation transformationToWGS = new SRSTransformation(srcCrs, SpatialReferenceSystem.WGS84.srid);
            firstPointWgsCoords = transformationToWGS.getTransformation().transform(firstPointWgsCoords);
        }
        UtmZone utmZone = getUtmEpsgFromLatLong(firstPointWgsCoords.y, firstPointWgsCoords.x);

        Geometry polygonUtm;
        if (srcCrs != utmZone.getEpsg()) {
            SRSTransformation transToCea = new SRSTransformation(srcCrs, utmZone.getProj(), utmZone.getEpsg());
            if(POLYGON_GEOMETRY_TYPE.equalsIgnoreCase(polygon.getGeometryType())) {
                polygonUtm = transToCea.getTransformation().transform((Polygon) polygon);
            }
            else {
                polygonUtm = transToCea.getTransformation().transform((MultiPolygon) polygon);
            }
        } else {
        	polygonUtm = polygon;
        }
		// Planar area of the projected geometry, in square metres.
		area = polygonUtm.getArea();
        return area;
    }
    public static double calcDistance(Coordinate coord1, Coordinate coord2){
    	// Identical points return 0 here without entering the iteration.
    	return coord1.x == coord2.x && coord1.y == coord2.y? 0 : calcAzimuthAndDistance(coord1, coord2).distance;
	}

	public static DistanceBearing calcAzimuthAndDistance(Coordinate coord1, Coordinate coord2){
		// if (lon1, lat1) == (lon2, lat2), return 0.0
		if (coord1.x == coord2.x && coord1.y == coord2.y)
			return new DistanceBearing(0.0, 0.0);

		// get lat,lon in radians
		double lat1 = Math.toRadians(coord1.y);
		double lon1 = Math.toRadians(coord1.x);
		double lat2 = Math.toRadians(coord2.y);
		double lon2 = Math.toRadians(coord2.x);

		// compute varibles and use them in the iterative equation below
		double dLon = lon2 - lon1;
		// Reduced latitudes on the auxiliary sphere, derived from the flattening.
		double uLat1 = Math.atan((1 - ellipsoidFlattening) * Math.tan(lat1));
		double uLat2 = Math.atan((1 - ellipsoidFlattening) * Math.tan(lat2));
		double sinU1 = Math.sin(uLat1);
		double cosU1 = Math.cos(uLat1);
		double sinU2 = Math.sin(uLat2);
		double cosU2 = Math.cos(uLat2);
		double lambda = dLon;
		double lambdaP = 2 * Math.PI;

		int iterLimit = 20;
		double sinLambda = 0d, cosLambda = 0d, sinSigma = 0d, cosSigma = 0d, sigma = 0d, sinAlpha = 0d, cosSqAlpha = 0d, cos2SigmaM = 0d, cSquared = 0D;
		// The longitude difference on the auxiliary sphere is refined until it changes by no more
		// than 1e-12. The pre-decrement allows at most 19 passes.
		while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0) {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
				+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = Math.asin(cosU1 * cosU2 * sinLambda / sinSigma);
			cosSqAlpha = Math.cos(sinAlpha) * Math.cos(sinAlpha);
			cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			cSquared = 4 + ellipsoidFlattening * (4 - 3 * cosSqAlpha);
			cSquared = (ellipsoidFlattening / 16) * cosSqAlpha * cSquared;
			lambdaP = lambda;
			lambda = dLon
				+ (1 - cSquared) * ellipsoidFlattening * Math.sin(sinAlpha)
				* (sigma + cSquared * sinSigma
					* (cos2SigmaM + cSquared * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		}
		// When the limit is used up, distance and bearing are both returned as 0 rather than as an
		// unconverged value.
		if (iterLimit == 0) {
			// formula failed to converge
			return new DistanceBearing(0.0, 0.0);
		}

		// Series coefficients A and B correct the spherical arc sigma for the ellipsoid's shape.
		// The distance is then the semi-minor axis times A times the corrected arc.
		double uSquared = cosSqAlpha * (majorRadius * majorRadius - semiMinorAxis * semiMinorAxis) / (semiMinorAxis * semiMinorAxis);
		double A = 1 + (uSquared / 16384) * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
		double B = (uSquared / 1024) * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
		double deltaSigma =
			B
				* sinSigma
				* (cos2SigmaM + (B / 4)
				* (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - (B / 6) * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));

		double dist = semiMinorAxis * A * (sigma - deltaSigma);
		// final bearing, turned back towards the first point
		double fwdAz = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda);

		return new DistanceBearing(dist, fwdAz + Math.PI);
	}

	public static String getLengthWithUnit(double length) {
    	// For example, 1234.5 gives "1.23 km", while 999.6 rounds to "1000 m" because it is still
    	// below the threshold.
    	return length >= 1000 ?
    			String.format(Locale.ENGLISH, "%.2f km", length / 1000) :
    			String.format(Locale.ENGLISH, "%.0f m", length);
    }

    public static String getAreaWithUnit(double area, MeasurementToolSettingsDialog.AreaUnits areaUnit) {
    	// In hectare mode: 1500 gives "0.15 ha", 500 gives "5.00 a" and 5 gives "5 m²". Any other
    	// unit always shows square metres with two decimals.
    	if(MeasurementToolSettingsDialog.AreaUnits.HA.equals(areaUnit)) {
    		return area >= 1000 ?
    				String.format(Locale.ENGLISH, "%.2f ha", area / 10000) :
    					area >= 10 ?
    							String.format(Locale.ENGLISH, "%.2f a", area / 100) :
    								String.format(Locale.ENGLISH, "%.0f m²", area);
    	} else {
    		return String.format(Locale.ENGLISH, "%.2f m²", area);
    	}
    }


	/**
	 * Calculates a resultant coordinates of a start point lat,lon and distance and azimuth
	 * @param lat1 start latitude in radians
	 * @param lon1 start longitude in radians
	 * @param distance distance in meters
	 * @param azimuth bearing in radians
	 *
	 **/
 	public static MapPoint calcCoordsAtDistance(double lat1, double lon1, double distance, double azimuth){
		// Treats the earth as a sphere whose radius is the semi-minor axis, so dist is an angular
		// distance. The result is in degrees, even though the inputs are in radians.
		double dist = distance / semiMinorAxis;

	    double lat2 = Math.asin( Math.sin(lat1)*Math.cos(dist) +
        Math.cos(lat1)*Math.sin(dist)*Math.cos(azimuth) );
	    double dlon = Math.atan2( Math.sin(azimuth)*Math.sin(dist)*Math.cos(lat1),
                         Math.cos(dist)-Math.sin(lat1)*Math.sin(lat2) );
	    // Wraps longitude into [-π, π): for example, 3.5 becomes mod(3.5+π, 2π) − π ≈ −2.783.
	    double lon2 = mod( lon1+dlon + Math.PI, 2*Math.PI ) - Math.PI;

        return new MapPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}


	// mod function to get correct result for (-1 % 3), it should be 2 and not -1 as '%' does it
	private static double mod(double y, double x){
		// The int cast truncates toward zero, so negative y leaves a negative remainder that is
		// then shifted up by x. For example, mod(7, 3) is 7 − 2·3 = 1.
		double m = y - ((int)(y / x) * x);
		if (m < 0) {
			m += x;
		}
		return m;
	}

}
