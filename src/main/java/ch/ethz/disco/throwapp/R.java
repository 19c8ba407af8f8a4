package ch.ethz.disco.throwapp;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int padding_large = 2131099650;
		public static final int padding_medium = 2131099649;
		public static final int padding_small = 2131099648;
	}

	public static final class drawable {
		public static final int bg = 2130837504;
		public static final int bg_fail = 2130837505;
		public static final int bg_trow = 2130837506;
		public static final int ic_action_search = 2130837507;
		public static final int ic_launcher = 2130837508;
	}

	public static final class id {
		public static final int back = 2131361795;
		public static final int imgFail = 2131361792;
		public static final int imgThrow = 2131361793;
		public static final int listView1 = 2131361794;
		public static final int menu_gallery = 2131361799;
		public static final int menu_settings = 2131361798;
		public static final int scrollView1 = 2131361796;
		public static final int status = 2131361797;
	}

	public static final class layout {
		public static final int activity_fail = 2130903040;
		public static final int activity_main = 2130903041;
		public static final int activity_prefs = 2130903042;
		public static final int activity_throw = 2130903043;
	}

	public static final class menu {
		public static final int activity_fail = 2131296256;
		public static final int activity_main = 2131296257;
		public static final int activity_prefs = 2131296258;
	}

	public static final class raw {
		public static final int peak2 = 2131034112;
	}

	public static final class string {
		public static final int app_name = 2131165184;
		public static final int delete = 2131165198;
		public static final int error = 2131165185;
		public static final int keep = 2131165197;
		public static final int menu_gallery = 2131165187;
		public static final int menu_set_orientation = 2131165188;
		public static final int menu_settings = 2131165186;
		public static final int no_pics = 2131165196;
		public static final int picture_deleted = 2131165200;
		public static final int picture_saved = 2131165199;
		public static final int title_activity_choose_pic = 2131165193;
		public static final int title_activity_fail = 2131165191;
		public static final int title_activity_lock_orientation = 2131165194;
		public static final int title_activity_main = 2131165189;
		public static final int title_activity_prefs = 2131165195;
		public static final int title_activity_success = 2131165192;
		public static final int title_activity_throw = 2131165190;
	}

	public static final class style {
		public static final int AppTheme = 2131230720;
	}

	public static final class xml {
		public static final int prefs = 2130968576;
	}
}
