-- Situation points: syt_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.syt_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.syt_pkt_t USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.syt_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('syt_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.syt_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.syt_pkt_t;
DROP TABLE temp.syt_pkt_t;
