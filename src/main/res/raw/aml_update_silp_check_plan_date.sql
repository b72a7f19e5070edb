-- A row when the package plans measures for a later year than the device has.
SELECT 1 FROM SILP_DB.f_object_measures WHERE measure_year > (SELECT IFNULL(MAX(measure_year), 0) FROM main.f_object_measures) LIMIT 1;
