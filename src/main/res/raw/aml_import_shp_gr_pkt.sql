-- Boundary points: gr_pkt.shp of the package folder ${path} (EPSG:2180, CP1250) into main.gr_pkt, made on the first import.
CREATE VIRTUAL TABLE temp.gr_pkt_t USING VirtualShape('${path}/gr_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS main.gr_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('gr_pkt', 'Geometry', 2180, 'MULTIPOINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gr_pkt');
SELECT CreateSpatialIndex('gr_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gr_pkt' AND spatial_index_enabled = 1);
INSERT INTO main.gr_pkt (Geometry) SELECT CastToMultiPoint(Geometry) FROM temp.gr_pkt_t;
DROP TABLE temp.gr_pkt_t;
