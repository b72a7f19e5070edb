-- Protected areas: pnsw_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.pnsw_pol, made on the first import.
CREATE VIRTUAL TABLE temp.pnsw_pol_t USING VirtualShape('${path}/pnsw_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.pnsw_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('pnsw_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'pnsw_pol');
SELECT CreateSpatialIndex('pnsw_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'pnsw_pol' AND spatial_index_enabled = 1);
INSERT INTO main.pnsw_pol (Geometry) SELECT CastToMultiPolygon(Geometry) FROM temp.pnsw_pol_t;
DROP TABLE temp.pnsw_pol_t;
