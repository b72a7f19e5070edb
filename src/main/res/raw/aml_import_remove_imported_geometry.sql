-- Before a new base: the imported forest layers go, the rows of the schema's forest numbering tables and the
-- tables that the imports made.
DELETE FROM main.nadl_pol;
DELETE FROM main.les_pol;
DELETE FROM main.oddz_pol;
DELETE FROM main.wydz_pol;
SELECT DropTable(NULL, 'ciek_lin', 1);
SELECT DropTable(NULL, 'gr_pkt', 1);
SELECT DropTable(NULL, 'kom_lin', 1);
SELECT DropTable(NULL, 'komp_lin', 1);
SELECT DropTable(NULL, 'low_pkt', 1);
SELECT DropTable(NULL, 'od_pkt', 1);
SELECT DropTable(NULL, 'ol_pkt', 1);
SELECT DropTable(NULL, 'oprz_pkt', 1);
SELECT DropTable(NULL, 'os_p_pkt', 1);
SELECT DropTable(NULL, 'ow_pkt', 1);
SELECT DropTable(NULL, 'pnsw_pol', 1);
SELECT DropTable(NULL, 'ppoz_pkt', 1);
SELECT DropTable(NULL, 'syt_pkt', 1);
SELECT DropTable(NULL, 'syt_pol', 1);
SELECT DropTable(NULL, 'uzbr_lin', 1);
