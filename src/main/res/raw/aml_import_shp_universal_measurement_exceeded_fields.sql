-- A row when a text value of the layer is longer than its attribute allows.
SELECT 1 FROM main.${table} WHERE ${attribute_limit} LIMIT 1;
