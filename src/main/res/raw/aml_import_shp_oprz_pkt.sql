-- Buildings: oprz_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.oprz_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.oprz_pkt_t USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.oprz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('oprz_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.oprz_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.oprz_pkt_t;
DROP TABLE temp.oprz_pkt_t;
