-- Bird nests: ow_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.ow_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.ow_pkt_t USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.ow_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ow_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.ow_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.ow_pkt_t;
DROP TABLE temp.ow_pkt_t;
