/*
 * Creates a spatial table in the AML database for each layer described in the shared MetaDatabase
 * that has no table yet. Both createSchema and upgradeSchema lead to createNotExistingLayers,
 * which checks each metadata layer against the database and hands missing ones to
 * createLayerTable. That method runs three SQL statements in a fixed order: a CREATE TABLE with
 * PK_UID and the non-geometry attributes, then AddGeometryColumn, then CreateSpatialIndex.
 * Attribute types become column types through a static lookup map, and an unknown type throws.
 */
package pl.com.norveno.android.amldata;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

class AMLDatabaseLayersSchema {
	static final boolean DEBUG = false;
	static final String TAG = AMLDatabaseLayersSchema.class.getSimpleName();

	private static final String GEOMETRY_FIELD_NAME = "Geometry";

	private static final String NILLABLE_TRUE = "true";

	/**
	 * Case-sensitive lookup from metadata attribute type to SQL column type: "integer" maps to
	 * INTEGER, but "Integer" is not found and throws in getFieldTypeFromAttrType.
	 */
	private static final HashMap<String, String> attrTypeToFieldTypeMap = prepareAttrTypeToFieldType();

	private final AMLDatabase amlDb;

	private final MetaDatabase metaDb;

	public AMLDatabaseLayersSchema(AMLDatabase amlDb) {
		this.amlDb = amlDb;
		this.metaDb = MetaDatabase.getInstance();
	}

	private static HashMap<String, String> prepareAttrTypeToFieldType() {
		HashMap<String, String> attrTypeToFieldType = new HashMap<String, String>();

		attrTypeToFieldType.put("integer", "INTEGER");
		attrTypeToFieldType.put("string", "TEXT");
		attrTypeToFieldType.put("double", "DOUBLE");

		attrTypeToFieldType.put("MULTILINESTRING", "MULTILINESTRING");
		attrTypeToFieldType.put("MULTIPOLYGON", "MULTIPOLYGON");
		attrTypeToFieldType.put("POINT", "POINT");
		return attrTypeToFieldType;
	}

	public void createSchema(int dbVersion) throws dorvoza.Exception {
		// Layer tables are only built when the schema being created is version 11 or later.
		if (dbVersion >= 11) {
			createNotExistingLayers();
		}
	}

	public boolean upgradeSchema(int oldVersion, int newVersion) throws dorvoza.Exception {
		if (oldVersion < newVersion) {
			// Only upgrades starting below version 11 create missing tables, and they return true
			// only if at least one table was actually created.
			if (oldVersion < 11)
				if (createNotExistingLayers())
					// tu zmienić, w razie upgrade'u 
					return true;
		}
		return false;
	}

	private boolean createNotExistingLayers() throws dorvoza.Exception {
		List<MetaLayer> allLayers = metaDb.getAllLayers();

		boolean wasTableCreated = false;
		for (MetaLayer layer : allLayers) {
			// Tables that already exist are skipped, so repeated calls are harmless and return
			// false once all layers have tables.
			if (!DorvoZaDatabaseHelper.containsTable(amlDb, layer.layerName)) {
				createLayerTable(layer);
				wasTableCreated = true;
			}
		}
		return wasTableCreated;
	}

	private void createLayerTable(MetaLayer layer) throws dorvoza.Exception {
		// requires @Nullable
		MetaAttribute geometryAttr = layer.findAttribute(GEOMETRY_FIELD_NAME, true);
		// A layer without the geometry attribute fails here, before any SQL runs.
		if (geometryAttr == null)
			throw new IllegalStateException(String.format("Layer '%s' haven't field " + GEOMETRY_FIELD_NAME,
					layer.layerName));

		List<MetaAttribute> attributes = layer.getAttributes();
		StringBuilder sqlCmdBldr = new StringBuilder();
		sqlCmdBldr.append(String.format("CREATE TABLE %s ( %n", layer.layerName));
		// TODO nie traktować pola PK_UID w sposób "magic" / deklarować
		// stałą/e. Np. tak jak ResultSet
		sqlCmdBldr.append("PK_UID INTEGER PRIMARY KEY AUTOINCREMENT");
		for (MetaAttribute attr : attributes) {
			// The geometry attribute is skipped by identity because it is added afterwards through
			// AddGeometryColumn rather than as a plain column.
			if (attr != geometryAttr) {
				sqlCmdBldr.append(',');
				sqlCmdBldr.append(StringUtils.NEW_LINE);
				sqlCmdBldr.append(generateCreateTableFieldFromAttribute(attr));
			}
		}
		sqlCmdBldr.append(StringUtils.NEW_LINE);
		sqlCmdBldr.append(");");

		String createSql = sqlCmdBldr.toString();
		amlDb.exec(createSql, null);
		// TODO wyciągnąć tworzenie pól do metody publicznej (createField??)

		String addFieldCmd = String.format(Locale.ENGLISH, "SELECT AddGeometryColumn('%s', '%s', %s, '%s', 2, %d);",
				layer.layerName, geometryAttr.attrName, layer.crs.substring(5),
				getFieldTypeFromAttrType(geometryAttr.attrType), (StringUtils.equals(geometryAttr.nillable, NILLABLE_TRUE,
						true) ? 0 : 1));
		// The SRID is layer.crs minus its first five characters and is inserted unquoted, so crs
		// must be at least five characters long. The dimension is fixed at 2, and the last
		// argument is 0 for a nillable geometry and 1 otherwise.
		amlDb.exec(addFieldCmd, null);

		// SELECT CreateSpatialIndex('<table name>','Geometry');
		String addIndexCmd = String.format(Locale.ENGLISH, "SELECT CreateSpatialIndex('%s', '%s');", layer.layerName,
				GEOMETRY_FIELD_NAME);
		// The spatial index must come after AddGeometryColumn, because it refers to that column.
		amlDb.exec(addIndexCmd, null);
	}
	
	private String generateCreateTableFieldFromAttribute(MetaAttribute attr) {
		StringBuilder fieldBldr = new StringBuilder();
		fieldBldr.append(attr.attrName);
		fieldBldr.append(' ');
		String fieldType = getFieldTypeFromAttrType(attr.attrType);
		fieldBldr.append(fieldType);
		// For example, attribute "name" of type "string" yields "name TEXT NOT NULL" unless
		// nillable matches "true".
		if (!StringUtils.equals(attr.nillable, NILLABLE_TRUE, true)) {
			fieldBldr.append(" NOT NULL");
		}

		return fieldBldr.toString();
	}

	private static String getFieldTypeFromAttrType(String attrType) {
		String fieldType = attrTypeToFieldTypeMap.get(attrType);
		// An unknown type can throw after CREATE TABLE has already run, which leaves a table
		// without a geometry column.
		if (fieldType == null)
			throw new IllegalArgumentException(String.format("There is not field type defined for attrType=%s.",
					attrType));
		return fieldType;
	}
}
