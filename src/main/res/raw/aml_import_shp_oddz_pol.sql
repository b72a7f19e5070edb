-- Compartments: oddz_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.oddz_pol.
CREATE VIRTUAL TABLE temp.oddz_pol_t USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
INSERT INTO main.oddz_pol (adr_les, id_adres, Geometry) SELECT adr_les, id_adres, CastToMultiPolygon(Geometry) FROM temp.oddz_pol_t;
DROP TABLE temp.oddz_pol_t;
