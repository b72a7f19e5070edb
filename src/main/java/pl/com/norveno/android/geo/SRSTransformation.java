/*
 * Wraps a Proj4-based JTS transformation between two SRIDs and applies it to MapPoint values or,
 * through getTransformation(), to JTS geometries. Each constructor normalizes the SRIDs, picks a
 * proj4 definition for each and builds the transformation once. SRIDs without an inline definition
 * become "+init=epsg:" references, so the epsg file must be findable by Proj4FileFinder;
 * registerFileFinderIfNeeded arranges that from a Context, and one static flag shared by all
 * instances records that it succeeded.
 */
package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.rennetor.Proj4FileFinder;

import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.proj4jtstransformation.JtsTransformation;
import pl.com.norveno.android.libs.proj4jtstransformation.Proj4JtsTransformation;

public class SRSTransformation {

	/**
	 * Name of the asset that is copied to storage and of the file Proj4FileFinder looks up; if
	 * findFilePath returns this bare name unchanged, the file counts as not found.
	 */
	private final static String epsgFileName = "epsg";
	static final String TAG = SRSTransformation.class.getSimpleName();

	/**
	 * Whether the PROJ4 file finder has already been set up.
	 *
	 * @see org.rennetor.Proj4FileFinder
	 */
	private static boolean wasRegistered = false;

	private final int srcSRID;
	private final int dstSRID;

	private JtsTransformation transformation;

	public SRSTransformation(SpatialReferenceSystem src, SpatialReferenceSystem dst){

		this(src.getSRID(), dst.getSRID());
	}
	/**
	 * Both SRIDs pass through normalizeSRID before their proj strings are chosen, so 900913 and
	 * 3857 yield the same definition, and getSrcSRID reports the normalized value.
	 */
	public SRSTransformation(int srcSRID, int dstSRID) {
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(dstSRID);

		String srcInitString = getProjString(this.srcSRID);
		String dstInitString = getProjString(this.dstSRID);

		transformation = new Proj4JtsTransformation(
				srcInitString, dstInitString, new PrecisionModel(PrecisionModel.FLOATING), dstSRID);
	}

	/**
	 * For a target known only by its proj4 definition: targetPrj4 is used as given, while
	 * targetSRID is only normalized and passed on.
	 */
	public SRSTransformation(int srcSRID, String targetPrj4, int targetSRID) {
		this.srcSRID = normalizeSRID(srcSRID);
		this.dstSRID = normalizeSRID(targetSRID);

		String srcInitString = getProjString(this.srcSRID);

		transformation = new Proj4JtsTransformation(
				srcInitString, targetPrj4, new PrecisionModel(PrecisionModel.FLOATING), this.dstSRID);
	}

	/**
	 * SRIDs 2176 to 2179 get inline transverse Mercator definitions (central meridians 15 to 24)
	 * that never need the epsg file; any other SRID becomes an init reference, e.g. 4326 gives
	 * "+init=epsg:4326". Locale.ENGLISH keeps the digits ASCII on any device locale.
	 */
	private static String getProjString(int srid){
		if (srid == 2176)
			return "+proj=tmerc +lat_0=0 +lon_0=15 +k=0.999923 +x_0=5500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		else if (srid == 2177)
			return "+proj=tmerc +lat_0=0 +lon_0=18 +k=0.999923 +x_0=6500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		else if (srid == 2178)
			return "+proj=tmerc +lat_0=0 +lon_0=21 +k=0.999923 +x_0=7500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		else if (srid == 2179)
			return "+proj=tmerc +lat_0=0 +lon_0=24 +k=0.999923 +x_0=8500000 +y_0=0 +ellps=GRS80 +units=m +no_defs";
		else
			return String.format(Locale.ENGLISH, "+init=epsg:%d", srid);
	}

	/**
	 * Maps 900913 to 3857, which SpatialReferenceSystem lists with an identical extent; other
	 * values pass through unchanged.
	 */
	private static int normalizeSRID(int srid){
        if (srid == 900913)
            return 3857;
		return srid;
	}

