-- Fire protection points: ppoz_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.ppoz_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.ppoz_pkt_t USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.ppoz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ppoz_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.ppoz_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.ppoz_pkt_t;
DROP TABLE temp.ppoz_pkt_t;
