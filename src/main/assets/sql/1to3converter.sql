-- Vector database from version 1 or 2 to 3: the tables that the program keeps besides imported layers, where missing. One statement a line.
CREATE TABLE IF NOT EXISTS images (image_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, resource_name TEXT, image BLOB, thumbnail BLOB, description TEXT);
CREATE TABLE IF NOT EXISTS mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT NOT NULL, referenced_column TEXT NOT NULL, referenced_crs INTEGER, selection_timestamp TEXT NOT NULL, description TEXT, search_type TEXT, search_filters TEXT);
CREATE TABLE IF NOT EXISTS mlas_selection_integer_item (selection_id INTEGER NOT NULL REFERENCES mlas_selection (selection_id), referenced_id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS mlas_goto_point (goto_point_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, create_timestamp TEXT, visible INTEGER NOT NULL DEFAULT 1, point_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_point', 'Geometry', 4326, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'mlas_goto_point');
CREATE TABLE IF NOT EXISTS mlas_goto_config (selected_goto_point_id INTEGER);
INSERT INTO mlas_goto_config (selected_goto_point_id) SELECT NULL WHERE NOT EXISTS (SELECT 1 FROM mlas_goto_config);
