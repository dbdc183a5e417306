package com.valtevo.me.client_modules.android.ils;

/** Wrapper class for generated android resources */
@SuppressWarnings("javadoc")
public final class R {
	public static final class attr {
	}
	public static final class color {
		public static final int color_list_title=0x7f050000;
		public static final int search_bar_bg_color=0x7f050001;
	}
	public static final class dimen {
		public static final int details_content_text_size=0x7f080002;
		public static final int hundred_default_pixels=0x7f080000;
		public static final int list_header_row_height=0x7f080006;
		public static final int list_header_row_textsize=0x7f080007;
		public static final int location_item_image_height=0x7f080009;
		public static final int location_item_image_width=0x7f080008;
		public static final int result_list_distance_text_size=0x7f080005;
		public static final int result_list_headline_text_size=0x7f080003;
		public static final int result_list_snippet_text_size=0x7f080004;
		public static final int shadow_width_light=0x7f080001;
	}
	public static final class drawable {
		public static final int aq_back_to_list=0x7f020000;
		public static final int aq_button_transp=0x7f020001;
		public static final int aq_direction_arrow=0x7f020002;
		public static final int aq_expanding_background=0x7f020003;
		public static final int aq_icon=0x7f020004;
		public static final int aq_invalid=0x7f020005;
		public static final int aq_map_arrow_1=0x7f020006;
		public static final int aq_map_arrow_2=0x7f020007;
		public static final int aq_map_arrow_real=0x7f020008;
		public static final int aq_map_arrow_y=0x7f020009;
		public static final int aq_map_button=0x7f02000a;
		public static final int aq_map_button_x=0x7f02000b;
		public static final int aq_map_marker_1=0x7f02000c;
		public static final int aq_map_marker_channel=0x7f02000d;
		public static final int aq_map_marker_channel_current=0x7f02000e;
		public static final int aq_map_marker_channel_current_off=0x7f02000f;
		public static final int aq_map_marker_manual=0x7f020010;
		public static final int aq_map_marker_real=0x7f020011;
		public static final int aq_ratingstar_empty=0x7f020012;
		public static final int aq_ratingstar_full=0x7f020013;
		public static final int aq_ratingstar_half=0x7f020014;
		public static final int aq_sep_dialog_h_l=0x7f020015;
		public static final int aq_sep_dialog_h_r=0x7f020016;
		public static final int aq_sep_v=0x7f020017;
		public static final int aq_shopbutton_focused=0x7f020018;
		public static final int aq_shopbutton_pressed=0x7f020019;
		public static final int aq_shopbutton_unfocused=0x7f02001a;
		public static final int aq_street_view=0x7f02001b;
		public static final int aq_street_view_na=0x7f02001c;
		public static final int aq_street_view_unknown=0x7f02001d;
		public static final int ic_maps_indicator_current_position=0x7f02001e;
		public static final int ils_activity_icon=0x7f02001f;
		public static final int sl_dialog_footer=0x7f020020;
		public static final int sl_map_bubble_l=0x7f020021;
		public static final int sl_map_bubble_pin=0x7f020022;
		public static final int sl_map_bubble_r=0x7f020023;
		public static final int sl_map_marker_big=0x7f020024;
		public static final int sl_map_marker_manual_big=0x7f020025;
		public static final int sl_map_marker_manual_small=0x7f020026;
		public static final int sl_map_marker_small=0x7f020027;
		public static final int sl_to_list=0x7f020028;
	}
	public static final class id {
		public static final int address=0x7f09001a;
		public static final int attach=0x7f090018;
		public static final int background=0x7f090015;
		public static final int btn_pos_sources=0x7f090027;
		public static final int cancel=0x7f090017;
		public static final int city=0x7f09001b;
		public static final int content=0x7f090024;
		public static final int content_pane=0x7f090006;
		public static final int content_spacer=0x7f090007;
		public static final int distance=0x7f09001e;
		public static final int footer_spacer=0x7f09000e;
		public static final int header_container=0x7f090000;
		public static final int header_spacer=0x7f090001;
		public static final int hide=0x7f090025;
		public static final int ils_favorite_list=0x7f090022;
		public static final int ils_menu_item_text_view=0x7f090020;
		public static final int ils_selection_list=0x7f090021;
		public static final int image=0x7f09001c;
		public static final int map_buttons=0x7f090010;
		public static final int map_content_area=0x7f090005;
		public static final int map_content_footer=0x7f09000d;
		public static final int map_route_button=0x7f090013;
		public static final int map_route_icon=0x7f090014;
		public static final int map_street_view=0x7f090011;
		public static final int map_street_view_icon=0x7f090012;
		public static final int map_zoomview=0x7f09000a;
		public static final int message=0x7f090026;
		public static final int no_results=0x7f090023;
		public static final int overlay_filler=0x7f09000f;
		public static final int rating=0x7f09001f;
		public static final int search_button=0x7f090004;
		public static final int search_input=0x7f090003;
		public static final int search_overlay_input_row=0x7f090002;
		public static final int separator_middle=0x7f090016;
		public static final int snippet=0x7f09001d;
		public static final int title=0x7f090019;
		public static final int top_left_button_spacer=0x7f090008;
		public static final int top_right_button_spacer=0x7f090009;
		public static final int top_shadow=0x7f09000c;
		public static final int warn_rows_spacer=0x7f09000b;
	}
	public static final class layout {
		public static final int aq_map=0x7f030000;
		public static final int aq_map_buttons=0x7f030001;
		public static final int aq_recent_searches=0x7f030002;
		public static final int main=0x7f030003;
		public static final int sl_attach_row=0x7f030004;
		public static final int sl_ils_address_item=0x7f030005;
		public static final int sl_ils_favorite_item=0x7f030006;
		public static final int sl_ils_list_element=0x7f030007;
		public static final int sl_ils_list_header=0x7f030008;
		public static final int sl_ils_location_item=0x7f030009;
		public static final int sl_ils_main=0x7f03000a;
		public static final int sl_list=0x7f03000b;
		public static final int sl_warning_row=0x7f03000c;
	}
	public static final class plurals {
		public static final int time_ago_hours=0x7f070001;
		public static final int time_ago_minutes=0x7f070000;
	}
	public static final class string {
		public static final int app_name=0x7f060000;
		public static final int attach=0x7f060005;
		public static final int attach_location=0x7f060018;
		public static final int chosen_position=0x7f060013;
		public static final int connection_to_server_failed=0x7f06000d;
		public static final int contacts=0x7f06001c;
		public static final int could_not_create_short_url_for_chosen_place=0x7f060016;
		public static final int could_not_find_address_to_chosen_place=0x7f060015;
		public static final int could_not_find_location=0x7f060010;
		public static final int creating_short_url=0x7f060017;
		public static final int current_loc=0x7f060019;
		public static final int enter_address=0x7f060028;
		public static final int error=0x7f06002c;
		public static final int error_no_search_results=0x7f060029;
		public static final int error_search_no_connection=0x7f06002b;
		public static final int feet=0x7f060030;
		public static final int finding_address=0x7f06000b;
		public static final int finding_location_for=0x7f06000f;
		public static final int go_to=0x7f060027;
		public static final int gps_is_not_activated=0x7f06000e;
		public static final int here_colon=0x7f060002;
		public static final int ils_no_favorites_yet=0x7f060004;
		public static final int kilometer=0x7f06002f;
		public static final int map_mode=0x7f06001f;
		public static final int map_mode_hybrid=0x7f060023;
		public static final int map_mode_normal=0x7f060020;
		public static final int map_mode_satellite=0x7f060021;
		public static final int map_mode_traffic=0x7f060022;
		public static final int matching_addresses_colon=0x7f06000a;
		public static final int matching_places_colon=0x7f060009;
		public static final int meter=0x7f06002e;
		public static final int miles=0x7f060032;
		public static final int my_favs=0x7f06001a;
		public static final int my_location=0x7f060025;
		public static final int my_recents=0x7f06001b;
		public static final int navigate_there=0x7f060024;
		public static final int no_position_source_available=0x7f06000c;
		public static final int no_results_found_for=0x7f060008;
		public static final int please_select_location_first=0x7f060012;
		public static final int please_wait=0x7f060033;
		public static final int proceed=0x7f060011;
		public static final int recently_used_locations=0x7f06001d;
		public static final int results_for=0x7f06002a;
		public static final int return_to_real_position=0x7f060026;
		public static final int search=0x7f060001;
		public static final int search_empty=0x7f06001e;
		public static final int search_results=0x7f060006;
		public static final int search_results_for=0x7f060007;
		public static final int searching=0x7f06002d;
		public static final int settings=0x7f060003;
		public static final int within=0x7f060034;
		public static final int yard=0x7f060031;
		public static final int your_position=0x7f060014;
	}
	public static final class style {
		public static final int Theme_Default=0x7f040001;
		public static final int Theme_NoBackground=0x7f040000;
	}
}
