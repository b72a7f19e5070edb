package pl.com.norveno.android.libs.commons;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int forestinfo_search_operators=0x7f070005;
    }
    public static final class attr {
        /**  NumberPicker */
        public static final int initValue=0x7f01006a;
        public static final int manualEdit=0x7f010069;
        public static final int maxValue=0x7f010067;
        public static final int minValue=0x7f010066;
        public static final int wrapSelector=0x7f010068;
    }
    public static final class color {
        public static final int tablegrid_divider=0x7f0c006e;
        public static final int tablegrid_header_background=0x7f0c006f;
        public static final int tablegrid_row_background=0x7f0c0070;
        public static final int tablegrid_summary_background=0x7f0c0071;
        public static final int tablegrid_text=0x7f0c0072;
        public static final int tablegrid_title=0x7f0c0073;
    }
    public static final class dimen {
        public static final int file_picker_dialog_margin=0x7f080065;
        public static final int table_more_button_height=0x7f080083;
        public static final int table_row_item_height=0x7f080084;
    }
    public static final class drawable {
        public static final int btn_save_with_background=0x7f020051;
        public static final int file_icon_default=0x7f020079;
        public static final int file_icon_dxf=0x7f02007a;
        public static final int file_icon_folder=0x7f02007b;
        public static final int file_icon_gml=0x7f02007c;
        public static final int file_icon_mlas=0x7f02007d;
        public static final int file_icon_osm=0x7f02007e;
        public static final int file_icon_shp=0x7f02007f;
        public static final int file_icon_tif=0x7f020080;
        public static final int file_icon_zip=0x7f020081;
        public static final int ic_action_collection=0x7f0200b7;
        public static final int ic_action_previous_item=0x7f0200bc;
        public static final int ic_action_save_dk=0x7f0200be;
        public static final int seek_thumb_normal=0x7f0200fc;
        public static final int seek_thumb_pressed=0x7f0200fd;
        public static final int tablegrid_checkbox=0x7f020113;
        public static final int tablegrid_checkbox_off_background=0x7f020114;
        public static final int tablegrid_checkbox_off_background_pressed=0x7f020115;
        public static final int tablegrid_checkbox_on_background=0x7f020116;
        public static final int tablegrid_checkbox_on_background_pressed=0x7f020117;
        public static final int tablegrid_header_background=0x7f020118;
        public static final int tablegrid_row_background=0x7f020119;
        public static final int tablegrid_row_background_pressed=0x7f02011a;
        public static final int tablegrid_row_background_selected=0x7f02011b;
        public static final int tablegrid_row_background_selector=0x7f02011c;
        public static final int tool_button_background=0x7f02011e;
    }
    public static final class id {
        public static final int close=0x7f0d0109;
        public static final int file_picker_choosen_file=0x7f0d00f6;
        public static final int file_picker_current_path=0x7f0d00f7;
        public static final int file_picker_dir_up=0x7f0d00f8;
        public static final int file_picker_directory_file_list=0x7f0d00f9;
        public static final int files=0x7f0d0108;
        public static final int item_date=0x7f0d0185;
        public static final int item_file_attrs=0x7f0d0183;
        public static final int item_icon=0x7f0d0181;
        public static final int item_name=0x7f0d0182;
        public static final int item_size=0x7f0d0184;
        public static final int numberPicker_minus=0x7f0d01bb;
        public static final int numberPicker_picked_number=0x7f0d01ba;
        public static final int numberPicker_plus=0x7f0d01b9;
        public static final int other=0x7f0d010a;
        public static final int parent_folder=0x7f0d0107;
        public static final int parent_folder_container=0x7f0d0106;
        public static final int progress_info_progressInfoText=0x7f0d01bc;
        public static final int rowtext=0x7f0d00fa;
    }
    public static final class layout {
        public static final int autocomplete_dropdown_item=0x7f03002d;
        public static final int dialog_file_picker=0x7f03004b;
        public static final int dialog_file_picker_list_row=0x7f03004c;
        public static final int dialog_new_file_picker=0x7f03004e;
        public static final int list_item_file_picker=0x7f030076;
        public static final int number_picker=0x7f030092;
        public static final int progress_info_dialog=0x7f030093;
        public static final int tablegrid_cell_divider=0x7f0300a8;
        public static final int tablegrid_header_cell=0x7f0300a9;
        public static final int tablegrid_more=0x7f0300aa;
        public static final int tablegrid_row=0x7f0300ab;
        public static final int tablegrid_row_cell=0x7f0300ac;
        public static final int tablegrid_row_cell_checkable=0x7f0300ad;
    }
    public static final class string {
        public static final int add=0x7f0602ac;
        public static final int address=0x7f06003d;
        public static final int app_name=0x7f060054;
        public static final int cancel=0x7f06007c;
        public static final int choose=0x7f0602b2;
        public static final int choose_file_label=0x7f06007e;
        public static final int choose_folder_label=0x7f06007f;
        public static final int choose_project_label=0x7f060081;
        public static final int close=0x7f06008c;
        public static final int connect=0x7f060091;
        public static final int create=0x7f0602b4;
        public static final int data=0x7f0600b1;
        public static final int degree_minute_sign=0x7f06031f;
        public static final int degree_second_sign=0x7f060320;
        public static final int degree_sign=0x7f060321;
        public static final int edit=0x7f0602b6;
        public static final int ellipsis=0x7f0600f5;
        public static final int epsg=0x7f0602b8;
        public static final int export=0x7f0602b9;
        public static final int file_picker_choosen_file=0x7f0602ba;
        public static final int file_picker_dialog_title=0x7f0602bb;
        public static final int file_picker_dir_up=0x7f0602bc;
        public static final int file_picker_remove_dir=0x7f060100;
        public static final int file_picker_remove_dir_failed=0x7f060101;
        public static final int file_picker_remove_dir_success=0x7f060102;
        public static final int file_picker_remove_file=0x7f060103;
        public static final int file_picker_remove_file_failed=0x7f060104;
        public static final int file_picker_remove_file_success=0x7f060105;
        public static final int go_back=0x7f06011d;
        public static final int help=0x7f06015c;
        public static final int intent_picker_save_on_device=0x7f06016a;
        public static final int intent_picker_save_on_device_failed=0x7f06016b;
        public static final int intent_picker_save_on_device_failed_duplicate=0x7f06016c;
        public static final int intent_picker_save_on_device_file_picker_title=0x7f06016d;
        public static final int intent_picker_save_on_device_success=0x7f06016e;
        public static final int layer_already_exists=0x7f0602c1;
        public static final int minus=0x7f06032e;
        public static final int more=0x7f0602e8;
        public static final int name=0x7f0601cb;
        public static final int no=0x7f0601cd;
        public static final int off=0x7f0601d5;
        public static final int on=0x7f0601d9;
        public static final int ok=0x7f0601d8;
        public static final int pick_this_folder=0x7f0601e2;
        public static final int plus=0x7f060334;
        public static final int port=0x7f0601e5;
        public static final int remove=0x7f0601f2;
        public static final int save=0x7f0601f8;
        public static final int search=0x7f0601fe;
        public static final int turn_on=0x7f060298;
        public static final int warning=0x7f06029c;
        public static final int yes=0x7f0602a8;
    }
    public static final class style {
        public static final int TableGrid=0x7f0900dd;
        public static final int TableGridCell=0x7f0900de;
        public static final int TableGridCellDivider=0x7f0900df;
        public static final int TableGridCheckboxCell=0x7f0900e0;
        public static final int TableGridHeader=0x7f0900e1;
        public static final int TableGridHeaderCell=0x7f0900e2;
        public static final int TableGridRow=0x7f0900e3;
        public static final int TableGridRowDivider=0x7f0900e4;
        public static final int TableGridSummary=0x7f0900e5;
    }
    public static final class styleable {
        /** Attributes that can be used with a NumberPicker. */
        public static final int[] NumberPicker = {
            0x7f010066, 0x7f010067, 0x7f010068, 0x7f010069,
            0x7f01006a
        };
        /** Offset of the initValue attribute in the {@link #NumberPicker} array. */
        public static final int NumberPicker_initValue = 4;
        /** Offset of the manualEdit attribute in the {@link #NumberPicker} array. */
        public static final int NumberPicker_manualEdit = 3;
        /** Offset of the maxValue attribute in the {@link #NumberPicker} array. */
        public static final int NumberPicker_maxValue = 1;
        /** Offset of the minValue attribute in the {@link #NumberPicker} array. */
        public static final int NumberPicker_minValue = 0;
        /** Offset of the wrapSelector attribute in the {@link #NumberPicker} array. */
        public static final int NumberPicker_wrapSelector = 2;
    }
}
