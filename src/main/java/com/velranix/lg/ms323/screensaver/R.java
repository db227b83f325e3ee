package com.velranix.lg.ms323.screensaver;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050009;
        public static final int black_overlay=0x7f05000e;
        public static final int blue=0x7f05000d;
        public static final int green=0x7f05000c;
        public static final int lg_clean_red=0x7f050003;
        public static final int lg_gray=0x7f050002;
        public static final int lg_neutral_gray_1=0x7f050004;
        public static final int lg_neutral_gray_2=0x7f050005;
        public static final int lg_neutral_gray_3=0x7f050006;
        public static final int lg_neutral_gray_4=0x7f050007;
        public static final int lg_neutral_gray_5=0x7f050008;
        public static final int lg_red=0x7f050001;
        public static final int red=0x7f05000b;
        public static final int transparent=0x7f050000;
        public static final int white=0x7f05000a;
    }
    public static final class drawable {
        public static final int button_generic_up=0x7f020000;
        public static final int button_pause_play=0x7f020001;
        public static final int ic_action_search=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_pause_down=0x7f020004;
        public static final int ic_pause_up=0x7f020005;
        public static final int ic_play_down=0x7f020006;
        public static final int ic_play_up=0x7f020007;
    }
    public static final class id {
        public static final int Button_play=0x7f080004;
        public static final int Button_stop=0x7f080003;
        public static final int SeekBar=0x7f080005;
        public static final int TextView_title=0x7f080002;
        public static final int VideoView=0x7f080000;
        public static final int ViewGroup_interface=0x7f080001;
    }
    public static final class layout {
        public static final int blank=0x7f030000;
        public static final int video_player=0x7f030001;
    }
    public static final class raw {
        public static final int screensaver=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int button_back=0x7f060002;
        public static final int button_pause=0x7f060004;
        public static final int button_play=0x7f060003;
        public static final int button_stop=0x7f060005;
        public static final int now_playing=0x7f060006;
        public static final int process_name=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
