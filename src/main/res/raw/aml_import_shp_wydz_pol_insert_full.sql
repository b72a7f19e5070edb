-- Subareas with their site type and species map columns.
INSERT INTO main.wydz_pol (adr_les, id_adres, map_tsl, map_spec, Geometry) SELECT adr_les, id_adres, map_tsl, map_spec, CastToMultiPolygon(Geometry) FROM temp.wydz_pol_t;
DROP TABLE temp.wydz_pol_t;
