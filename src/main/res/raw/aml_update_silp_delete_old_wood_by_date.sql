-- Before a wood update: the wood records of the current year, from the first to the last day.
DELETE FROM main.c_wood_head WHERE wood_date BETWEEN '%s' AND '%s';
