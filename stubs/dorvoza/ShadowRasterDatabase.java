/*
 * Robolectric shadow for the native methods of dorvoza.RasterDatabase (the JNI raster loader is
 * not to be had): a GeoTIFF is read with javax.imageio, cut into tiles of the image type asked for
 * (PNG, or JPEG at the quality asked for) kept in <table>_rasters, each with its extent as a
 * polygon in <table>_metadata (spatially indexed); a file without SpatiaLite's metadata gets it
 * with its first raster. A raster for an extent is drawn back from the tiles that it meets.
 */
package dorvoza;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RasterDatabase.class)
public class ShadowRasterDatabase {

	private static final int TILE_SIZE = 256;

	/** The quality of a JPEG raster drawn for an extent, as RasterDatabase's default. */
	private static final int DEFAULT_QUALITY = 100;

	private static final int MODEL_PIXEL_SCALE_TAG = 33550;

	private static final int MODEL_TIEPOINT_TAG = 33922;

	@RealObject
	private RasterDatabase realDatabase;

	@Implementation
	protected void _load_file(String ascFile, String table, int imgType, int epsg, int quality) throws Exception {
		BufferedImage image;
		double originX;
		double originY;
		double pixelX;
		double pixelY;
		try {
			ImageInputStream input = ImageIO.createImageInputStream(new File(ascFile));
			if (input == null) {
				throw new TypeException("cannot read " + ascFile);
			}
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
				if (!readers.hasNext()) {
					throw new TypeException("not an image: " + ascFile);
				}
				ImageReader reader = readers.next();
				reader.setInput(input);
				TIFFDirectory directory;
				try {
					directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
				} catch (IllegalArgumentException e) {
					throw new TypeException("not a GeoTIFF: " + ascFile);
				}
				TIFFField scale = directory.getTIFFField(MODEL_PIXEL_SCALE_TAG);
				TIFFField tiepoint = directory.getTIFFField(MODEL_TIEPOINT_TAG);
				if (scale == null || tiepoint == null) {
					throw new TypeException("no georeference in " + ascFile);
				}
				double[] tie = tiepoint.getAsDoubles();
				pixelX = scale.getAsDoubles()[0];
				pixelY = scale.getAsDoubles()[1];
				originX = tie[3] - tie[0] * pixelX;
				originY = tie[4] + tie[1] * pixelY;
				try {
					image = reader.read(0);
				} catch (IIOException e) {
					throw new CompressionException(e.getMessage());
				}
			} finally {
				input.close();
			}
		} catch (IOException e) {
			throw new TypeException(e.getMessage());
		}

