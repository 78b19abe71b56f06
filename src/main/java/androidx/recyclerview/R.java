package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int fastScrollEnabled = 2130968825;
        public static int fastScrollHorizontalThumbDrawable = 2130968826;
        public static int fastScrollHorizontalTrackDrawable = 2130968827;
        public static int fastScrollVerticalThumbDrawable = 2130968828;
        public static int fastScrollVerticalTrackDrawable = 2130968829;
        public static int layoutManager = 2130968908;
        public static int recyclerViewStyle = 2130969358;
        public static int reverseLayout = 2130969364;
        public static int spanCount = 2130969392;
        public static int stackFromEnd = 2130969403;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 2131165307;
        public static int fastscroll_margin = 2131165308;
        public static int fastscroll_minimum_range = 2131165309;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165322;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165323;
        public static int item_touch_helper_swipe_escape_velocity = 2131165324;
    }

    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 2131298187;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968908, 2130969364, 2130969392, 2130969403};
    }
}
