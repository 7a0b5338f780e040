package com.jalbevo.touping;

public final class R {

    private R() {}

    public static final class layout {

        private layout() {}

        public static int unused_placeholder_keep = 0x7f010000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {

        private string() {}

        public static int scrcpy_server_app_name = 0x7f030003;
        public static int scrcpy_server_title = 0x7f030018;
        public static int scrcpy_server_subtitle = 0x7f030016;
        public static int scrcpy_server_tips = 0x7f030017;

        public static int scrcpy_server_adb_ready = 0x7f030001;
        public static int scrcpy_server_adb_usb_only = 0x7f030002;
        public static int scrcpy_server_adb_not_ready = 0x7f030000;
        public static int scrcpy_server_service_running = 0x7f03000f;
        public static int scrcpy_server_service_stopped = 0x7f030012;
        public static int scrcpy_server_service_start_failed = 0x7f030010;
        public static int scrcpy_server_service_stop_failed = 0x7f030011;
        public static int scrcpy_server_start_service = 0x7f030013;
        public static int scrcpy_server_stop_service = 0x7f030015;
        public static int scrcpy_server_refresh = 0x7f03000e;
        public static int scrcpy_server_close = 0x7f030004;
        public static int scrcpy_server_no_ip = 0x7f030009;
        public static int scrcpy_server_missing = 0x7f030008;
        public static int scrcpy_server_ready = 0x7f03000d;
        public static int scrcpy_server_copy_path = 0x7f030007;
        public static int scrcpy_server_copy_done = 0x7f030005;
        public static int scrcpy_server_copy_failed = 0x7f030006;
        public static int scrcpy_server_notify_title = 0x7f03000b;
        public static int scrcpy_server_notify_text = 0x7f03000a;
        public static int scrcpy_server_notify_waiting = 0x7f03000c;
        public static int scrcpy_server_unknown = 0x7f030019;
        public static int scrcpy_server_status_template = 0x7f030014;
    }
}
