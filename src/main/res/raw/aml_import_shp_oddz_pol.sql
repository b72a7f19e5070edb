-- Compartments: oddz_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.oddz_pol; adr_les, which the
-- shapefile reader gives without its trailing blanks, in the 17 characters that end with its fixed-width compartment field.
CREATE VIRTUAL TABLE temp.oddz_pol_t USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
INSERT INTO main.oddz_pol (adr_les, id_adres, Geometry) SELECT printf('%-17s', adr_les), id_adres, CastToMultiPolygon(Geometry) FROM temp.oddz_pol_t;
DROP TABLE temp.oddz_pol_t;
