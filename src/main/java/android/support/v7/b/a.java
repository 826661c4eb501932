/*
 * Holds the integer resource identifiers for a card-style view. Attribute IDs are in a_2, color
 * IDs in b, dimension IDs in c and style IDs in d. Class e holds the attribute array and the index
 * constants used to read that view's attributes. Positions 2 to 12 of e.CardView repeat the a_2
 * values, so each index in e points at the matching a_2 attribute.
 */
package android.support.v7.b;

public final class a {

	// Attribute resource IDs.
	public static final class a_2 {

		public static final int contentPaddingTop = 2130968729;

		public static final int cardElevation = 2130968680;

		/**
		 * cardViewStyle is the only a_2 attribute absent from e.CardView, so no index in e reads
		 * it.
		 */
		public static final int cardViewStyle = 2130968684;

		public static final int contentPaddingLeft = 2130968727;

		public static final int cardUseCompatPadding = 2130968683;

		public static final int contentPaddingBottom = 2130968726;

		public static final int contentPaddingRight = 2130968728;

		public static final int cardMaxElevation = 2130968681;

		public static final int cardPreventCornerOverlap = 2130968682;

		public static final int cardCornerRadius = 2130968679;

		public static final int cardBackgroundColor = 2130968678;

		public static final int contentPadding = 2130968725;

	}

	// Color resource IDs.
	public static final class b {

		public static final int cardview_shadow_start_color = 2131099743;

		public static final int cardview_dark_background = 2131099740;

		public static final int cardview_shadow_end_color = 2131099742;

		public static final int cardview_light_background = 2131099741;

	}

	// Dimension resource IDs.
	public static final class c {

		public static final int cardview_default_radius = 2131165279;

		public static final int cardview_compat_inset_shadow = 2131165277;

		public static final int cardview_default_elevation = 2131165278;

	}

	// Style resource IDs.
	public static final class d {

		public static final int CardView = 2131689725;

		public static final int CardView_Dark = 2131689726;

		public static final int CardView_Light = 2131689727;

		public static final int Base_CardView = 2131689556;

	}

	// Styleable attribute arrays and their indices.
	public static final class e {

		/**
		 * Index 11 selects 2130968728, the same value as a_2.contentPaddingRight. The four
		 * side-specific paddings occupy positions 9 to 12, right after contentPadding at 8.
		 */
		public static final int CardView_contentPaddingRight = 11;

		public static final int CardView_cardMaxElevation = 5;

		public static final int CardView_cardBackgroundColor = 2;

		/**
		 * Position n holds the attribute read by the index constant of value n. For example,
		 * CardView_cardBackgroundColor = 2 selects 2130968678, which equals
		 * a_2.cardBackgroundColor. Positions 0 and 1 are the entries read by the android_minWidth
		 * and android_minHeight indices. Reordering this array requires renumbering every index in
		 * e.
		 */
		public static final int[] CardView = {16843071, 16843072, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729
		};

		public static final int CardView_contentPadding = 8;

		public static final int CardView_cardUseCompatPadding = 7;

		public static final int CardView_contentPaddingLeft = 10;

		public static final int CardView_cardElevation = 4;

		public static final int CardView_cardCornerRadius = 3;

		public static final int CardView_android_minHeight = 1;

		public static final int CardView_contentPaddingTop = 12;

		public static final int CardView_android_minWidth = 0;

		public static final int CardView_cardPreventCornerOverlap = 6;

		public static final int CardView_contentPaddingBottom = 9;

	}

}
