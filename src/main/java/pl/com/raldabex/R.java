package pl.com.raldabex;

public final class R
{
    public static final class string
    {
        public static final int app_name = 0x7f060054;
    }

    public static final class drawable
    {
        public static final int add_note = 0x7f02003c;
        public static final int attribute_button = 0x7f02004a;
        public static final int attribute_button_background = 0x7f02004b;
        public static final int attribute_button_focused = 0x7f02004c;
        public static final int attribute_button_pressed = 0x7f02004d;
        public static final int edittextback = 0x7f020077;
        public static final int filter = 0x7f020082;
        public static final int forestinfo_checkbox = 0x7f02008a;
        public static final int forestinfo_checkbox_off_background = 0x7f02008b;
        public static final int forestinfo_checkbox_off_background_pressed = 0x7f02008c;
        public static final int forestinfo_checkbox_on_background = 0x7f02008d;
        public static final int forestinfo_checkbox_on_background_pressed = 0x7f02008e;
        public static final int forestinfo_icon_inventory = 0x7f02008f;
        public static final int forestinfo_icon_ord = 0x7f020090;
        public static final int forestinfo_icon_parcel = 0x7f020091;
        public static final int forestinfo_icon_plan_project = 0x7f020092;
        public static final int forestinfo_icon_plan_system = 0x7f020093;
        public static final int forestinfo_icon_szac = 0x7f020094;
        public static final int forestinfo_icon_wood_stock = 0x7f020095;
        public static final int forestinfo_icon_work = 0x7f020096;
        public static final int forestinfo_icon_zest = 0x7f020097;
        public static final int forestinfo_icon_zlec = 0x7f020098;
        public static final int forestinfo_navigation_drawer = 0x7f020099;
        public static final int forestinfo_radio = 0x7f02009a;
        public static final int forestinfo_radio_off_background = 0x7f02009b;
        public static final int forestinfo_radio_off_background_pressed = 0x7f02009c;
        public static final int forestinfo_radio_on_background = 0x7f02009d;
        public static final int forestinfo_radio_on_background_pressed = 0x7f02009e;
        public static final int forestinfo_settings = 0x7f0200a0;
        public static final int forestinfo_tab_bg_selector = 0x7f0200a1;
        public static final int forestinfo_tab_focus = 0x7f0200a2;
        public static final int forestinfo_tab_press = 0x7f0200a3;
        public static final int forestinfo_tab_selected = 0x7f0200a4;
        public static final int forestinfo_tab_text_selector = 0x7f0200a5;
        public static final int forestinfo_tab_unselected = 0x7f0200a6;
        public static final int forestinfo_tablegrid_header_background = 0x7f0200a7;
        public static final int forestinfo_tablegrid_row_background = 0x7f0200a8;
        public static final int forestinfo_tablegrid_row_background_pressed = 0x7f0200a9;
        public static final int forestinfo_tablegrid_row_background_selected = 0x7f0200aa;
        public static final int forestinfo_tablegrid_row_background_selector = 0x7f0200ab;
        public static final int forestinfo_tablegrid_subarea_background = 0x7f0200ac;
        public static final int notes_et_default_holo_light = 0x7f0200eb;
        public static final int notes_et_disabled_holo_light = 0x7f0200ec;
        public static final int notes_et_focused_holo_light = 0x7f0200ed;
        public static final int notes_et_pressed_holo_light = 0x7f0200ee;
        public static final int notes_icon = 0x7f0200ef;
        public static final int notes_tv_default_holo_light = 0x7f0200f0;
        public static final int notes_tv_disabled_holo_light = 0x7f0200f1;
        public static final int notes_tv_focused_holo_light = 0x7f0200f2;
        public static final int notes_tv_pressed_holo_light = 0x7f0200f3;
        public static final int textviewback = 0x7f02011d;
        public static final int zoom_to_selection = 0x7f02013b;
    }

    public static final class color
    {
        public static final int forestinfo_dropdown_background = 0x7f0c0031;
        public static final int forestinfo_tablegrid_divider = 0x7f0c0032;
        public static final int forestinfo_tablegrid_header_background = 0x7f0c0033;
        public static final int forestinfo_tablegrid_row_background = 0x7f0c0034;
        public static final int forestinfo_tablegrid_selection_background = 0x7f0c0035;
        public static final int forestinfo_tablegrid_subarea_background = 0x7f0c0036;
        public static final int forestinfo_tablegrid_summary_background = 0x7f0c0037;
        public static final int forestinfo_tablegrid_text = 0x7f0c0038;
        public static final int forestinfo_tablegrid_title = 0x7f0c0039;
    }

    public static final class layout
    {
        public static final int forestinfo_dropdown_item_operators = 0x7f030054;
    }

    public static final class style
    {
        public static final int AppBaseTheme = 0x7f09000f;
        public static final int ForestInfoCheckbox = 0x7f0900b9;
        public static final int ForestInfoRadio = 0x7f0900c0;
        public static final int ForestInfoSearchGroupTitle = 0x7f0900c1;
        public static final int ForestInfoSearchInput = 0x7f0900c2;
        public static final int ForestInfoSearchInputDate = 0x7f0900c3;
        public static final int ForestInfoSearchLabel = 0x7f0900c4;
        public static final int ForestInfoSearchOperator = 0x7f0900c5;
        public static final int ForestInfoSearchTableDesc = 0x7f0900c6;
        public static final int ForestInfoSearchUnit = 0x7f0900c7;
        public static final int ForestInfoTableGrid = 0x7f0900c8;
        public static final int ForestInfoTableGridCell = 0x7f0900c9;
        public static final int ForestInfoTableGridCellDivider = 0x7f0900ca;
        public static final int ForestInfoTableGridCellSubarea = 0x7f0900cb;
        public static final int ForestInfoTableGridCheckboxCell = 0x7f0900cc;
        public static final int ForestInfoTableGridContainer = 0x7f0900cd;
        public static final int ForestInfoTableGridContainerSubarea = 0x7f09000d;
        public static final int ForestInfoTableGridHeader = 0x7f0900ce;
        public static final int ForestInfoTableGridHeaderCell = 0x7f0900cf;
        public static final int ForestInfoTableGridHeaderCellSubarea = 0x7f0900d0;
        public static final int ForestInfoTableGridHorizontalContainerSubarea = 0x7f090005;
        public static final int ForestInfoTableGridRow = 0x7f0900d1;
        public static final int ForestInfoTableGridRowDivider = 0x7f0900d2;
        public static final int ForestInfoTableGridRowSubarea = 0x7f0900d3;
        public static final int ForestInfoTableGridScroller = 0x7f0900d4;
        public static final int ForestInfoTableGridScrollerSubarea = 0x7f090006;
        public static final int ForestInfoTableGridSubarea = 0x7f09000e;
        public static final int ForestInfoTableGridSubareaLeft = 0x7f090007;
        public static final int ForestInfoTableGridSubareaRight = 0x7f090008;
        public static final int ForestInfoTableGridSummary = 0x7f0900d5;
        public static final int ForestInfoTableGridTitle = 0x7f0900d6;
    }
}
