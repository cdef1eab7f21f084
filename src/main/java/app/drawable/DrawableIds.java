/*
 * Holds int identifiers for drawable resources as public static final fields, one per name, with
 * no methods and no state beyond these values. Callers read a field by name and pass the number
 * on; nothing here checks, looks up or converts it. The values rise down the file in runs of
 * consecutive numbers broken by gaps, so a new run does not start one past the last. Two fields,
 * mr_group_collapse and mr_group_expand, have no value in their declarations and get one in the
 * static block at the end, which changes how Java treats them compared with every other field
 * here.
 */
package app.drawable;

/**
 * Drawable resource IDs.
 */
public final class DrawableIds {
    /**
     * The first run starts at 2131230727 and mostly climbs by one per line, but 2131230731 and
     * 2131230737 belong to no field. An ID therefore must not be derived by adding an offset to a
     * neighbour in this run; read the named field instead.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    /**
     * abc_btn_check_material is 2131230730 and this field is 2131230732, so 2131230731 is the
     * first break in the run. The _000 and _015 pair that starts here is consecutive, 2131230732
     * then 2131230733.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public static final int abc_btn_colored_material = 2131230734;
    public static final int abc_btn_default_mtrl_shape = 2131230735;
    public static final int abc_btn_radio_material = 2131230736;
    /**
     * The radio fields follow the same pattern as the check fields: abc_btn_radio_material is
     * 2131230736, 2131230737 is skipped, and the two radio frames take 2131230738 and 2131230739.
     */
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    /**
     * The two switch fields, 2131230740 and 2131230741, follow the radio frames with no gap, and
     * from here to the end of this run each value is exactly one more than the line above.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public static final int abc_cab_background_internal_bg = 2131230742;
    public static final int abc_cab_background_top_material = 2131230743;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
    public static final int abc_control_background_material = 2131230745;
    public static final int abc_dialog_material_background = 2131230746;
    public static final int abc_edit_text_material = 2131230747;
    public static final int abc_ic_ab_back_material = 2131230748;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public static final int abc_ic_clear_material = 2131230750;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public static final int abc_ic_go_search_api_material = 2131230752;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_overflow_material = 2131230755;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public static final int abc_ic_search_api_material = 2131230759;
    /**
     * The three ic_star_black sizes come before the three ic_star_half_black sizes, so the two
     * 16dp fields are 2131230760 and 2131230763, three apart rather than adjacent.
     */
    public static final int abc_ic_star_black_16dp = 2131230760;
    public static final int abc_ic_star_black_36dp = 2131230761;
    public static final int abc_ic_star_black_48dp = 2131230762;
    public static final int abc_ic_star_half_black_16dp = 2131230763;
    public static final int abc_ic_star_half_black_36dp = 2131230764;
    public static final int abc_ic_star_half_black_48dp = 2131230765;
    public static final int abc_ic_voice_search_api_material = 2131230766;
    public static final int abc_item_background_holo_dark = 2131230767;
    public static final int abc_item_background_holo_light = 2131230768;
    public static final int abc_list_divider_material = 2131230769;
    public static final int abc_list_divider_mtrl_alpha = 2131230770;
    public static final int abc_list_focused_holo = 2131230771;
    public static final int abc_list_longpressed_holo = 2131230772;
    public static final int abc_list_pressed_holo_dark = 2131230773;
    public static final int abc_list_pressed_holo_light = 2131230774;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230775;
    public static final int abc_list_selector_background_transition_holo_light = 2131230776;
    public static final int abc_list_selector_disabled_holo_dark = 2131230777;
    public static final int abc_list_selector_disabled_holo_light = 2131230778;
    public static final int abc_list_selector_holo_dark = 2131230779;
    public static final int abc_list_selector_holo_light = 2131230780;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;
    public static final int abc_popup_background_mtrl_mult = 2131230782;
    public static final int abc_ratingbar_indicator_material = 2131230783;
    public static final int abc_ratingbar_material = 2131230784;
    public static final int abc_ratingbar_small_material = 2131230785;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230790;
    public static final int abc_seekbar_thumb_material = 2131230791;
    public static final int abc_seekbar_tick_mark_material = 2131230792;
    public static final int abc_seekbar_track_material = 2131230793;
    public static final int abc_spinner_mtrl_am_alpha = 2131230794;
    public static final int abc_spinner_textfield_background_material = 2131230795;
    public static final int abc_switch_thumb_material = 2131230796;
    public static final int abc_switch_track_mtrl_alpha = 2131230797;
    public static final int abc_tab_indicator_material = 2131230798;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;
    public static final int abc_text_cursor_material = 2131230800;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230802;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230806;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230807;
    public static final int abc_textfield_default_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;
    public static final int abc_textfield_search_material = 2131230811;
    /**
     * abc_vector_test at 2131230812 ends the first run. The next field, ic_audiotrack_dark, is
     * 2131231005, so the 192 values from 2131230813 through 2131231004 belong to none of these
     * fields.
     */
    public static final int abc_vector_test = 2131230812;

