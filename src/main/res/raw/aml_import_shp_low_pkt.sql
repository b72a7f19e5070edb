-- Hunting points: low_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.low_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.low_pkt_t USING VirtualShape('${path}/low_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.low_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('low_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'low_pkt');
SELECT CreateSpatialIndex('low_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'low_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.low_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.low_pkt_t;
DROP TABLE temp.low_pkt_t;
