-- The layer's objects that the shapefile holds, by their guid, take the shapefile's values.
UPDATE main.${table} SET (${attributes}) = (SELECT ${new_attributes} FROM temp.${table}_t WHERE ${table}_t.guid = ${table}.guid)
WHERE guid IN (SELECT guid FROM temp.${table}_t);
