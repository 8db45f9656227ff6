package de.velrerix.chroniva;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_chroniva = 0x7f0700ad;
        public static int ic_chroniva_adaptive_background = 0x7f0700ae;
        public static int ic_chroniva_adaptive_foreground = 0x7f0700af;
        public static int ic_chroniva_round = 0x7f0700b0;
        public static int bg_widget = 0x7f07007f;
        public static int bg_widget_button = 0x7f070080;
        public static int bg_widget_pause = 0x7f070081;
        public static int bg_widget_secondary = 0x7f070082;
        public static int bg_widget_stop = 0x7f070083;
        public static int bg_card = 0x7f070079;
        public static int bg_input = 0x7f07007a;
        public static int bg_shift_hero = 0x7f07007b;
        public static int bg_status_idle = 0x7f07007c;
        public static int bg_status_paused = 0x7f07007d;
        public static int bg_status_running = 0x7f07007e;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int clock_widget = 0x7f0b001d;
        private layout() {}
    }

    public static final class xml {
        public static int clock_widget_info = 0x7f120000;
        public static int update_file_paths = 0x7f120005;
        private xml() {}
    }

    public static final class style {
        public static int Theme_Chroniva = 0x7f10026c;
        public static int ChronivaButton = 0x7f100125;
        public static int ChronivaButtonDanger = 0x7f100126;
        public static int ChronivaButtonOutlined = 0x7f100127;
        public static int ChronivaButtonPause = 0x7f100128;
        public static int ChronivaButtonStart = 0x7f100129;
        public static int ChronivaButtonTab = 0x7f10012a;
        public static int ChronivaInput = 0x7f10012b;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int gcm_defaultSenderId = 0x7f0f0046;
        public static int google_api_key = 0x7f0f0047;
        public static int google_app_id = 0x7f0f0048;
        public static int google_crash_reporting_api_key = 0x7f0f0049;
        public static int google_storage_bucket = 0x7f0f004a;
        public static int project_id = 0x7f0f00be;
        public static int widget_description = 0x7f0f00c6;
        private string() {}
    }

    public static final class color {
        public static int brand = 0x7f050023;
        public static int amber = 0x7f05001b;
        public static int amber_soft = 0x7f05001c;
        public static int brand_dark = 0x7f050024;
        public static int brand_soft = 0x7f050025;
        public static int danger = 0x7f05003f;
        public static int danger_soft = 0x7f050040;
        public static int hairline = 0x7f05006f;
        public static int ink = 0x7f050072;
        public static int input_background = 0x7f050073;
        public static int input_hint = 0x7f050074;
        public static int muted = 0x7f0503ae;
        public static int page = 0x7f0503b1;
        public static int tab_unselected = 0x7f0503c6;
        public static int teal = 0x7f0503c7;
        public static int teal_soft = 0x7f0503c8;
        public static int white = 0x7f0503cb;
        public static int widget_footer = 0x7f0503cc;
        private color() {}
    }

    public static final class id {
        public static int dashboardPanel = 0x7f080098;
        public static int btnHistory = 0x7f080068;
        public static int btnLeave = 0x7f080069;
        public static int btnLeaveRequest = 0x7f08006a;
        public static int btnLogin = 0x7f08006b;
        public static int btnLogout = 0x7f08006c;
        public static int btnRefresh = 0x7f08006e;
        public static int btnUpdate = 0x7f080071;
        public static int employeeName = 0x7f0800c1;
        public static int inputPerson = 0x7f0800f7;
        public static int inputPin = 0x7f0800f8;
        public static int loginPanel = 0x7f08010a;
        public static int shiftStatus = 0x7f0801a7;
        public static int shiftTime = 0x7f0801a8;
        public static int topMessage = 0x7f0801f6;
        public static int widget_action_row = 0x7f080216;
        public static int widget_pause = 0x7f080219;
        public static int widget_pause_row = 0x7f08021a;
        public static int widget_pause_time = 0x7f08021b;
        public static int widget_refresh = 0x7f08021c;
        public static int widget_root = 0x7f08021d;
        public static int widget_start = 0x7f08021e;
        public static int widget_status = 0x7f08021f;
        public static int widget_stop = 0x7f080220;
        public static int widget_work_time = 0x7f080222;
        public static int widget_work_label = 0x7f080221;
        public static int widget_work_time_static = 0x7f080223;
        public static int widget_brand = 0x7f080217;
        public static int widget_footer = 0x7f080218;
        public static int btnStop = 0x7f080070;
        public static int btnPause = 0x7f08006d;
        public static int btnStart = 0x7f08006f;
        public static int detailTitle = 0x7f0800a6;
        public static int detailText = 0x7f0800a5;
        public static int statWeek = 0x7f0801c8;
        public static int statToday = 0x7f0801c7;
        private id() {}
    }
}
