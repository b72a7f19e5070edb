-- Forest numbering layers (TYPE_MLAS): subareas, forest districts and inspectorates in EPSG:2180. One statement a line.
CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_for TEXT, arodes_int_num INTEGER);
SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_for TEXT);
SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('les_pol', 'Geometry');
CREATE TABLE nadl_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_for TEXT);
SELECT AddGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry');
