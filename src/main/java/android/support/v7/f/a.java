/*
 * Collects the integer resource identifiers used by list, layout, font and notification support
 * code. View IDs are in b and dimension IDs in a_2. Class c holds the styleable attribute arrays
 * and the index constants that select entries from them. Each index belongs to the array named by
 * the prefix before its attribute name, and its value is a position in that array, so reordering
 * an array without renumbering its indices makes attribute reads return the wrong attribute. The
 * constants in c are interleaved across arrays, so the position in the source says nothing about
 * the array or index.
 */
package android.support.v7.f;

public final class a {

	// View ID resources.
	public static final class b {

		public static final int item_touch_helper_previous_elevation = 2131296459;

		public static final int action_container = 2131296281;

		public static final int action_divider = 2131296283;

		public static final int action_image = 2131296284;

		public static final int action_text = 2131296290;

		public static final int actions = 2131296291;

		public static final int async = 2131296321;

		public static final int blocking = 2131296335;

		public static final int bottom = 2131296336;

		public static final int chronometer = 2131296355;

		public static final int end = 2131296405;

		public static final int forever = 2131296422;

		public static final int icon = 2131296435;

		public static final int icon_group = 2131296437;

		public static final int info = 2131296445;

		public static final int italic = 2131296450;

		public static final int left = 2131296463;

		public static final int line1 = 2131296466;

		public static final int line3 = 2131296467;

		public static final int none = 2131296491;

		public static final int normal = 2131296492;

		public static final int notification_background = 2131296493;

		public static final int notification_main_column = 2131296494;

		public static final int notification_main_column_container = 2131296495;

		public static final int right = 2131296550;

		public static final int right_icon = 2131296551;

		public static final int right_side = 2131296552;

		public static final int start = 2131296600;

		public static final int tag_transition_group = 2131296615;

		public static final int text = 2131296616;

		public static final int text2 = 2131296617;

		public static final int time = 2131296626;

		public static final int title = 2131296630;

		public static final int top = 2131296637;

	}

	// Dimension resource IDs.
	public static final class a_2 {

		public static final int fastscroll_default_thickness = 2131165332;

		public static final int item_touch_helper_swipe_escape_velocity = 2131165351;

		public static final int fastscroll_minimum_range = 2131165334;

		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165349;

		public static final int fastscroll_margin = 2131165333;

		public static final int item_touch_helper_swipe_escape_max_velocity = 2131165350;

		public static final int compat_button_inset_horizontal_material = 2131165280;

		public static final int compat_button_inset_vertical_material = 2131165281;

		public static final int compat_button_padding_horizontal_material = 2131165282;

		public static final int compat_button_padding_vertical_material = 2131165283;

		public static final int compat_control_corner_material = 2131165284;

		public static final int notification_action_icon_size = 2131165359;

		public static final int notification_action_text_size = 2131165360;

		public static final int notification_big_circle_margin = 2131165361;

		public static final int notification_content_margin_start = 2131165362;

		public static final int notification_large_icon_height = 2131165363;

		public static final int notification_large_icon_width = 2131165364;

		public static final int notification_main_column_padding_top = 2131165365;

		public static final int notification_media_narrow_margin = 2131165366;

		public static final int notification_right_icon_size = 2131165367;

		public static final int notification_right_side_padding_top = 2131165368;

		public static final int notification_small_icon_background_padding = 2131165369;

		public static final int notification_small_icon_size_as_large = 2131165370;

		public static final int notification_subtext_size = 2131165371;

		public static final int notification_top_pad = 2131165372;

		public static final int notification_top_pad_large_text = 2131165373;

	}

	// Styleable attribute arrays and their indices.
	public static final class c {

		/**
		 * The RecyclerView indices cover positions 0 to 10 of the eleven-entry RecyclerView array
		 * with no gaps. For example, reverseLayout = 8 selects 2130968994.
		 */
		public static final int RecyclerView_reverseLayout = 8;

		public static final int RecyclerView_android_orientation = 0;

