package pl.com.norveno.android.libs;

public final class R {
	public static final class drawable {
		public static final int btn_save_with_background = 2130837585;
		public static final int file_icon_default = 2130837625;
		public static final int file_icon_dxf = 2130837626;
		public static final int file_icon_folder = 2130837627;
		public static final int file_icon_gml = 2130837628;
		public static final int file_icon_mlas = 2130837629;
		public static final int file_icon_osm = 2130837630;
		public static final int file_icon_shp = 2130837631;
		public static final int file_icon_tif = 2130837632;
		public static final int file_icon_zip = 2130837633;
		public static final int ic_action_collection = 2130837687;
		public static final int ic_action_previous_item = 2130837692;
		public static final int ic_action_save_dk = 2130837694;
		public static final int seek_thumb_normal = 2130837756;
		public static final int seek_thumb_pressed = 2130837757;
		public static final int tablegrid_checkbox = 2130837779;
		public static final int tablegrid_checkbox_off_background = 2130837780;
		public static final int tablegrid_checkbox_off_background_pressed = 2130837781;
		public static final int tablegrid_checkbox_on_background = 2130837782;
		public static final int tablegrid_checkbox_on_background_pressed = 2130837783;
		public static final int tablegrid_header_background = 2130837784;
		public static final int tablegrid_row_background = 2130837785;
		public static final int tablegrid_row_background_pressed = 2130837786;
		public static final int tablegrid_row_background_selected = 2130837787;
		public static final int tablegrid_row_background_selector = 2130837788;
		public static final int tool_button_background = 2130837790;
	}
	public static final class layout {
		public static final int autocomplete_dropdown_item = 2130903085;
		public static final int dialog_file_picker = 2130903115;
		public static final int dialog_file_picker_list_row = 2130903116;
		public static final int dialog_new_file_picker = 2130903118;
		public static final int list_item_file_picker = 2130903158;
		public static final int number_picker = 2130903186;
		public static final int progress_info_dialog = 2130903187;
		public static final int tablegrid_cell_divider = 2130903208;
		public static final int tablegrid_header_cell = 2130903209;
		public static final int tablegrid_more = 2130903210;
		public static final int tablegrid_row = 2130903211;
		public static final int tablegrid_row_cell = 2130903212;
		public static final int tablegrid_row_cell_checkable = 2130903213;
	}
	public static final class color {
		public static final int tablegrid_divider = 2131492974;
		public static final int tablegrid_header_background = 2131492975;
		public static final int tablegrid_row_background = 2131492976;
		public static final int tablegrid_summary_background = 2131492977;
		public static final int tablegrid_text = 2131492978;
		public static final int tablegrid_title = 2131492979;
	}
	public static final class dimen {
		public static final int file_picker_dialog_margin = 2131230821;
		public static final int table_more_button_height = 2131230851;
		public static final int table_row_item_height = 2131230852;
	}
	public static final class id {
		public static final int close = 2131558665;
		public static final int file_picker_choosen_file = 2131558646;
		public static final int file_picker_current_path = 2131558647;
		public static final int file_picker_dir_up = 2131558648;
		public static final int file_picker_directory_file_list = 2131558649;
		public static final int files = 2131558664;
		public static final int item_date = 2131558789;
		public static final int item_file_attrs = 2131558787;
		public static final int item_icon = 2131558785;
		public static final int item_name = 2131558786;
		public static final int item_size = 2131558788;
		public static final int numberPicker_minus = 2131558843;
		public static final int numberPicker_picked_number = 2131558842;
		public static final int numberPicker_plus = 2131558841;
		public static final int other = 2131558666;
		public static final int parent_folder = 2131558663;
		public static final int parent_folder_container = 2131558662;
		public static final int progress_info_progressInfoText = 2131558844;
		public static final int rowtext = 2131558650;
	}
	public static final class string {
		public static final int add = 2131100332;
		public static final int address = 2131099709;
		public static final int app_name = 2131099732;
		public static final int cache_db_extension_aml_name = 2131099768;
		public static final int cache_db_extension_ars_name;