		if (!hasSpatialMetadata()) {
			// no transaction of its own: load_file has begun one
			realDatabase.exec("SELECT InitSpatialMetadata()", null);
		}
		realDatabase.exec("CREATE TABLE " + table + "_rasters (id INTEGER PRIMARY KEY, raster BLOB NOT NULL)", null);
		realDatabase.exec("CREATE TABLE " + table + "_metadata (id INTEGER PRIMARY KEY, pixel_x_size DOUBLE NOT NULL,"
				+ " pixel_y_size DOUBLE NOT NULL)", null);
		realDatabase.exec("SELECT AddGeometryColumn('" + table + "_metadata', 'geometry', " + epsg
				+ ", 'POLYGON', 'XY')", null);
		realDatabase.exec("SELECT CreateSpatialIndex('" + table + "_metadata', 'geometry')", null);
		try {
			PreparedStatement raster = realDatabase.connection().prepareStatement(
					"INSERT INTO " + table + "_rasters (id, raster) VALUES (?, ?)");
			PreparedStatement metadata = realDatabase.connection().prepareStatement(
					"INSERT INTO " + table + "_metadata (id, pixel_x_size, pixel_y_size, geometry)"
					+ " VALUES (?, ?, ?, BuildMbr(?, ?, ?, ?, ?))");
			try {
				int id = 1;
				for (int y = 0; y < image.getHeight(); y += TILE_SIZE) {
					for (int x = 0; x < image.getWidth(); x += TILE_SIZE) {
						int w = Math.min(TILE_SIZE, image.getWidth() - x);
						int h = Math.min(TILE_SIZE, image.getHeight() - y);
						raster.setInt(1, id);
						raster.setBytes(2, encode(image.getSubimage(x, y, w, h), imgType, quality));
						raster.executeUpdate();
						metadata.setInt(1, id);
						metadata.setDouble(2, pixelX);
						metadata.setDouble(3, pixelY);
						metadata.setDouble(4, originX + x * pixelX);
						metadata.setDouble(5, originY - (y + h) * pixelY);
						metadata.setDouble(6, originX + (x + w) * pixelX);
						metadata.setDouble(7, originY - y * pixelY);
						metadata.setInt(8, epsg);
						metadata.executeUpdate();
						id++;
					}
				}
			} finally {
				raster.close();
				metadata.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Draws the tiles that meet the extent into a width x height image of imgType written to
	 * result; returns its size, 0 when no tile meets the extent, -1 when result is too small.
	 */
	@Implementation
	protected int _get_raster(String table, double minx, double miny, double maxx, double maxy, int imgType,
			int width, int height, byte[] result) throws Exception {
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int drawn = 0;
		try {
			PreparedStatement statement = realDatabase.connection().prepareStatement(
					"SELECT r.raster, MbrMinX(m.geometry), MbrMinY(m.geometry), MbrMaxX(m.geometry),"
					+ " MbrMaxY(m.geometry) FROM " + table + "_metadata m JOIN " + table + "_rasters r ON r.id = m.id"
					+ " WHERE m.id IN (SELECT rowid FROM SpatialIndex WHERE f_table_name = ?"
					+ " AND search_frame = BuildMbr(?, ?, ?, ?))");
			try {
				statement.setString(1, table + "_metadata");
				statement.setDouble(2, minx);
				statement.setDouble(3, miny);
				statement.setDouble(4, maxx);
				statement.setDouble(5, maxy);
				ResultSet rs = statement.executeQuery();
				double sx = width / (maxx - minx);
				double sy = height / (maxy - miny);
				while (rs.next()) {
					BufferedImage tile = ImageIO.read(new ByteArrayInputStream(rs.getBytes(1)));
					int x1 = (int) Math.round((rs.getDouble(2) - minx) * sx);
					int x2 = (int) Math.round((rs.getDouble(4) - minx) * sx);
					int y1 = (int) Math.round((maxy - rs.getDouble(5)) * sy);
					int y2 = (int) Math.round((maxy - rs.getDouble(3)) * sy);
					g.drawImage(tile, x1, y1, x2, y2, 0, 0, tile.getWidth(), tile.getHeight(), null);
					drawn++;
				}
			} finally {
				statement.close();
				g.dispose();
			}
			if (drawn == 0) {
				return 0;
			}
			byte[] data = encode(target, imgType, DEFAULT_QUALITY);
			if (data.length > result.length) {
				return -1;
			}
			System.arraycopy(data, 0, result, 0, data.length);
			return data.length;
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			throw new Exception(e.getMessage());
		}
	}

	@Implementation
	protected RasterDatabase.LayerExtent _get_raster_extent(String table) throws Exception {
		try {
			Statement statement = realDatabase.connection().createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT MbrMinX(e), MbrMinY(e), MbrMaxX(e), MbrMaxY(e)"
						+ " FROM (SELECT Extent(geometry) AS e FROM " + table + "_metadata)");
				if (!rs.next() || rs.getObject(1) == null) {
					throw new Exception("no raster in " + table);
				}
				return new RasterDatabase.LayerExtent(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3),
						rs.getDouble(4));
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	private boolean hasSpatialMetadata() throws Exception {
		try {
			Statement statement = realDatabase.connection().createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT CheckSpatialMetadata()");
				return rs.next() && rs.getInt(1) != 0;
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage());
		}
	}

	/** The image as PNG, or as JPEG (on white, at quality percent) when imgType asks for it. */
	private static byte[] encode(BufferedImage image, int imgType, int quality) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (imgType != TileImageType.JPEG.getUnderlayingType()) {
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			stream.close();
			writer.dispose();
		}
		return out.toByteArray();
	}
}
