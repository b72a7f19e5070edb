-- A row when the table ${tableName} of the database ${dbAlias} holds data.
SELECT 1 FROM ${dbAlias}.${tableName} LIMIT 1;
