-- Compartment lines: komp_lin.shp of the package folder ${path} (EPSG:2180, CP1250) into main.komp_lin, made on the first import.
CREATE VIRTUAL TABLE temp.komp_lin_t USING VirtualShape('${path}/komp_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.komp_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('komp_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'komp_lin');
SELECT CreateSpatialIndex('komp_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'komp_lin' AND spatial_index_enabled = 1);
INSERT INTO main.komp_lin (Geometry) SELECT CastToMultiLineString(Geometry) FROM temp.komp_lin_t;
DROP TABLE temp.komp_lin_t;