    public static final int ic_audiotrack_dark = 2131231005;
    public static final int ic_audiotrack_light = 2131231006;
    /**
     * After the audiotrack pair at 2131231005 and 2131231006 the values jump to 2131231015,
     * leaving 2131231007 through 2131231014 unassigned here.
     */
    public static final int ic_dialog_close_dark = 2131231015;
    public static final int ic_dialog_close_light = 2131231016;
    /**
     * The sixteen collapse frames are consecutive, so within this run frame n is 2131231032 plus
     * n; frame 07 is 2131231032 + 7 = 2131231039, which matches its field. The formula holds only
     * for 00 to 15, because adding 16 reaches 2131231048, which is ic_group_expand_00.
     */
    public static final int ic_group_collapse_00 = 2131231032;
    public static final int ic_group_collapse_01 = 2131231033;
    public static final int ic_group_collapse_02 = 2131231034;
    public static final int ic_group_collapse_03 = 2131231035;
    public static final int ic_group_collapse_04 = 2131231036;
    public static final int ic_group_collapse_05 = 2131231037;
    public static final int ic_group_collapse_06 = 2131231038;
    public static final int ic_group_collapse_07 = 2131231039;
    public static final int ic_group_collapse_08 = 2131231040;
    public static final int ic_group_collapse_09 = 2131231041;
    public static final int ic_group_collapse_10 = 2131231042;
    public static final int ic_group_collapse_11 = 2131231043;
    public static final int ic_group_collapse_12 = 2131231044;
    public static final int ic_group_collapse_13 = 2131231045;
    public static final int ic_group_collapse_14 = 2131231046;
    public static final int ic_group_collapse_15 = 2131231047;
    /**
     * The expand frames follow the collapse frames with no gap, so frame n is 2131231048 plus n
     * and frame 15 is 2131231063. Code that picks a frame by index with this formula must keep n
     * between 0 and 15 to stay inside the expand run.
     */
    public static final int ic_group_expand_00 = 2131231048;
    public static final int ic_group_expand_01 = 2131231049;
    public static final int ic_group_expand_02 = 2131231050;
    public static final int ic_group_expand_03 = 2131231051;
    public static final int ic_group_expand_04 = 2131231052;
    public static final int ic_group_expand_05 = 2131231053;
    public static final int ic_group_expand_06 = 2131231054;
    public static final int ic_group_expand_07 = 2131231055;
    public static final int ic_group_expand_08 = 2131231056;
    public static final int ic_group_expand_09 = 2131231057;
    public static final int ic_group_expand_10 = 2131231058;
    public static final int ic_group_expand_11 = 2131231059;
    public static final int ic_group_expand_12 = 2131231060;
    public static final int ic_group_expand_13 = 2131231061;
    public static final int ic_group_expand_14 = 2131231062;
    public static final int ic_group_expand_15 = 2131231063;
    /**
     * The media fields restart at 2131231069 after ic_group_expand_15 at 2131231063. For each name
     * the _dark value is one less than the _light value; for pause these are 2131231069 and
     * 2131231070.
     */
    public static final int ic_media_pause_dark = 2131231069;
    public static final int ic_media_pause_light = 2131231070;
    public static final int ic_media_play_dark = 2131231071;
    public static final int ic_media_play_light = 2131231072;
    public static final int ic_media_stop_dark = 2131231073;
    public static final int ic_media_stop_light = 2131231074;

