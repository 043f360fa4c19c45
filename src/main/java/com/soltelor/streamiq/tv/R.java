package com.soltelor.streamiq.tv;

public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int icon = 0x7f010001;
        public static final int maq_banner = 0x7f010002;
        public static final int maq_icon = 0x7f010003;
        public static final int maq_icon_bg = 0x7f010004;
        public static final int maq_icon_fg = 0x7f010005;
        public static final int tv_banner = 0x7f010006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }
}
