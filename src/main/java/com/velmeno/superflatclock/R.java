package com.velmeno.superflatclock;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int normal=0x7f020001;
        public static final int points=0x7f020002;
        public static final int stripes=0x7f020003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class xml {
        public static final int prefs=0x7f030000;
        public static final int wall=0x7f030001;
    }
    public static final class array {
        public static final int listArray=0x7f050000;
        public static final int listValues=0x7f050001;
    }
}
