-- Roads: kom_lin.shp of the package folder ${path} (EPSG:2180, CP1250) into main.kom_lin, made on the first import.
CREATE VIRTUAL TABLE temp.kom_lin_t USING VirtualShape('${path}/kom_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.kom_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('kom_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'kom_lin');
SELECT CreateSpatialIndex('kom_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'kom_lin' AND spatial_index_enabled = 1);
INSERT INTO main.kom_lin (Geometry) SELECT CastToMultiLineString(Geometry) FROM temp.kom_lin_t;
DROP TABLE temp.kom_lin_t;
