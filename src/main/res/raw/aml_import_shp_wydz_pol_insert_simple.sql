-- Subareas of a shapefile without the site type and species map columns.
INSERT INTO main.wydz_pol (adr_les, id_adres, Geometry) SELECT adr_les, id_adres, CastToMultiPolygon(Geometry) FROM temp.wydz_pol_t;
DROP TABLE temp.wydz_pol_t;
