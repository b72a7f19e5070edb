/*
 * Imports a folder of shapefiles, or a single .shp file, into the editable measurement layers of a
 * vector database. Each step runs an SQL script read from raw resources, with its ${...}
 * placeholders filled by string replacement. The constructor loads the editable layers once, and
 * importGeometry then handles each file in turn: it runs a mount script, reads the layer's
 * attributes from the metadata helper, and builds column and value lists with the prepare*
 * helpers. Every list follows the order of the consistent column subset, so columns and values
 * stay paired. Depending on whether every general column is present, a file is either copied with
 * default values or merged through an update, copy and insert sequence. Multimedia is then fixed,
 * guids are filled and over-long text is cropped.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.R;

public class AMLDatabaseImportMeasurements {
	private static final String tag = ShpFileImportTask.class.getSimpleName();

	private static final boolean DEBUG = false;

	private static final String SHP_FILE_EXT = ".shp";

	/**
	 * Suffix added to the layer name to address the imported source table, e.g. layer "trees" is
	 * read from "trees_t"; the layer's own table keeps the bare name.
	 */
	private static final String TEMP_TABLE_APPENDIX = "_t";

	/**
	 * Loaded once in the constructor; isSupported checks file names only against this snapshot, so
	 * a layer made editable later is not seen by this instance.
	 */
	private final List<LayerVector> measurementLayers;

	/**
	 * Selects LayerVector rows whose editable column is true; an SQLException is logged and
	 * rethrown wrapped in IOException, so no instance exists without its layer list.
	 */
	public AMLDatabaseImportMeasurements(MetaDatabaseHelper dbHelper) throws IOException {
		try {
			measurementLayers = dbHelper.getDaoFor(LayerVector.class).queryBuilder().where().eq("editable", true).query();
		} catch (SQLException e) {
			Log.e(tag, "Error while retrieving local measurement layer list: " + e.getMessage());
			throw new IOException(e);
		}
	}

	/**
	 * Returns true if at least one imported layer had text attributes longer than their declared
	 * length, which are then cut. A dorvoza.Exception stops the whole import and is rethrown after
	 * logging.
	 */
	public boolean importGeometry(VectorDatabase dataDb, String shapefilesFolder, final File dstMedia,
			AMLDatabaseImportContext importContext, MetaDatabaseHelper dbHelper) throws dorvoza.Exception {

		boolean result = false;
		File inputFile = new File(shapefilesFolder);
		File[] shpFiles;
		// A path whose extension ends with "shp" is treated as one file, and its parent becomes
		// the folder used for ${path} and media; otherwise each entry whose lower-cased name ends
		// with ".shp" is taken.
		if (FileHelper.getExtensionOfFile(inputFile).endsWith("shp")) {
			shpFiles = new File[] { inputFile };
			inputFile = inputFile.getParentFile();
		} else {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase(Locale.ENGLISH).endsWith(SHP_FILE_EXT);
				}
			};

			shpFiles = inputFile.listFiles(filter);
		}

		// listFiles gives null when the path is not a readable directory; in that case nothing is
		// imported and false is returned.
		if (shpFiles == null) {
			return false;
		}

		String shpName = null;
		String importProgressFormat = importContext.getStringResources(R.string.shp_import_import_data);
		// Starts at -1 and is incremented before any skip check, so skipped files still count
		// toward progress: the third of four files reports 2 * 100 / 4 = 50 percent.
		int fileIndex = -1;
		try {
			for (File shpFile : shpFiles) {
				fileIndex++;
				shpName = shpFile.getName();
				String shpNameLc = shpName.toLowerCase(Locale.ENGLISH);
				// Lower-cased file name with ".shp" removed, e.g. "Trees.SHP" gives "trees"; it
				// must equal a layer's data table name exactly to be imported.
				String layerName = shpNameLc.replace(SHP_FILE_EXT, "");

				if (!isSupported(layerName)) {
					continue;
				}

				// Companion .shx and .dbf files are looked up with the original case of the base
				// name; if either is missing, the file is skipped with a warning instead of
				// failing the import.
				if (!new File(shpFile.getParentFile(), shpName.substring(0, shpName.length() - SHP_FILE_EXT.length()) + ".shx").exists()) {
					Log.w(tag, "Lack of SHX file for shapefile: " + shpName);
					continue;
				}
				if (!new File(shpFile.getParentFile(), shpName.substring(0, shpName.length() - SHP_FILE_EXT.length()) + ".dbf").exists()) {
					Log.w(tag, "Lack of DBF file for shapefile: " + shpName);
					continue;
				}

				importContext.publishProgress(String.format(importProgressFormat, fileIndex * 100 / shpFiles.length));

				Integer rawResId;

				List<LayerVectorAttribute> layerAttributes;

				String shpScript;

				rawResId = R.raw.aml_import_shp_universal_measurement_mount_shp;

				// Load SHP file into temporary database table
				if (rawResId != null) {
					// Mount script with ${path} set to the folder and ${table} to the layer name;
					// it runs before the column lookup below, which reads the table named with
					// TEMP_TABLE_APPENDIX.
					shpScript = importContext.getTextFromRawResources(rawResId);

					shpScript = shpScript.replace("${path}", inputFile.getAbsolutePath());
					shpScript = shpScript.replace("${table}", layerName);

					dataDb.exec(shpScript, null);
				}
				// Load measurement layer attribute list
				try {
					// Attributes of the layer whose data table name matches; an SQLException here
					// aborts the whole import as a dorvoza.Exception, which the outer handler logs
					// and rethrows.
					LayerVector layerVector = dbHelper.getDaoFor(LayerVector.class).queryBuilder().where()
							.eq("data_table_name", layerName).queryForFirst();
					layerAttributes = dbHelper.getDaoFor(LayerVectorAttribute.class).queryBuilder().where()
							.eq("layer_vector_id", layerVector.getId()).query();
				} catch (SQLException e) {
					Log.e(tag, "Error while retrieving attribute list: " + e.getMessage());
					throw new dorvoza.Exception(e.getMessage());
				}

				// Check if attributes exist in vector table of imported data source

				List<String> shpColumns = ((AMLDatabase) dataDb).getTableColumns(null, layerName + TEMP_TABLE_APPENDIX);
				boolean inconsistent = false;
				ArrayList<LayerVectorAttribute> consistentColumns = new ArrayList<LayerVectorAttribute>();
				// Keeps only layer attributes whose column also exists in the imported table;
				// every later column and value list is built from this subset, in this order.
				for (LayerVectorAttribute column : layerAttributes) {
					if (shpColumns.contains(column.getColumnName())) {
						consistentColumns.add(column);
					}
				}
				// Check consistency of general fields
				for (LayerVectorAttributeType attributeType : LayerVectorAttributeType.getGeneralAttributes()) {
					if (LayerVectorAttributeType.USER.equals(attributeType)) {
						continue;
					}
					boolean attrExists = false;
					for (String shpCol : shpColumns) {
						if (attributeType.defaultName.equals(shpCol)) {
							attrExists = true;
							break;
						}
					}
					if (!attrExists) {
						inconsistent = true;
						break;
					}
				}

				// Checked after the mount script has already run; a file without a geometry column
				// is skipped and the loop moves to the next file.
				String geometryType = dataDb.get_geometry_type(layerName);
				if (geometryType == null) {
					Log.w(tag, "File " + shpName + " does not contain geometry column, skipping");
					continue;
				}
				// Inconsistent files are only copied: general columns get fresh default values and
				// missing guid, create date and user columns are appended, so no existing record
				// is matched or updated.
				if (inconsistent) {
					String[] attrPairs = prepareAttributesForSimpleGeom(layerName, importContext, geometryType,
							consistentColumns);

					// In this method we simple copy
					shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_only_geom);

					shpScript = shpScript.replace("${attributes}", attrPairs[0]);
					shpScript = shpScript.replace("${new_attributes}", attrPairs[1]);
					shpScript = shpScript.replace("${table}", layerName);
					shpScript = shpScript.replace("${path}", inputFile.getAbsolutePath());

					dataDb.exec(shpScript, null);

				} else {

					// attrPairs[0] is the column list shared by all three scripts below;
					// attrPairs[1] is used only by the second, while the first and third get value
					// lists built for matched and copied rows.
					String[] attrPairs = prepareAttributesString(importContext, consistentColumns, geometryType);

					// 1) Update existing records
					shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_update);

					shpScript = shpScript.replace("${attributes}", attrPairs[0]);
					shpScript = shpScript.replace("${new_attributes}",
							prepareNewAttributeValues(importContext, consistentColumns, layerName, geometryType));
					shpScript = shpScript.replace("${table}", layerName);
					shpScript = shpScript.replace("${path}", inputFile.getAbsolutePath());

					dataDb.exec(shpScript, null);

					// While inserting new attributes we have to make copies of objects
					// 2) Copy records that have no partner in table as new objects with null guid
					shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_no_guid);
					shpScript = shpScript.replace("${attributes}", attrPairs[0]);
					shpScript = shpScript.replace("${new_attributes}", attrPairs[1]);
					shpScript = shpScript.replace("${table}", layerName);

					dataDb.exec(shpScript, null);

					// 3) Insert new copies
					shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_new_guids);

					shpScript = shpScript.replace("${attributes}", attrPairs[0]);
					shpScript = shpScript.replace("${new_attributes}",
							prepareValuesForCopy(importContext, consistentColumns, layerName, geometryType));
					shpScript = shpScript.replace("${table}", layerName);
					dataDb.exec(shpScript, null);
					// move media
					copyMedia(new File(inputFile.getAbsolutePath(), dstMedia.getName()), dstMedia);
				}

				// Fix multimedia values in imported data
				((AMLDatabase) dataDb).fixMultimedia(dbHelper, layerName, dstMedia);

				// Fill non completed guid fields
				((AMLDatabase) dataDb).fillGuidFields(layerName);

				// Check if fields are exceeded

				boolean trimAttributes = areFieldsExceeded(importContext, layerName, consistentColumns, dataDb);

				if (trimAttributes) {

					// Crop all attributes that are exceeded
					if (!StringUtils.isNullOrEmpty(prepareAttributesUpdate(consistentColumns))) {
						shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_crop_fields);
						shpScript = shpScript.replace("${attribute_limit}", prepareAttributesUpdate(consistentColumns));
						shpScript = shpScript.replace("${table}", layerName);

						Stmt stmt = null;
						try {
							stmt = dataDb.prepare(shpScript);
							stmt.step();
						} finally {
							if (stmt != null) {
								stmt.close();
							}
						}
					} else {
						trimAttributes = false;
					}
				}

				// Once any file reports trimmed text, the result stays true for the rest of the
				// loop.
				result = result == false ? trimAttributes : result;
			}
		} catch (dorvoza.Exception ex) {
			// Logs the shapefile being processed and the database's last error code and message
			// before rethrowing.
			Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shpName, ex.getMessage()));
			Log.e(tag, String.format("Last DB error(%d): %s", dataDb.last_error(), dataDb.error_message()));
			throw ex;
		} catch (SQLException e) {
			Log.w(tag, "Failed on fixing multimedia");
			e.printStackTrace();
			throw new dorvoza.Exception(e.getMessage());
		}

		return result;
	}

	/**
	 * Query imported database using limited attributes. If result is not empty we
	 * assume that some field exceeded its allowed length.
	 * 
	 * @return true if fields were exceeded during import
	 * @throws dorvoza.Exception
	 */
	private boolean areFieldsExceeded(AMLDatabaseImportContext importContext, String layerName,
			ArrayList<LayerVectorAttribute> consistentColumns, VectorDatabase dataDb) throws dorvoza.Exception {
		boolean trimAttributes;
		String attributesLimit = prepareAttributesLimitString(consistentColumns);
		// With no non-general, non-geometry columns there is no condition to test, so the script
		// is skipped and false is returned.
		if (StringUtils.isNullOrEmpty(attributesLimit)) {
			trimAttributes = false;
		} else {
			String shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_exceeded_fields);
			shpScript = shpScript.replace("${attribute_limit}", attributesLimit).replace("${table}", layerName);
			Stmt stmt = null;
			try {
				stmt = dataDb.prepare(shpScript);
				// step() reports whether the query produced a row; the finally block closes the
				// statement even when step throws.
				trimAttributes = stmt.step();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			}
		}
		return trimAttributes;
	}

	/**
	 * Method composes query that set max string length of attributes limited by
	 * layer columns
	 * 
	 * @param attributes
	 * @return query part
	 */
	private String prepareAttributesUpdate(ArrayList<LayerVectorAttribute> attributes) {
		StringBuilder builder = new StringBuilder();
		// Skips general and geometry attributes and passes length + 1, e.g. a of length 10 and b
		// of length 5 give "a = substr(a, 0, 11) ,b = substr(b, 0, 6) " once the trailing comma is
		// dropped.
		String format = "%1$s = substr(%1$s, 0, %2$d)";
		for (LayerVectorAttribute attribute : attributes) {
			if (LayerVectorAttributeType.isGeneralAttribute(attribute)
					|| LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
				continue;
			}
			builder.append(String.format(Locale.ENGLISH, format, attribute.getColumnName(), attribute.getLength() + 1));
			builder.append(" ,");
		}
		String result;
		// An empty builder yields "", which the caller treats as nothing to crop.
		if (builder.length() > 1) {
			String condition = builder.toString();
			result = condition.substring(0, condition.length() - 1);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Method compose condition for checking number of attributes that are exceeded
	 * 
	 * @param attributes
	 * @return query part
	 */
	private String prepareAttributesLimitString(ArrayList<LayerVectorAttribute> attributes) {
		StringBuilder builder = new StringBuilder();
		// Same filter as prepareAttributesUpdate but with the length itself, e.g. "LENGTH(a)>10 OR
		// LENGTH(b)>5" once the trailing " OR " (four characters) is cut.
		String format = "LENGTH(%1$s)>%2$d";
		for (LayerVectorAttribute attribute : attributes) {
			if (LayerVectorAttributeType.isGeneralAttribute(attribute)
					|| LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
				continue;
			}
			builder.append(String.format(Locale.ENGLISH, format, attribute.getColumnName(), attribute.getLength()));
			builder.append(" OR ");
		}
		String result;
		if (builder.length() > 1) {
			String condition = builder.toString();
			result = condition.substring(0, condition.length() - 4);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Copies the top-level entries of srcDir into dstFile, creating dstFile if needed; returns
	 * false when srcDir is missing or a copy throws, and that first failure stops the remaining
	 * copies.
	 */
	public boolean copyMedia(File srcDir, File dstFile) {
		if (srcDir.exists()) {
			if (!dstFile.exists()) {
				dstFile.mkdirs();
			}
		} else {
			return false;
		}

		File[] toCopy = srcDir.listFiles();

		for (File child : toCopy) {
			try {
				// srcFile is the target path inside dstFile; if a file with that name already
				// exists, it is left as it is.
				File srcFile = new File(dstFile, child.getName());
				if (!srcFile.exists()) {
					FileHelper.copy(child, srcFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns {columns, values} in consistent-column order: UUID (tested first) gets NULL, other
	 * general attributes a quoted default, geometry a point or multi snippet, and the rest
	 * ifnull(column,''), e.g. UUID then name give "NULL, ifnull(name,'')".
	 */
	private String[] prepareAttributesString(AMLDatabaseImportContext importContext,
			ArrayList<LayerVectorAttribute> consistentColumns, String geometryType) {
		String[] returnStrings = new String[2];
		StringBuilder colNames = new StringBuilder();
		StringBuilder colValues = new StringBuilder();

		for (LayerVectorAttribute attribute : consistentColumns) {
			LayerVectorAttributeType attributeType = attribute.getTypeEnum();
			if (colNames.length() > 0) {
				colNames.append(",");
			}
			if (colValues.length() > 0) {
				colValues.append(",");
			}
			colNames.append(attribute.getColumnName());
			if (LayerVectorAttributeType.UUID.equals(attributeType)) {
				colValues.append("NULL");
			} else if (LayerVectorAttributeType.getGeneralAttributes().contains(attributeType)) {
				colValues.append("'").append(LayerVectorAttributeValue.getAttributeValue(attributeType, null)).append("'");
			} else if (LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
				colValues.append(getGeometryString(importContext, geometryType));
			} else {
				colValues.append(" ifnull(" + attribute.getColumnName() + ",'')");
			}
		}
		returnStrings[0] = colNames.toString();
		returnStrings[1] = colValues.toString();

		return returnStrings;
	}

	/**
	 * Like prepareAttributesString, but general attributes (UUID included) get quoted defaults and
	 * other columns are read trimmed and qualified with the imported table name; it also records
	 * whether UUID, CREATE_DATE and USER were seen and appends any missing one.
	 */
	private String[] prepareAttributesForSimpleGeom(String layerName, AMLDatabaseImportContext importContext,
			String geometryType, ArrayList<LayerVectorAttribute> consistentColumns) {
		String[] returnStrings = new String[2];
		StringBuilder colNames = new StringBuilder();
		StringBuilder colValues = new StringBuilder();
		boolean containsGuid = false;
		boolean containsAddDate = false;
		boolean containsUser = false;

		for (LayerVectorAttribute attribute : consistentColumns) {
			LayerVectorAttributeType attributeType = attribute.getTypeEnum();
			if (!containsGuid) {
				if (attributeType.equals(LayerVectorAttributeType.UUID)) {
					containsGuid = true;
				}
			}
			if (!containsAddDate) {
				if (attributeType.equals(LayerVectorAttributeType.CREATE_DATE)) {
					containsAddDate = true;
				}
			}
			if (!containsUser) {
				if (attributeType.equals(LayerVectorAttributeType.USER)) {
					containsUser = true;
				}
			}

			if (colNames.length() > 0) {
				colNames.append(",");
			}
			if (colValues.length() > 0) {
				colValues.append(",");
			}
			colNames.append(attribute.getColumnName());
			if (LayerVectorAttributeType.getGeneralAttributes().contains(attributeType)) {
				colValues.append("'").append(LayerVectorAttributeValue.getAttributeValue(attributeType, null)).append("'");
			} else if (LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
				colValues.append(getGeometryString(importContext, geometryType));
			} else {
				colValues.append(" trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + attribute.getColumnName() + ",''))");
			}
		}
		if (!containsGuid) {
			addGeneralValue(LayerVectorAttributeType.UUID, colNames, colValues);
		}
		if (!containsAddDate) {
			addGeneralValue(LayerVectorAttributeType.CREATE_DATE, colNames, colValues);
		}
		if (!containsUser) {
			addGeneralValue(LayerVectorAttributeType.USER, colNames, colValues);
		}
		returnStrings[0] = colNames.toString();
		returnStrings[1] = colValues.toString();

		return returnStrings;
	}

	/**
	 * Appends the type's default column name and its value, each with a leading comma, so both
	 * lists need earlier entries; UUID gets NULL and other types a quoted default.
	 */
	private void addGeneralValue(LayerVectorAttributeType attrType, StringBuilder colNames, StringBuilder colValues) {
		colNames.append(",").append(attrType.defaultName);
		if (attrType.equals(LayerVectorAttributeType.UUID)) {
			colValues.append(", NULL");
		} else {
			colValues.append(",'").append(LayerVectorAttributeValue.getAttributeValue(attrType, null)).append("'");
		}
	}

	/**
	 * The point snippet is chosen only when geometryType equals POINT's toString(); any other type
	 * gets the multigeometry snippet.
	 */
	private String getGeometryString(AMLDatabaseImportContext importContext, String geometryType) {
		return LayerVectorAttributeType.POINT.toString().equals(geometryType) ? importContext
				.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_pointgeometry) : importContext
				.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_multigeometry);
	}

	/**
	 * Values for inserting copies, in consistent-column order: MOD_DATE gets a fresh quoted
	 * default, geometry the snippet, and every other column, UUID included, the trimmed imported
	 * value.
	 */
	private String prepareValuesForCopy(AMLDatabaseImportContext importContext,
			ArrayList<LayerVectorAttribute> columns, String layerName, String geometryType) {
		StringBuilder builder = new StringBuilder();
		for (LayerVectorAttribute attribute : columns) {
			LayerVectorAttributeType attributeType = attribute.getTypeEnum();
			if (builder.length() > 0) {
				builder.append(",");
			}
			if (LayerVectorAttributeType.MOD_DATE.equals(attributeType)) {
				builder.append("'").append(LayerVectorAttributeValue.getAttributeValue(attributeType, null)).append("'");
			} else if (LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
				builder.append(getGeometryString(importContext, geometryType));
			} else {
				builder.append("trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + attribute.getColumnName() + ",''))");
			}
		}

		return builder.toString();
	}

	/**
	 * Values for updating matched records: each imported value is trimmed with null read as '',
	 * and multimedia columns put the imported value before the stored one, e.g. imported 'b.jpg'
	 * and stored 'a.jpg' give 'b.jpg;a.jpg'.
	 */
	private String prepareNewAttributeValues(AMLDatabaseImportContext importContext,
			ArrayList<LayerVectorAttribute> consistentColumns, String layerName, String geometryType) {
		StringBuilder builder = new StringBuilder();
		for (LayerVectorAttribute attribute : consistentColumns) {
			LayerVectorAttributeType attributeType = attribute.getTypeEnum();
			if (builder.length() > 0) {
				builder.append(",");
			}
			if (LayerVectorAttributeType.getGeneralAttributes().contains(attributeType)) {
				builder.append(" trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + attribute.getColumnName() + ",''))");
			} else if (LayerVectorAttributeType.isGeometryAttribute(attributeType)) {
				builder.append(getGeometryString(importContext, geometryType));
			} else if (LayerVectorAttributeType.isMultimediaAttribute(attributeType)) {
				builder.append(" trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + attribute.getColumnName()
						+ ",''))||';'||" + layerName + "." + attribute.getColumnName());
			} else {
				builder.append(" trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + attribute.getColumnName() + ",''))");
			}
		}
		return builder.toString();
	}

	/**
	 * Exact, case-sensitive match of the lower-cased file name against each editable layer's data
	 * table name; returns false when none match or the list is empty.
	 */
	protected boolean isSupported(String layerName) {
		boolean found = false;

		for (LayerVector layer : measurementLayers) {
			if (layer.getDataTableName().equals(layerName)) {
				found = true;
				break;
			}
		}

		return found;
	}

}
