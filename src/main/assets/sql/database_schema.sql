-- Vector database seed: the tables that the program keeps besides imported layers. One statement a line.
CREATE TABLE images (image_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, resource_name TEXT, image BLOB, thumbnail BLOB, description TEXT);
CREATE TABLE mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT NOT NULL, referenced_column TEXT NOT NULL, referenced_crs INTEGER, selection_timestamp TEXT NOT NULL, description TEXT, search_type TEXT, search_filters TEXT);
CREATE TABLE mlas_selection_integer_item (selection_id INTEGER NOT NULL REFERENCES mlas_selection (selection_id), referenced_id INTEGER NOT NULL);
CREATE TABLE mlas_goto_point (goto_point_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, create_timestamp TEXT, visible INTEGER NOT NULL DEFAULT 1, point_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_point', 'Geometry', 4326, 'POINT', 'XY');
CREATE TABLE mlas_goto_config (selected_goto_point_id INTEGER);
INSERT INTO mlas_goto_config (selected_goto_point_id) VALUES (NULL);
