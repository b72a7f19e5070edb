-- The base added to the INT_NUM columns of the copied SILP tables: none, SILP's internal numbers are kept, since
-- the package's shapefiles (id_adres) and tables refer to them.
SELECT 0;
