package com.zentevia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int splash_background = 0x7f05005c;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 0x7f070072;
        public static int zentevia_launcher = 0x7f070083;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0d00a1;
        public static int NormalTheme = 0x7f0d00a2;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;

        private xml() {
        }
    }
}
