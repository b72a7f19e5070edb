-- A row when the attached package (${dbAlias}) holds a forest range that the device has already: the first 10
-- characters of the forest address.
SELECT 1 FROM ${dbAlias}.f_arodes WHERE substr(adress_forest, 1, 10) IN (SELECT substr(adr_les, 1, 10) FROM main.les_pol) LIMIT 1;
