package fr.teldetra.app;

public final class R {
    public static final class drawable {
        public static final int bristol_1             = 0x7f010000;
        public static final int bristol_2             = 0x7f010001;
        public static final int bristol_3             = 0x7f010002;
        public static final int bristol_4             = 0x7f010003;
        public static final int bristol_5             = 0x7f010004;
        public static final int bristol_6             = 0x7f010005;
        public static final int bristol_6_v2          = 0x7f010006;
        public static final int bristol_6_v2_app      = 0x7f010007;
        public static final int bristol_7             = 0x7f010008;
        public static final int mascot                = 0x7f010009;
    }
    public static final class mipmap {
        public static final int ic_launcher           = 0x7f020000;
    }
    public static final class style {
        public static final int AppTheme              = 0x7f030000;
    }
}