    /**
     * The connected frames 00 to 30 form 31 pairs, 62 fields from 2131231193 to 2131231254. Frame
     * n dark is 2131231193 + 2n and its light partner is one more, so frame 12 gives 2131231193 +
     * 24 = 2131231217 for dark and 2131231218 for light, matching the fields below.
     */
    public static final int ic_mr_button_connected_00_dark = 2131231193;
    public static final int ic_mr_button_connected_00_light = 2131231194;
    public static final int ic_mr_button_connected_01_dark = 2131231195;
    public static final int ic_mr_button_connected_01_light = 2131231196;
    public static final int ic_mr_button_connected_02_dark = 2131231197;
    public static final int ic_mr_button_connected_02_light = 2131231198;
    public static final int ic_mr_button_connected_03_dark = 2131231199;
    public static final int ic_mr_button_connected_03_light = 2131231200;
    public static final int ic_mr_button_connected_04_dark = 2131231201;
    public static final int ic_mr_button_connected_04_light = 2131231202;
    public static final int ic_mr_button_connected_05_dark = 2131231203;
    public static final int ic_mr_button_connected_05_light = 2131231204;
    public static final int ic_mr_button_connected_06_dark = 2131231205;
    public static final int ic_mr_button_connected_06_light = 2131231206;
    public static final int ic_mr_button_connected_07_dark = 2131231207;
    public static final int ic_mr_button_connected_07_light = 2131231208;
    public static final int ic_mr_button_connected_08_dark = 2131231209;
    public static final int ic_mr_button_connected_08_light = 2131231210;
    public static final int ic_mr_button_connected_09_dark = 2131231211;
    public static final int ic_mr_button_connected_09_light = 2131231212;
    public static final int ic_mr_button_connected_10_dark = 2131231213;
    public static final int ic_mr_button_connected_10_light = 2131231214;
    public static final int ic_mr_button_connected_11_dark = 2131231215;
    public static final int ic_mr_button_connected_11_light = 2131231216;
    public static final int ic_mr_button_connected_12_dark = 2131231217;
    public static final int ic_mr_button_connected_12_light = 2131231218;
    public static final int ic_mr_button_connected_13_dark = 2131231219;
    public static final int ic_mr_button_connected_13_light = 2131231220;
    public static final int ic_mr_button_connected_14_dark = 2131231221;
    public static final int ic_mr_button_connected_14_light = 2131231222;
    public static final int ic_mr_button_connected_15_dark = 2131231223;
    public static final int ic_mr_button_connected_15_light = 2131231224;
    public static final int ic_mr_button_connected_16_dark = 2131231225;
    public static final int ic_mr_button_connected_16_light = 2131231226;
    public static final int ic_mr_button_connected_17_dark = 2131231227;
    public static final int ic_mr_button_connected_17_light = 2131231228;
    public static final int ic_mr_button_connected_18_dark = 2131231229;
    public static final int ic_mr_button_connected_18_light = 2131231230;
    public static final int ic_mr_button_connected_19_dark = 2131231231;
    public static final int ic_mr_button_connected_19_light = 2131231232;
    public static final int ic_mr_button_connected_20_dark = 2131231233;
    public static final int ic_mr_button_connected_20_light = 2131231234;
    public static final int ic_mr_button_connected_21_dark = 2131231235;
    public static final int ic_mr_button_connected_21_light = 2131231236;
    public static final int ic_mr_button_connected_22_dark = 2131231237;
    public static final int ic_mr_button_connected_22_light = 2131231238;
    public static final int ic_mr_button_connected_23_dark = 2131231239;
    public static final int ic_mr_button_connected_23_light = 2131231240;
    public static final int ic_mr_button_connected_24_dark = 2131231241;
    public static final int ic_mr_button_connected_24_light = 2131231242;
    public static final int ic_mr_button_connected_25_dark = 2131231243;
    public static final int ic_mr_button_connected_25_light = 2131231244;
    public static final int ic_mr_button_connected_26_dark = 2131231245;
    public static final int ic_mr_button_connected_26_light = 2131231246;
    public static final int ic_mr_button_connected_27_dark = 2131231247;
    public static final int ic_mr_button_connected_27_light = 2131231248;
    public static final int ic_mr_button_connected_28_dark = 2131231249;
    public static final int ic_mr_button_connected_28_light = 2131231250;
    public static final int ic_mr_button_connected_29_dark = 2131231251;
    public static final int ic_mr_button_connected_29_light = 2131231252;
    public static final int ic_mr_button_connected_30_dark = 2131231253;
    public static final int ic_mr_button_connected_30_light = 2131231254;
    /**
     * The connecting frames start right after connected_30_light at 2131231254, so frame n dark is
     * 2131231255 + 2n and light is one more. Frame 05 gives 2131231255 + 10 = 2131231265, and
     * frame 30 gives 2131231315 and 2131231316, the last values of this sequence.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131231255;
    public static final int ic_mr_button_connecting_00_light = 2131231256;
    public static final int ic_mr_button_connecting_01_dark = 2131231257;
    public static final int ic_mr_button_connecting_01_light = 2131231258;
    public static final int ic_mr_button_connecting_02_dark = 2131231259;
    public static final int ic_mr_button_connecting_02_light = 2131231260;
    public static final int ic_mr_button_connecting_03_dark = 2131231261;
    public static final int ic_mr_button_connecting_03_light = 2131231262;
    public static final int ic_mr_button_connecting_04_dark = 2131231263;
    public static final int ic_mr_button_connecting_04_light = 2131231264;
    public static final int ic_mr_button_connecting_05_dark = 2131231265;
    public static final int ic_mr_button_connecting_05_light = 2131231266;
    public static final int ic_mr_button_connecting_06_dark = 2131231267;
    public static final int ic_mr_button_connecting_06_light = 2131231268;
    public static final int ic_mr_button_connecting_07_dark = 2131231269;
    public static final int ic_mr_button_connecting_07_light = 2131231270;
    public static final int ic_mr_button_connecting_08_dark = 2131231271;
    public static final int ic_mr_button_connecting_08_light = 2131231272;
    public static final int ic_mr_button_connecting_09_dark = 2131231273;
    public static final int ic_mr_button_connecting_09_light = 2131231274;
    public static final int ic_mr_button_connecting_10_dark = 2131231275;
    public static final int ic_mr_button_connecting_10_light = 2131231276;
    public static final int ic_mr_button_connecting_11_dark = 2131231277;
    public static final int ic_mr_button_connecting_11_light = 2131231278;
    public static final int ic_mr_button_connecting_12_dark = 2131231279;
    public static final int ic_mr_button_connecting_12_light = 2131231280;
    public static final int ic_mr_button_connecting_13_dark = 2131231281;
    public static final int ic_mr_button_connecting_13_light = 2131231282;
    public static final int ic_mr_button_connecting_14_dark = 2131231283;
    public static final int ic_mr_button_connecting_14_light = 2131231284;
    public static final int ic_mr_button_connecting_15_dark = 2131231285;
    public static final int ic_mr_button_connecting_15_light = 2131231286;
    public static final int ic_mr_button_connecting_16_dark = 2131231287;
    public static final int ic_mr_button_connecting_16_light = 2131231288;
    public static final int ic_mr_button_connecting_17_dark = 2131231289;
    public static final int ic_mr_button_connecting_17_light = 2131231290;
    public static final int ic_mr_button_connecting_18_dark = 2131231291;
    public static final int ic_mr_button_connecting_18_light = 2131231292;
    public static final int ic_mr_button_connecting_19_dark = 2131231293;
    public static final int ic_mr_button_connecting_19_light = 2131231294;
    public static final int ic_mr_button_connecting_20_dark = 2131231295;
    public static final int ic_mr_button_connecting_20_light = 2131231296;
    public static final int ic_mr_button_connecting_21_dark = 2131231297;
    public static final int ic_mr_button_connecting_21_light = 2131231298;
    public static final int ic_mr_button_connecting_22_dark = 2131231299;
    public static final int ic_mr_button_connecting_22_light = 2131231300;
    public static final int ic_mr_button_connecting_23_dark = 2131231301;
    public static final int ic_mr_button_connecting_23_light = 2131231302;
    public static final int ic_mr_button_connecting_24_dark = 2131231303;
    public static final int ic_mr_button_connecting_24_light = 2131231304;
    public static final int ic_mr_button_connecting_25_dark = 2131231305;
    public static final int ic_mr_button_connecting_25_light = 2131231306;
    public static final int ic_mr_button_connecting_26_dark = 2131231307;
    public static final int ic_mr_button_connecting_26_light = 2131231308;
    public static final int ic_mr_button_connecting_27_dark = 2131231309;
    public static final int ic_mr_button_connecting_27_light = 2131231310;
    public static final int ic_mr_button_connecting_28_dark = 2131231311;
    public static final int ic_mr_button_connecting_28_light = 2131231312;
    public static final int ic_mr_button_connecting_29_dark = 2131231313;
    public static final int ic_mr_button_connecting_29_light = 2131231314;
    public static final int ic_mr_button_connecting_30_dark = 2131231315;
    public static final int ic_mr_button_connecting_30_light = 2131231316;
    /**
     * The disabled and disconnected pairs continue the count from 2131231317 to 2131231320 with
     * dark before light. ic_mr_button_grey at 2131231321 has no partner, so the rule that light is
     * dark plus one does not apply to it.
     */
    public static final int ic_mr_button_disabled_dark = 2131231317;
    public static final int ic_mr_button_disabled_light = 2131231318;
    public static final int ic_mr_button_disconnected_dark = 2131231319;
    public static final int ic_mr_button_disconnected_light = 2131231320;
    public static final int ic_mr_button_grey = 2131231321;

