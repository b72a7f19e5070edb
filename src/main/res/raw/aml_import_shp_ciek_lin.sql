-- Watercourses: ciek_lin.shp of the package folder ${path} (EPSG:2180, CP1250) into main.ciek_lin, made on the first import.
CREATE VIRTUAL TABLE temp.ciek_lin_t USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.ciek_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ciek_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin' AND spatial_index_enabled = 1);
INSERT INTO main.ciek_lin (Geometry) SELECT CastToMultiLineString(Geometry) FROM temp.ciek_lin_t;
DROP TABLE temp.ciek_lin_t;
