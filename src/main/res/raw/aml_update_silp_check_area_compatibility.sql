-- A row when the package (${dbAlias}) describes a forest district that the device has.
SELECT 1 FROM ${dbAlias}.f_arodes WHERE substr(adress_forest, 1, 5) IN (SELECT substr(adr_les, 1, 5) FROM main.nadl_pol) LIMIT 1;
