-- Cuts the text values of the layer to the length that their attribute allows.
UPDATE main.${table} SET ${attribute_limit};