	public int getSrcSRID(){
		return this.srcSRID;
	}

	public int getDstSRID(){
		return this.dstSRID;
	}

	public JtsTransformation getTransformation(){
		return this.transformation;
	}

	/**
	 * Try to find a fix for lack of proj4 files.
	 * <p>
	 * This method also registers proj4 file finder.
	 *
	 * @param context
	 * @return true if the file finder has been registered with the local epsg file
	 */
	public static boolean registerFileFinderIfNeeded(Context context) {

		boolean wasFileCopied = false;

		// Once a call has succeeded, the static flag makes every later call return false without
		// touching the file system.
		if(!wasRegistered) {
			String epsgFpath = Proj4FileFinder.findFilePath(epsgFileName);

			// A non-empty path that differs from the bare name means the finder already resolves
			// the file, so nothing is copied or registered.
			if (!StringUtils.isNullOrEmpty(epsgFpath)
					&& !epsgFileName.equals(epsgFpath)) {
				wasRegistered = true;
			} else {

				// An exception thrown on this path leaves the flag false, so a later call tries
				// again.
				File epsgFile = createLocalEpsgFileIfNeeded(context);

				String epsgFolderPath = epsgFile.getParent();
				if (epsgFolderPath == null) {
					throw new IllegalStateException("EPSG file folder is null");
				}
				Proj4FileFinder.registerFileFinder(epsgFolderPath);
				epsgFpath = Proj4FileFinder.findFilePath(epsgFileName);

				if(StringUtils.isNullOrEmpty(epsgFpath) || epsgFileName.equals(epsgFpath)){
					throw new IllegalStateException("EPSG file was not found by PROJ4 file finder.");
				}
				wasRegistered = true;
				// This is true even when the local file already existed, because it reports that
				// this call registered the local folder.
				wasFileCopied = true;
			}
		}
		return wasFileCopied;
	}

	public MapPoint transform(MapPoint src) {
		Coordinate dstCoord = transformation.transform(fromMapPoint(src));
		return toMapPoint(dstCoord);
	}

	public MapPoint transformVector(MapPoint vector) {
		return transformVector(vector, MapPoint.ZERO_POINT);
	}

	/**
	 * Transforms both ends and subtracts them, because a projected offset depends on where it
	 * starts; e.g. vector (10, 0) pinned at (100, 200) transforms (100, 200) and (110, 200).
	 */
	public MapPoint transformVector(MapPoint vector, MapPoint pinnedToPoint) {
		Coordinate start = transformation.transform(new Coordinate(pinnedToPoint.x, pinnedToPoint.y));
		Coordinate end = transformation.transform(new Coordinate(pinnedToPoint.x + vector.x, pinnedToPoint.y + vector.y));
		return new MapPoint(end.x - start.x, end.y - start.y);
	}

	private static Coordinate fromMapPoint(MapPoint mp) {
		return new Coordinate(mp.x, mp.y);
	}

	private static MapPoint toMapPoint(Coordinate c) {
		return new MapPoint(c.x, c.y);
	}

	/**
	 * The asset is copied only when the file is absent; a copy failure (wrapping the IOException)
	 * and a file still missing afterwards both become IllegalStateException.
	 */
	private static File createLocalEpsgFileIfNeeded(Context context) {
		File epsgFile = getEpsgFilePath(context);

		if(!epsgFile.exists()){
			try {
				AssetManagerHelper.copyAssetToFileStorage(context, epsgFileName, epsgFile.getPath());
			} catch (IOException e) {
				throw new IllegalStateException("EPSG file cannot be copied from ASSETS directory.", e);
			}

			epsgFile = new File(epsgFile.getPath());
			if(!epsgFile.exists()){
				throw new IllegalStateException("EPSG file was not created: " + epsgFile.getPath());
			}
		}
		return epsgFile;
	}

	private static File getEpsgFilePath(Context context){
		File extEpsgDataFolderPath = ContextFileHelper.getRootDir(context, false);
		return new File(extEpsgDataFolderPath, epsgFileName);
	}
}
