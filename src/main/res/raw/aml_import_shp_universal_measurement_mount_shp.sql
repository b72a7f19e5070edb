-- A measurement layer's shapefile (${table}.shp of ${path}, as exported: UTF-8, column names as they are) as
-- temp.${table}_t, which the measurement scripts read.
DROP TABLE IF EXISTS temp.${table}_t;
CREATE VIRTUAL TABLE temp.${table}_t USING VirtualShape('${path}/${table}', 'UTF-8', 2180, 0, 'samecase');
