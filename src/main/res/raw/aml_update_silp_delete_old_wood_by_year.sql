-- Before a wood update: the planned measures of the current year, from the first to the last year.
DELETE FROM main.f_object_measures WHERE measure_year BETWEEN %s AND %s;
