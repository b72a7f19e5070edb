-- Meta database (assets/meta_db.sqlite, built from this file by the pom): the tables the ORM models map,
-- one map "main" in EPSG:2180 and its base layer, a tile service at @MAP_SERVER_URL@ (the pom's map.server.url).
CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, description VARCHAR, crs INTEGER NOT NULL, attribution VARCHAR, order_key INTEGER NOT NULL, alterable BOOLEAN NOT NULL DEFAULT 1);
CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_data_id INTEGER NOT NULL, type VARCHAR(10) NOT NULL, name VARCHAR NOT NULL, alterable BOOLEAN NOT NULL DEFAULT 1);
CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, layer_id INTEGER, style_id INTEGER, name VARCHAR NOT NULL, order_key INTEGER NOT NULL, visible BOOLEAN NOT NULL DEFAULT 1, opacity INTEGER NOT NULL DEFAULT 100, alterable BOOLEAN NOT NULL DEFAULT 1);
CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, sld_xml TEXT NOT NULL);
CREATE TABLE default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, description VARCHAR NOT NULL, required_attribute VARCHAR, layer_name VARCHAR NOT NULL, sld_xml TEXT NOT NULL, name VARCHAR NOT NULL);
CREATE TABLE style_resource (name VARCHAR PRIMARY KEY, data BLOB);
CREATE TABLE layer_raster (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER NOT NULL, data_table_name VARCHAR(20) NOT NULL, data_extent VARCHAR NOT NULL);
CREATE TABLE layer_tms (id INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR NOT NULL, crs INTEGER NOT NULL, type INTEGER NOT NULL, zoom_min INTEGER NOT NULL, zoom_max INTEGER NOT NULL, extra_headers TEXT, attribution VARCHAR, virtual_levels INTEGER NOT NULL DEFAULT 0);
CREATE TABLE layer_vector (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER NOT NULL, data_table_name VARCHAR(20) NOT NULL, type VARCHAR(10) NOT NULL, editable BOOLEAN NOT NULL DEFAULT 0, measure_group VARCHAR, avg_geometry_size DOUBLE PRECISION, avg_geometry_points DOUBLE PRECISION);
CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, column_name VARCHAR(20) NOT NULL, name VARCHAR NOT NULL, type VARCHAR(20) NOT NULL, length INTEGER, order_key INTEGER NOT NULL, visible BOOLEAN);
CREATE TABLE layer_vector_attribute_dict (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_attribute_id INTEGER NOT NULL, value VARCHAR NOT NULL);
CREATE TABLE layer_wms (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER NOT NULL, layer_list VARCHAR NOT NULL, crs INTEGER NOT NULL);
CREATE TABLE layer_wmts (base_url VARCHAR NOT NULL, services VARCHAR NOT NULL, wmts_layers VARCHAR NOT NULL, layer_limit_resolutions VARCHAR NOT NULL, crs INTEGER NOT NULL, type INTEGER NOT NULL, zoom_min INTEGER NOT NULL, zoom_max INTEGER NOT NULL, extra_headers TEXT, tile_matrix_set VARCHAR NOT NULL, tile_matrix_template VARCHAR NOT NULL, attribution VARCHAR, virtual_levels INTEGER NOT NULL DEFAULT 0, id INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE wms_server (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, url VARCHAR NOT NULL, abstract_string VARCHAR);
CREATE TABLE wms_server_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, name VARCHAR NOT NULL, title VARCHAR, abstract_string VARCHAR);
CREATE TABLE wms_server_crses (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, crs INTEGER NOT NULL);
INSERT INTO map (id, name, description, crs, attribution, order_key, alterable) VALUES (1, 'main', 'Forest map', 2180, NULL, 1, 0);
INSERT INTO layer_tms (id, url, crs, type, zoom_min, zoom_max, extra_headers, attribution, virtual_levels) VALUES (1, '@MAP_SERVER_URL@/tms/{z}/{x}/{y}.png', 2180, 1, 0, 18, NULL, 'Local map server', 2);
INSERT INTO layer (id, layer_data_id, type, name, alterable) VALUES (1, 1, 'TMS', 'Base map', 0);
INSERT INTO map_layer (id, map_id, layer_id, style_id, name, order_key, visible, opacity, alterable) VALUES (1, 1, 1, NULL, 'Base map', 1, 1, 100, 0);
PRAGMA user_version = 4;
