-- Forest numbering layers (TYPE_MLAS) in EPSG:2180: forest districts, ranges, compartments and subareas, each with its forest address adr_les; subareas with their site type and species map codes. One statement a line.
CREATE TABLE nadl_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_nadl TEXT);
SELECT AddGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry');
CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_les TEXT, id_adres INTEGER);
SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('les_pol', 'Geometry');
CREATE TABLE oddz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, id_adres INTEGER);
SELECT AddGeometryColumn('oddz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('oddz_pol', 'Geometry');
CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, id_adres INTEGER, map_tsl TEXT, map_spec TEXT);
SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