		static {
			cache_db_extension_ars_name = 2131099769;
			cache_db_extension_osm_name = 2131099770;
			cache_db_extension_tms_name = 2131100335;
			cache_db_extension_vector_name = 2131100336;
			cache_db_extension_wms_name = 2131099771;
			cache_db_extension_wmts_name = 2131100337;
			init_config_type = 2131100458;
			prefs = 2131100135;
		}
			
		public static final int cache_db_extension_osm_name;
		public static final int cache_db_extension_tms_name;
		public static final int cache_db_extension_vector_name;
		public static final int cache_db_extension_wms_name;
		public static final int cache_db_extension_wmts_name;
		public static final int init_config_type;
			
		public static final int cancel = 2131099772;
		public static final int choose = 2131100338;
		public static final int choose_file_label = 2131099774;
		public static final int choose_folder_label = 2131099775;
		public static final int choose_project_label = 2131099777;
		public static final int close = 2131099788;
		public static final int connect = 2131099793;
		public static final int create = 2131100340;
		public static final int data = 2131099825;
		public static final int degree_minute_sign = 2131100447;
		public static final int degree_second_sign = 2131100448;
		public static final int degree_sign = 2131100449;
		public static final int edit = 2131100342;
		public static final int ellipsis = 2131099893;
		public static final int epsg = 2131100344;
		public static final int export = 2131100345;
		public static final int file_picker_choosen_file = 2131100346;
		public static final int file_picker_dialog_title = 2131100347;
		public static final int file_picker_dir_up = 2131100348;
		public static final int file_picker_remove_dir = 2131099904;
		public static final int file_picker_remove_dir_failed = 2131099905;
		public static final int file_picker_remove_dir_success = 2131099906;
		public static final int file_picker_remove_file = 2131099907;
		public static final int file_picker_remove_file_failed = 2131099908;
		public static final int file_picker_remove_file_success = 2131099909;
		public static final int go_back = 2131099933;
		public static final int help = 2131099996;
		public static final int intent_picker_save_on_device = 2131100010;
		public static final int intent_picker_save_on_device_failed = 2131100011;
		public static final int intent_picker_save_on_device_failed_duplicate = 2131100012;
		public static final int intent_picker_save_on_device_file_picker_title = 2131100013;
		public static final int intent_picker_save_on_device_success = 2131100014;
		public static final int layer_already_exists = 2131100353;
		public static final int minus = 2131100462;
		public static final int more = 2131100392;
		public static final int name = 2131100107;
		public static final int no = 2131100109;
		public static final int off = 2131100117;
		public static final int ok = 2131100120;
		public static final int on = 2131100121;
		public static final int pick_this_folder = 2131100130;
		public static final int plus = 2131100468;
		public static final int port = 2131100133;
		public static final int prefs;
		public static final int remove = 2131100146;
		public static final int save = 2131100152;
		public static final int search = 2131100158;
		public static final int turn_on = 2131100312;
		public static final int warning = 2131100316;
		public static final int yes = 2131100328;

	}
	public static final class styleable {
		public static final int[] NumberPicker = { 2130772070, 2130772071, 2130772072, 2130772073, 2130772074 };
		public static final int NumberPicker_initValue = 4;
		public static final int NumberPicker_manualEdit = 3;
		public static final int NumberPicker_maxValue = 1;
		public static final int NumberPicker_minValue = 0;
		public static final int NumberPicker_wrapSelector = 2;
	}
	
	public static final class raw {
		public static final int metabase_add_dictionaries_if_not_exsist;
		public static final int ormlite_config;

		static {
			metabase_add_dictionaries_if_not_exsist = 2131034202;
			ormlite_config = 2131034203;
		}	
	}

	public static final class style {
		public static final int TableGrid = 2131296477;
		public static final int TableGridCell = 2131296478;
		public static final int TableGridCellDivider = 2131296479;
		public static final int TableGridCheckboxCell = 2131296480;
		public static final int TableGridHeader = 2131296481;
		public static final int TableGridHeaderCell = 2131296482;
		public static final int TableGridRow = 2131296483;
		public static final int TableGridRowDivider = 2131296484;
		public static final int TableGridSummary = 2131296485;
	}
	
	public static final class array {
		public static final int forestinfo_search_operators = 2131165189;

	}
}
