package com.calrivio.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f060022;
        public static int ic_launcher_background = 0x7f060042;
        public static int purple_200 = 0x7f06005a;
        public static int purple_500 = 0x7f06005b;
        public static int purple_700 = 0x7f06005c;
        public static int teal_200 = 0x7f060069;
        public static int teal_700 = 0x7f06006a;
        public static int white = 0x7f06006f;
    }

    public static final class drawable {
        private drawable() {}
        public static int about = 0x7f080050;
        public static int blink_dot_active = 0x7f080051;
        public static int blink_dot_inactive = 0x7f080052;
        public static int hefa_logo = 0x7f080074;
        public static int ic_launcher_background = 0x7f08007c;
        public static int ic_launcher_foreground = 0x7f08007d;
        public static int ic_vpn_btn_connect = 0x7f08007e;
        public static int ic_vpn_btn_disconnect = 0x7f08007f;
        public static int ic_vpn_connect = 0x7f080080;
        public static int ic_vpn_disconnect = 0x7f080081;
        public static int logo = 0x7f080083;
        public static int logo1 = 0x7f080084;
        public static int notif = 0x7f080085;
        public static int rad = 0x7f080094;
        public static int telegram = 0x7f080095;
        public static int update = 0x7f080099;
        public static int widget_bg = 0x7f08009a;
    }

    public static final class font {
        private font() {}
        public static int hefa_font = 0x7f090000;
        public static int medium = 0x7f090001;
        public static int regular = 0x7f090002;
    }

    public static final class id {
        private id() {}
        public static int blink_indicator = 0x7f0a0049;
        public static int notification_action_btn = 0x7f0a0096;
        public static int notification_status = 0x7f0a009a;
        public static int notification_title = 0x7f0a009b;
        public static int unread_count_text = 0x7f0a00f7;
        public static int widget_container = 0x7f0a0101;
        public static int widget_root = 0x7f0a0102;
    }

    public static final class layout {
        private layout() {}
        public static int chat_widget = 0x7f0d001c;
        public static int notification_vpn = 0x7f0d0029;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_App_Starting = 0x7f10011f;
        public static int Theme_HefazatVPN = 0x7f100136;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int chat_widget_info = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int file_paths = 0x7f120003;
    }
}
