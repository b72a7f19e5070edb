-- Forest districts: nadl_pol.shp of the package folder ${path} (EPSG:2180, CP1250) into main.nadl_pol, but for a district that is there already.
CREATE VIRTUAL TABLE temp.nadl_pol_t USING VirtualShape('${path}/nadl_pol', 'CP1250', 2180);
INSERT INTO main.nadl_pol (adr_les, nzw_nadl, Geometry) SELECT adr_les, nzw_nadl, CastToMultiPolygon(Geometry) FROM temp.nadl_pol_t
WHERE NOT EXISTS (SELECT 1 FROM main.nadl_pol WHERE nadl_pol.adr_les = nadl_pol_t.adr_les);
DROP TABLE temp.nadl_pol_t;
