package com.evvilia.advisor;

public final class R {
    public static final class color {
        public static final int app_background=0x7f05001d;
        public static final int ic_launcher_background=0x7f050044;
        public static final int notify_color=0x7f050053;
    }
    public static final class drawable {
        public static final int ic_launcher_background=0x7f070075;
        public static final int ic_launcher_foreground=0x7f070076;
        public static final int ic_stat_notify=0x7f070077;
        public static final int splash=0x7f070086;
    }
    public static final class layout {
        public static final int activity_main=0x7f0b001c;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f0c0000;
        public static final int ic_launcher_background=0x7f0c0001;
        public static final int ic_launcher_foreground=0x7f0c0002;
        public static final int ic_launcher_round=0x7f0c0003;
    }
    public static final class raw {
        public static final int evvilia_notify=0x7f0d0001;
    }
    public static final class string {
        public static final int app_name=0x7f0e001c;
        public static final int back_to_app=0x7f0e001d;
        public static final int custom_url_scheme=0x7f0e003d;
        public static final int gcm_defaultSenderId=0x7f0e003f;
        public static final int google_api_key=0x7f0e0040;
        public static final int google_app_id=0x7f0e0041;
        public static final int google_crash_reporting_api_key=0x7f0e0042;
        public static final int google_storage_bucket=0x7f0e0043;
        public static final int note_back=0x7f0e0045;
        public static final int note_drafts=0x7f0e0046;
        public static final int note_hint=0x7f0e0047;
        public static final int note_lock=0x7f0e0048;
        public static final int note_new=0x7f0e0049;
        public static final int note_not_saved=0x7f0e004a;
        public static final int note_pill=0x7f0e004b;
        public static final int note_saved=0x7f0e004c;
        public static final int note_title=0x7f0e004d;
        public static final int package_name=0x7f0e004e;
        public static final int project_id=0x7f0e004f;
        public static final int title_activity_main=0x7f0e0052;
    }
    public static final class style {
        public static final int AppTheme=0x7f0f0005;
        public static final int AppTheme_NoActionBar=0x7f0f0006;
        public static final int AppTheme_NoActionBarLaunch=0x7f0f0007;
    }
    public static final class xml {
        public static final int config=0x7f110000;
        public static final int file_paths=0x7f110001;
    }
    private R() {}
}
