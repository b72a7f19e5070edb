-- Settlement points: os_p_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.os_p_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.os_p_pkt_t USING VirtualShape('${path}/os_p_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.os_p_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('os_p_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pkt');
SELECT CreateSpatialIndex('os_p_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.os_p_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.os_p_pkt_t;
DROP TABLE temp.os_p_pkt_t;
