-- Situation areas: syt_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.syt_pol, made on the first import.
CREATE VIRTUAL TABLE temp.syt_pol_t USING VirtualShape('${path}/syt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.syt_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('syt_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pol');
SELECT CreateSpatialIndex('syt_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pol' AND spatial_index_enabled = 1);
INSERT INTO main.syt_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM temp.syt_pol_t;
DROP TABLE temp.syt_pol_t;
