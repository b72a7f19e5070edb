CastToMulti(SetSRID(${table}_t.Geometry, (SELECT srid FROM geometry_columns WHERE f_table_name = '${table}')))
