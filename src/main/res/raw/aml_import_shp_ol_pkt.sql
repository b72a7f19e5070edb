-- Survey points: ol_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.ol_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.ol_pkt_t USING VirtualShape('${path}/ol_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.ol_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ol_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ol_pkt');
SELECT CreateSpatialIndex('ol_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ol_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.ol_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.ol_pkt_t;
DROP TABLE temp.ol_pkt_t;
