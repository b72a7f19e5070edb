-- The shapefile's objects whose guid the layer lacks are copied with their guid.
INSERT INTO main.${table} (${attributes}) SELECT ${new_attributes} FROM temp.${table}_t
WHERE trim(ifnull(guid, '')) <> '' AND guid NOT IN (SELECT guid FROM main.${table} WHERE guid IS NOT NULL);