    /**
     * In this run the values follow the order of the names, not dark/light pairs.
     * ic_vol_type_speaker_dark is 2131231369 while ic_vol_type_speaker_light is 2131231372, with
     * the two speaker_group fields between them, so light is not always dark plus one.
     */
    public static final int ic_vol_type_speaker_dark = 2131231369;
    public static final int ic_vol_type_speaker_group_dark = 2131231370;
    public static final int ic_vol_type_speaker_group_light = 2131231371;
    public static final int ic_vol_type_speaker_light = 2131231372;
    /**
     * The tv pair returns to the adjacent pattern, with 2131231373 for dark and 2131231374 for
     * light.
     */
    public static final int ic_vol_type_tv_dark = 2131231373;
    public static final int ic_vol_type_tv_light = 2131231374;
    /**
     * The mr_button fields start at 2131231386 after a gap above 2131231374 and run as three
     * dark/light pairs up to 2131231391.
     */
    public static final int mr_button_connected_dark = 2131231386;
    public static final int mr_button_connected_light = 2131231387;
    public static final int mr_button_connecting_dark = 2131231388;
    public static final int mr_button_connecting_light = 2131231389;
    public static final int mr_button_dark = 2131231390;
    public static final int mr_button_light = 2131231391;
    /**
     * The mr_dialog fields continue without a gap from 2131231392 to 2131231395, which leaves
     * 2131231396 and 2131231397 for the two fields declared just below.
     */
    public static final int mr_dialog_close_dark = 2131231392;
    public static final int mr_dialog_close_light = 2131231393;
    public static final int mr_dialog_material_background_dark = 2131231394;
    public static final int mr_dialog_material_background_light = 2131231395;

