-- Subareas: wydz_pol.shp of the package folder ${path} (EPSG:2180, CP1250) as temp.wydz_pol_t, which one of the
-- wydz_pol insert scripts copies into main.wydz_pol, by the columns that the shapefile has.
CREATE VIRTUAL TABLE temp.wydz_pol_t USING VirtualShape('${path}/wydz_pol', 'CP1250', 2180);
