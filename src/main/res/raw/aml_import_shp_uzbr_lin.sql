-- Utility lines: uzbr_lin.shp of the package folder ${path} (EPSG:2180, CP1250) into main.uzbr_lin, made on the first import.
CREATE VIRTUAL TABLE temp.uzbr_lin_t USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.uzbr_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('uzbr_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin' AND spatial_index_enabled = 1);
INSERT INTO main.uzbr_lin (Geometry) SELECT CastToMultiLineString(Geometry) FROM temp.uzbr_lin_t;
DROP TABLE temp.uzbr_lin_t;
