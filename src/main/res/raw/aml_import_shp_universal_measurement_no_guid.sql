-- The shapefile's objects without a guid are new objects of the layer; their guid is filled afterwards.
INSERT INTO main.${table} (${attributes}) SELECT ${new_attributes} FROM temp.${table}_t WHERE trim(ifnull(guid, '')) = '';
