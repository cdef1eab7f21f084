/*
 * Holds integer ids as public static final fields of a final class with no methods, which other
 * code reads directly by name. The values climb by one from 2130837504 to 2130837522 in
 * declaration order, and four of them are assigned in the static block instead of at their
 * declarations.
 */
package app.ui.resources;

public final class AnimatorResources {
    public static final int design_appbar_state_list_animator = 2130837504;
    /**
     * This is a blank final that the static block sets to 2130837505, and Java rejects the class
     * if it is assigned zero times or twice.
     */
    public static final int design_fab_hide_motion_spec;
    public static final int design_fab_show_motion_spec;
    public static final int linear_indeterminate_line1_head_interpolator = 2130837507;
    public static final int linear_indeterminate_line1_tail_interpolator = 2130837508;
    public static final int linear_indeterminate_line2_head_interpolator = 2130837509;
    public static final int linear_indeterminate_line2_tail_interpolator = 2130837510;
    public static final int mtrl_btn_state_list_anim = 2130837511;
    public static final int mtrl_btn_unelevated_state_list_anim = 2130837512;
    public static final int mtrl_card_state_list_anim = 2130837513;
    public static final int mtrl_chip_state_list_anim = 2130837514;
    public static final int mtrl_extended_fab_change_size_motion_spec = 2130837515;
    public static final int mtrl_extended_fab_hide_motion_spec = 2130837516;
    public static final int mtrl_extended_fab_show_motion_spec = 2130837517;
    public static final int mtrl_extended_fab_state_list_animator = 2130837518;
    public static final int mtrl_fab_hide_motion_spec = 2130837519;
    public static final int mtrl_fab_show_motion_spec = 2130837520;
    public static final int mtrl_fab_transformation_sheet_collapse_spec;
    public static final int mtrl_fab_transformation_sheet_expand_spec;

    // Assigned here rather than inline, so these ids are not compile-time constants.
    static {
        // Each value fills the slot its declaration left open, so 2130837505 and 2130837506 fall
        // between the inline 2130837504 and 2130837507.
        design_fab_hide_motion_spec = 2130837505;
        design_fab_show_motion_spec = 2130837506;
        mtrl_fab_transformation_sheet_collapse_spec = 2130837521;
        mtrl_fab_transformation_sheet_expand_spec = 2130837522;
    }
}