    /**
     * This field is final with no initializer, so the static block must assign it exactly once
     * while the class initializes. Because of that it is not a constant variable under Java rules
     * and cannot serve as a case label in a switch. Other classes read its value from this class
     * at run time, and that read first triggers this class's static initialization.
     */
    public static final int mr_group_collapse;
    /**
     * mr_group_expand works the same way as mr_group_collapse: it is blank here and gets
     * 2131231397 from the static block, one above the collapse value.
     */
    public static final int mr_group_expand;

    /**
     * The mr_media fields pick up at 2131231398, directly after the two values set in the static
     * block. They pair dark with light one apart through 2131231403.
     */
    public static final int mr_media_pause_dark = 2131231398;
    public static final int mr_media_pause_light = 2131231399;
    public static final int mr_media_play_dark = 2131231400;
    public static final int mr_media_play_light = 2131231401;
    public static final int mr_media_stop_dark = 2131231402;
    public static final int mr_media_stop_light = 2131231403;
    /**
     * The audiotrack pair, 2131231404 and 2131231405, ends the mr_ fields. The next field starts
     * at 2131231418, so 2131231406 through 2131231417 are not used here.
     */
    public static final int mr_vol_type_audiotrack_dark = 2131231404;
    public static final int mr_vol_type_audiotrack_light = 2131231405;

    /**
     * The twelve notification fields are consecutive, 2131231418 through 2131231429, in name order
     * and with no dark/light split.
     */
    public static final int notification_action_background = 2131231418;
    public static final int notification_bg = 2131231419;
    public static final int notification_bg_low = 2131231420;
    public static final int notification_bg_low_normal = 2131231421;
    public static final int notification_bg_low_pressed = 2131231422;
    public static final int notification_bg_normal = 2131231423;
    public static final int notification_bg_normal_pressed = 2131231424;
    public static final int notification_icon_background = 2131231425;
    public static final int notification_template_icon_bg = 2131231426;
    public static final int notification_template_icon_low_bg = 2131231427;
    public static final int notification_tile_bg = 2131231428;
    public static final int notify_panel_notification_icon_bg = 2131231429;

    /**
     * The tooltip pair, 2131231498 and 2131231499, holds the highest values in the file and comes
     * after a gap above 2131231429; here too dark sits one below light.
     */
    public static final int tooltip_frame_dark = 2131231498;
    public static final int tooltip_frame_light = 2131231499;

    static {
        // This block runs once, when the class is first initialized, and is the only place the two
        // blank finals get values. Leaving either assignment out would stop the class from
        // compiling under Java's definite-assignment rule. The values fill the gap between
        // mr_dialog_material_background_light at 2131231395 and mr_media_pause_dark at 2131231398.
        mr_group_collapse = 2131231396;
        // mr_group_expand is set second, to 2131231397. Neither assignment depends on the other,
        // so swapping their order would not change either value.
        mr_group_expand = 2131231397;
    }
}
