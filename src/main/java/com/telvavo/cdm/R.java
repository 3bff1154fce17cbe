package com.telvavo.cdm;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_CDM = 2131558447;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034199;
        public static int ic_launcher_foreground = 2131034200;
        public static int ritt_android_tv_banner = 2131034214;

        private drawable() {
        }
    }

    public static final class color {
        public static int black = 2130903042;
        public static int ic_launcher_background = 2130903053;
        public static int purple_200 = 2130903058;
        public static int purple_500 = 2130903059;
        public static int purple_700 = 2130903060;
        public static int teal_200 = 2130903062;
        public static int teal_700 = 2130903063;
        public static int white = 2130903066;

        private color() {
        }
    }
}
