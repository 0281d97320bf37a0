package com.selvario.filereplacer;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int appAccent = 2130903094;
        public static int appAmber = 2130903095;
        public static int appBg = 2130903097;
        public static int appBgDeep = 2130903098;
        public static int appCard = 2130903099;
        public static int appCardAlt = 2130903100;
        public static int appGreen = 2130903101;
        public static int appLogInfo = 2130903102;
        public static int appLogOk = 2130903103;
        public static int appRed = 2130903104;
        public static int appStroke = 2130903105;
        public static int appText1 = 2130903106;
        public static int appText2 = 2130903107;
        public static int appText3 = 2130903108;
    }

    public static final class anim {
        private anim() {}
        public static int fade_in = 2130771996;
        public static int fade_in_left = 2130771997;
        public static int fade_out = 2130771998;
        public static int fade_out_right = 2130771999;
    }

    public static final class animator {
        private animator() {}
        public static int btn_press = 2130837504;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int dialog_preset = 2131427373;
    }

    public static final class id {
        private id() {}
        public static int cardModeShizuku = 2131230834;
        public static int cardModeRoot     = 2131230832;
        public static int cardModeSaf     = 2131230833;
        public static int rbModeShizuku   = 2131231107;
        public static int rbModeRoot      = 2131231105;
        public static int rbModeSaf      = 2131231106;
        public static int cbBackup = 2131230836;
        public static int btnAddPreset = 2131230818;
        public static int btnPickActiveColor = 2131230819;
        public static int btnPickFloatColor = 2131230820;
        public static int btnPickSource = 2131230821;
        public static int btnPickTarget = 2131230822;
        public static int btnPickTargetShell = 2131230823;
        public static int btnPresetPickDir = 2131230824;
        public static int btnPresetPickFiles = 2131230825;
        public static int btnReplace = 2131230826;
        public static int btnSettings = 2131230827;
        public static int etFloatActiveColor = 2131230912;
        public static int etFloatColor = 2131230913;
        public static int etFloatText = 2131230914;
        public static int etPresetName = 2131230915;
        public static int etPresetTargetPath = 2131230916;
        public static int etTargetPath = 2131230917;
        public static int ivLogo = 2131230966;
        public static int layoutFileList = 2131230971;
        public static int layoutPresetFiles = 2131230972;
        public static int layoutPresetList = 2131230973;
        public static int layoutPresetTargetPath = 2131230974;
        public static int layoutPresetTargetSaf = 2131230975;
        public static int layoutQuickPaths = 2131230976;
        public static int layoutTargetPath = 2131230977;
        public static int layoutTargetSaf = 2131230978;
        public static int progressBar = 2131231100;
        public static int rgPresetMode = 2131231111;
        public static int scrollLog = 2131231126;
        public static int tvAppSubtitle = 2131231226;
        public static int tvAppTitle = 2131231227;
        public static int tvClearLog = 2131231228;
        public static int tvClearPath = 2131231229;
        public static int tvCopyLog = 2131231230;
        public static int tvLog = 2131231231;
        public static int tvModeRootStatus = 2131231232;
        public static int tvModeSafStatus = 2131231233;
        public static int tvPresetDir = 2131231235;
        public static int tvSourceCount = 2131231238;
        public static int tvSourceEmpty = 2131231239;
        public static int tvStats = 2131231240;
        public static int tvModeShizukuStatus = 2131231234;
        public static int tvPresetEmpty = 2131231236;
        public static int tvPresetFiles = 2131231237;
        public static int tvTabPreset = 2131231241;
        public static int tvTabReplace = 2131231242;
        public static int tvTargetDir = 2131231243;
        public static int viewFlipper = 2131231250;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int accent_soft = 2131034140;
        public static int amber = 2131034141;
        public static int bg = 2131034148;
        public static int bg_deep = 2131034149;
        public static int card = 2131034158;
        public static int card_alt = 2131034159;
        public static int green = 2131034210;
        public static int ic_launcher_background = 2131034213;
        public static int purple = 2131034875;
        public static int red = 2131034876;
        public static int stroke = 2131034883;
        public static int text1 = 2131034890;
        public static int text2 = 2131034891;
        public static int text3 = 2131034892;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge = 2131165305;
        public static int bg_btn_ghost = 2131165306;
        public static int bg_btn_green = 2131165307;
        public static int bg_btn_primary = 2131165308;
        public static int bg_btn_purple = 2131165309;
        public static int bg_btn_warn = 2131165310;
        public static int bg_card = 2131165311;
        public static int bg_chip = 2131165312;
        public static int bg_console = 2131165313;
        public static int bg_header = 2131165314;
        public static int bg_input = 2131165315;
        public static int bg_mode_card = 2131165316;
        public static int bg_mode_card_selected = 2131165317;
        public static int bg_progress = 2131165318;
        public static int bg_ripple_circle = 2131165319;
        public static int bg_row = 2131165320;
        public static int bg_tab_indicator = 2131165321;
        public static int bg_tab_pill = 2131165322;
        public static int bg_tab_thumb = 2131165323;
        public static int ic_add = 2131165337;
        public static int ic_delete = 2131165341;
        public static int ic_drop = 2131165342;
        public static int ic_file = 2131165343;
        public static int ic_float = 2131165344;
        public static int ic_folder = 2131165345;
        public static int ic_gear = 2131165346;
        public static int ic_launcher_foreground = 2131165348;
        public static int ic_shield = 2131165357;
        public static int ic_swap = 2131165358;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int Theme_FileReplacer = 2131755559;
        public static int Theme_FileReplacer_Miuix = 2131755560;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
    }
}