		/**
		 * Despite the shared prefix, this index reads CoordinatorLayout_Layout, not
		 * CoordinatorLayout. Position 3 of that seven-entry array is 2130968844.
		 */
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;

		/**
		 * FontFamilyFont_fontStyle = 4 picks 2130968805, while the android_-prefixed style index
		 * is 2. The array's android_ entries run font, weight, style, but its other entries run
		 * font, style, weight.
		 */
		public static final int FontFamilyFont_fontStyle = 4;

		public static final int RecyclerView_android_descendantFocusability = 1;

		public static final int RecyclerView_layoutManager = 7;

		/**
		 * Has two entries, read by CoordinatorLayout_keylines (0) and
		 * CoordinatorLayout_statusBarBackground (1). It is separate from CoordinatorLayout_Layout,
		 * which has its own keyline index.
		 */
		public static final int[] CoordinatorLayout = {2130968838, 2130969030
		};

		/**
		 * The first two entries are the ones read by the android_orientation and
		 * android_descendantFocusability indices. The rest follow the order of indices 2 to 10,
		 * from fastScrollEnabled through stackFromEnd.
		 */
		public static final int[] RecyclerView = {16842948, 16842993, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968840, 2130968994, 2130969019, 2130969026
		};

		public static final int RecyclerView_stackFromEnd = 10;

		public static final int FontFamilyFont_android_fontWeight = 1;

		public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968797, 2130968805, 2130968806
		};

		/**
		 * FontFamily has no android_-prefixed entries. Its six indices run from
		 * fontProviderAuthority at 0 to fontProviderQuery at 5; for example,
		 * fontProviderFetchTimeout = 3 selects 2130968802.
		 */
		public static final int[] FontFamily = {2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804
		};

		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

		public static final int CoordinatorLayout_Layout_layout_anchor = 1;

		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;

		public static final int FontFamilyFont_font = 3;

		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;

		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;

		public static final int FontFamilyFont_android_font = 0;

		/**
		 * This keylines index (0) belongs to CoordinatorLayout. The similarly named
		 * CoordinatorLayout_Layout_layout_keyline, at 6, reads the last entry of the other array.
		 */
		public static final int CoordinatorLayout_keylines = 0;

		public static final int CoordinatorLayout_Layout_layout_keyline = 6;

		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

		public static final int RecyclerView_fastScrollEnabled = 2;

		/**
		 * Has seven entries. Position 0 is the one read by android_layout_gravity. Positions 1 to
		 * 6 are read, in order, by layout_anchor, layout_anchorGravity, layout_behavior,
		 * layout_dodgeInsetEdges, layout_insetEdge and layout_keyline.
		 */
		public static final int[] CoordinatorLayout_Layout = {16842931, 2130968841, 2130968842, 2130968844, 2130968891, 2130968902, 2130968903
		};

		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;

		public static final int RecyclerView_spanCount = 9;

		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

		/**
		 * FontFamilyFont_fontWeight = 5 selects the last entry, 2130968806, while
		 * android_fontWeight sits at 1, so the two weight indices cannot be swapped for each
		 * other.
		 */
		public static final int FontFamilyFont_fontWeight = 5;

		public static final int CoordinatorLayout_statusBarBackground = 1;

		public static final int FontFamily_fontProviderFetchStrategy = 2;

		public static final int FontFamily_fontProviderFetchTimeout = 3;

		public static final int FontFamily_fontProviderAuthority = 0;

		public static final int FontFamily_fontProviderPackage = 4;

		public static final int FontFamily_fontProviderQuery = 5;

		/**
		 * Position 4 of CoordinatorLayout_Layout is 2130968891, the entry just before the
		 * insetEdge entry at 5.
		 */
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

		public static final int FontFamily_fontProviderCerts = 1;

		/**
		 * With this index, every FontFamilyFont position from 0 to 5 is claimed by exactly one
		 * constant.
		 */
		public static final int FontFamilyFont_android_fontStyle = 2;

	}
}
