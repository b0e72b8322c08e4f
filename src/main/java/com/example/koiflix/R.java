package com.example.koiflix;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int negro_koiflix = 2131034859;
        public static int purple_200 = 2131034870;
        public static int purple_500 = 2131034871;
        public static int purple_700 = 2131034872;
        public static int teal_200 = 2131034885;
        public static int teal_700 = 2131034886;
        public static int white = 2131034891;
    }

    public static final class drawable {
        private drawable() {}

        public static int branding_koiflix = 2131165419;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int mi_logo_koiflix = 2131165363;
        public static int splash_icon = 2131165418;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_Starting = 2131755542;
        public static int Theme_Koiflix = 2131755571;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
