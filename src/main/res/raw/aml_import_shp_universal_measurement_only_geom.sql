-- A shapefile without the layer's general columns: every object is a new object of the layer.
INSERT INTO main.${table} (${attributes}) SELECT ${new_attributes} FROM temp.${table}_t;
