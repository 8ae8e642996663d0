package com.alteto.disploy;

public final class R {
    private R() {}

    // 🔹 drawable
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131230799;
        public static int bg_btn_primary = 2131230800;
        public static int bg_btn_secondary = 2131230801;
        public static int bg_error_card = 2131230802; 
        public static int bg_otp_card = 2131230803; 
        public static int screen_pair_code = 2131231039;
        public static int shape_dot = 2131231040;
        public static int ic_warning_orange = 2131230899;
    }

    // 🔹 layout
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131623964;
        public static int activity_preview = 2131623965;
        public static int view_section = 2131624066;
        public static int view_section_player = 2131624067;
    }

    // 🔹 mipmap (icons)
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }

    // 🔹 ids (UI elements)
    public static final class id {
    	public static int ivBackground = 2131427591;
        private id() {}
        public static int compositionRoot = 2131427439;
        public static int textBox = 2131427756;
        public static int textContent = 2131427757;
        public static int textScroll = 2131427758;
        public static int webView = 2131427794;
        public static int dot1 = 2131427472;
        public static int dot2 = 2131427473;
        public static int dot3 = 2131427474;
        public static int screenOffOverlay = 2131427692;
        public static int imageView = 2131427581;
        // error overlay views
        public static int layoutErrorOverlay = 2131427595;
        public static int cardError = 2131427428;
        public static int ivErrorIcon = 2131427592;
        public static int tvErrorTitle = 2131427777;
        public static int tvErrorMessage = 2131427775;
        public static int btnRetry = 2131427423;
        public static int tvRetryStatus = 2131427780;
        public static int btnDismiss = 2131427422;
        public static int tvErrorMsg = 2131427776;
        public static int layoutOtpContainer = 2131427598;
        public static int layoutOtp = 2131427597;
        public static int tvOtp = 2131427779;
        public static int tvExpiry = 2131427778;
        // loading views
        public static int layoutLoading = 2131427596;
        // Components view
        public static int sectionHoldFrame = 2131427711;
        public static int sectionImage = 2131427712;
        public static int sectionLoader = 2131427713;
        public static int sectionPlayer = 2131427714;
        public static int sectionText = 2131427715;
        public static int sectionTextBox = 2131427716;
        public static int sectionTextScroll = 2131427717;
        // Section Loader view
        public static int secDot1 = 2131427707;
        public static int secDot2 = 2131427708;
        public static int secDot3 = 2131427709;
        public static int playerView = 2131427677;
    }

    // 🔹 strings
    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int loading = 2131886224;
        public static int no_content = 2131886231;
        public static int play = 2131886233;
    }

    // 🔹 xml (config / metadata)
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148226;
    }
    
    // 🔹 font
	public static final class font {
		private font() {}
		public static int poppins_extrabold = 2131296256;
	}
	
	public static final class style {
		private style() {}
		public static int Theme_Disploy = 2131951943;
	}
	
	public static final class raw {
	    private raw() {}
	    public static int sectigo_root_r46 = 2131820548;
	}
}
