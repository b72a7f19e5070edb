-- Forest ranges: les_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.les_pol.
CREATE VIRTUAL TABLE temp.les_pol_t USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
INSERT INTO main.les_pol (adr_les, nzw_les, id_adres, Geometry) SELECT adr_les, nzw_les, id_adres, CastToMultiPolygon(Geometry) FROM temp.les_pol_t;
DROP TABLE temp.les_pol_t;
