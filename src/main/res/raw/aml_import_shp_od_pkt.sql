-- Division points: od_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.od_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.od_pkt_t USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.od_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('od_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt');
SELECT CreateSpatialIndex('od_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.od_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.od_pkt_t;
DROP TABLE temp.od_pkt_t;
