package com.dormevex.common;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int create_data_dir = 2131230874;
        public static final int grant_data_dir = 2131230911;
        public static final int open_rom_dir = 2131231073;
        private drawable() {
        }
    }
    public static final class id {
        public static final int imageView = 2131296521;
        public static final int imageViewTitle = 2131296522;
        public static final int textViewMessage = 2131296857;
        public static final int textViewTitle = 2131296858;
        private id() {
        }
    }
    public static final class layout {
        public static final int dialog_grant_dir = 2131492925;
        private layout() {
        }
    }
    public static final class mipmap {
        public static final int grant_create_datadir = 2131689472;
        public static final int grant_open_datadir = 2131689473;
        private mipmap() {
        }
    }
    public static final class style {
        public static final int TextAppearanceDialogText = 2131886750;
        public static final int TextAppearanceDialogTitle = 2131886751;
        private style() {
        }
    }
    public static final class string {
        public static final int grant_format_create_datadir = 2131820677;
        public static final int grant_format_open_datadir = 2131820678;
        public static final int grant_format_open_romdir = 2131820679;
        public static final int grant_message_change_name = 2131820681;
        public static final int grant_title_create_datadir = 2131820682;
        public static final int grant_title_open_datadir = 2131820683;
        public static final int grant_title_open_romdir = 2131820684;
        public static final int grant_message_change_location = 2131820680;
        public static final int button_ok = 2131820597;
        public static final int button_cancel = 2131820589;
        public static final int button_next = 2131820596;
        private string() {
        }
    }
}
