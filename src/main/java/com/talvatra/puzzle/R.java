package com.talvatra.puzzle;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int game_canvas=0x7f070000;
        public static final int menu_exit=0x7f070002;
        public static final int menu_resume=0x7f070001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main_menu=0x7f060000;
    }
    public static final class raw {
        public static final int fall=0x7f040000;
        public static final int laser_off=0x7f040001;
        public static final int laser_on=0x7f040002;
        public static final int level_end=0x7f040003;
        public static final int level_start=0x7f040004;
        public static final int move=0x7f040005;
        public static final int open_close_bridge=0x7f040006;
        public static final int spawn_ghost_block=0x7f040007;
        public static final int spawn_mirror_block=0x7f040008;
        public static final int switch_blocks=0x7f040009;
        public static final int teleport_end=0x7f04000a;
        public static final int teleport_start=0x7f04000b;
        public static final int theme1=0x7f04000c;
        public static final int theme2=0x7f04000d;
        public static final int theme3=0x7f04000e;
        public static final int theme4=0x7f04000f;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int menu_exit=0x7f050003;
        public static final int menu_resume=0x7f050002;
    }
}
