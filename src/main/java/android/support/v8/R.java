package android.support.v8;

public final class R {
    public static final class attr {
        public static final int corner_radius = 2130771994;
        public static final int dragView = 2130771991;
        public static final int fadeColor = 2130771989;
        public static final int flingVelocity = 2130771990;
        public static final int overlay = 2130771992;
        public static final int panelHeight = 2130771986;
        public static final int paralaxOffset = 2130771988;
        public static final int shadowHeight = 2130771987;
        public static final int typeface = 2130771993;
    }

    public static final class drawable {
        public static final int above_shadow;
        public static final int below_shadow;
        public static final int ic_launcher = 2130837685;

        static {
            above_shadow = 2130837591;
            below_shadow = 2130837593;
        }
    }

    public static final class string {
        public static final int app_name = 2131296282;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361795;
        public static final int AppTheme = 2131361796;
    }

    public static final class styleable {
        public static final int[] RoundedImageView = {2130771994};
        public static final int RoundedImageView_corner_radius = 0;
        public static final int[] SlidingPaneVerticalLayout = {2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992};
        public static final int SlidingPaneVerticalLayout_dragView = 5;
        public static final int SlidingPaneVerticalLayout_fadeColor = 3;
        public static final int SlidingPaneVerticalLayout_flingVelocity = 4;
        public static final int SlidingPaneVerticalLayout_overlay = 6;
        public static final int SlidingPaneVerticalLayout_panelHeight = 0;
        public static final int SlidingPaneVerticalLayout_paralaxOffset = 2;
        public static final int SlidingPaneVerticalLayout_shadowHeight = 1;
        public static final int[] TypefacedTextView = {2130771993};
        public static final int TypefacedTextView_typeface = 0;
    }
}
