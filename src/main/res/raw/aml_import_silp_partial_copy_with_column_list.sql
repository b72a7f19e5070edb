-- The rows of the attached SILP table ${dbAlias}.${tableName} of the current year: their ${basedOn} row (joined on
-- ${commonField}) is dated (${dateParam}) from ${fromValue} to ${toValue}; of the subareas on the device only.
INSERT INTO main.${tableName} (${insertColumnsString})
SELECT ${selectColumnsString} FROM ${dbAlias}.${tableName}
WHERE ${commonField} IN (SELECT ${commonField} FROM ${dbAlias}.${basedOn} WHERE ${dateParam} BETWEEN '${fromValue}' AND '${toValue}')
AND ${arodesField} IN (SELECT arodes_int_num FROM main.f_arodes);
