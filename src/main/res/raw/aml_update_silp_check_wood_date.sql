-- A row when the package holds wood records of a later date than the device has.
SELECT 1 FROM SILP_DB.c_wood_head WHERE wood_date > (SELECT IFNULL(MAX(wood_date), '') FROM main.c_wood_head) LIMIT 1;
