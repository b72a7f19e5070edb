-- Before a new base: the SILP tables that the imports copied (aml_import_silp_plan) go.
DROP TABLE IF EXISTS main.f_arodes;
DROP TABLE IF EXISTS main.f_subarea;
DROP TABLE IF EXISTS main.f_arod_category;
DROP TABLE IF EXISTS main.f_arod_goal;
DROP TABLE IF EXISTS main.f_arod_stand_pec;
DROP TABLE IF EXISTS main.c_wood_head;
DROP TABLE IF EXISTS main.f_object_measures;
