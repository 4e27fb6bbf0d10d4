package com.example.palmaardemo;

public final class R {
    private R() {}

    /**
     * The color resources used by the demo.
     */
    public static final class color {
        public static int black = 0x7f050021;
        public static int colorRect = 0x7f050033;
        public static int iconBlue = 0x7f050065;
        public static int transparent= 0x7f0502ee;
        public static int white= 0x7f0502ef;

        private color() {}
    }

    /**
     * The dimension resources used by the demo.
     */
    public static final class dimen {
        public static int dialog_1 = 0x7f06008e;
        public static int dialog_2 = 0x7f06008f;
        public static int dialog_height = 0x7f060090;
        public static int dialog_width = 0x7f060091;
        public static int main_1= 0x7f06021e;
        public static int main_2 = 0x7f06021f;
        public static int res_activity_recog_setting_dim_1= 0x7f060319;
        public static int res_activity_recog_setting_dim_10= 0x7f06031a;
        public static int res_activity_recog_setting_dim_100= 0x7f06031b;
        public static int res_activity_recog_setting_dim_101= 0x7f06031c;
        public static int res_activity_recog_setting_dim_102= 0x7f06031d;
        public static int res_activity_recog_setting_dim_103= 0x7f06031e;
        public static int res_activity_recog_setting_dim_104= 0x7f06031f;
        public static int res_activity_recog_setting_dim_105= 0x7f060320;
        public static int res_activity_recog_setting_dim_106= 0x7f060321;
        public static int res_activity_recog_setting_dim_107= 0x7f060322;
        public static int res_activity_recog_setting_dim_108= 0x7f060323;
        public static int res_activity_recog_setting_dim_109= 0x7f060324;
        public static int res_activity_recog_setting_dim_11= 0x7f060325;
        public static int res_activity_recog_setting_dim_110= 0x7f060326;
        public static int res_activity_recog_setting_dim_111= 0x7f060327;
        public static int res_activity_recog_setting_dim_112= 0x7f060328;
        public static int res_activity_recog_setting_dim_113= 0x7f060329;
        public static int res_activity_recog_setting_dim_114= 0x7f06032a;
        public static int res_activity_recog_setting_dim_115= 0x7f06032b;
        public static int res_activity_recog_setting_dim_116= 0x7f06032c;
        public static int res_activity_recog_setting_dim_117= 0x7f06032d;
        public static int res_activity_recog_setting_dim_118= 0x7f06032e;
        public static int res_activity_recog_setting_dim_119= 0x7f06032f;
        public static int res_activity_recog_setting_dim_12= 0x7f060330;
        public static int res_activity_recog_setting_dim_120= 0x7f060331;
        public static int res_activity_recog_setting_dim_121= 0x7f060332;
        public static int res_activity_recog_setting_dim_122= 0x7f060333;
        public static int res_activity_recog_setting_dim_123= 0x7f060334;
        public static int res_activity_recog_setting_dim_124= 0x7f060335;
        public static int res_activity_recog_setting_dim_125= 0x7f060336;
        public static int res_activity_recog_setting_dim_126= 0x7f060337;
        public static int res_activity_recog_setting_dim_127= 0x7f060338;
        public static int res_activity_recog_setting_dim_128= 0x7f060339;
        public static int res_activity_recog_setting_dim_129= 0x7f06033a;
        public static int res_activity_recog_setting_dim_13= 0x7f06033b;
        public static int res_activity_recog_setting_dim_130= 0x7f06033c;
        public static int res_activity_recog_setting_dim_131= 0x7f06033d;
        public static int res_activity_recog_setting_dim_132= 0x7f06033e;
        public static int res_activity_recog_setting_dim_133= 0x7f06033f;
        public static int res_activity_recog_setting_dim_134= 0x7f060340;
        public static int res_activity_recog_setting_dim_135= 0x7f060341;
        public static int res_activity_recog_setting_dim_136= 0x7f060342;
        public static int res_activity_recog_setting_dim_137= 0x7f060343;
        public static int res_activity_recog_setting_dim_138= 0x7f060344;
        public static int res_activity_recog_setting_dim_139= 0x7f060345;
        public static int res_activity_recog_setting_dim_14= 0x7f060346;
        public static int res_activity_recog_setting_dim_140= 0x7f060347;
        public static int res_activity_recog_setting_dim_141= 0x7f060348;
        public static int res_activity_recog_setting_dim_142= 0x7f060349;
        public static int res_activity_recog_setting_dim_143= 0x7f06034a;
        public static int res_activity_recog_setting_dim_144= 0x7f06034b;
        public static int res_activity_recog_setting_dim_145= 0x7f06034c;
        public static int res_activity_recog_setting_dim_146= 0x7f06034d;
        public static int res_activity_recog_setting_dim_147= 0x7f06034e;
        public static int res_activity_recog_setting_dim_148= 0x7f06034f;
        public static int res_activity_recog_setting_dim_149= 0x7f060350;
        public static int res_activity_recog_setting_dim_15= 0x7f060351;
        public static int res_activity_recog_setting_dim_150= 0x7f060352;
        public static int res_activity_recog_setting_dim_151= 0x7f060353;
        public static int res_activity_recog_setting_dim_152= 0x7f060354;
        public static int res_activity_recog_setting_dim_153= 0x7f060355;
        public static int res_activity_recog_setting_dim_154= 0x7f060356;
        public static int res_activity_recog_setting_dim_155= 0x7f060357;
        public static int res_activity_recog_setting_dim_156= 0x7f060358;
        public static int res_activity_recog_setting_dim_157= 0x7f060359;
        public static int res_activity_recog_setting_dim_158= 0x7f06035a;
        public static int res_activity_recog_setting_dim_159= 0x7f06035b;
        public static int res_activity_recog_setting_dim_16= 0x7f06035c;
        public static int res_activity_recog_setting_dim_160= 0x7f06035d;
        public static int res_activity_recog_setting_dim_161= 0x7f06035e;
        public static int res_activity_recog_setting_dim_162= 0x7f06035f;
        public static int res_activity_recog_setting_dim_163= 0x7f060360;
        public static int res_activity_recog_setting_dim_164= 0x7f060361;
        public static int res_activity_recog_setting_dim_165= 0x7f060362;
        public static int res_activity_recog_setting_dim_166= 0x7f060363;
        public static int res_activity_recog_setting_dim_167= 0x7f060364;
        public static int res_activity_recog_setting_dim_168= 0x7f060365;
        public static int res_activity_recog_setting_dim_169= 0x7f060366;
        public static int res_activity_recog_setting_dim_17= 0x7f060367;
        public static int res_activity_recog_setting_dim_170= 0x7f060368;
        public static int res_activity_recog_setting_dim_171= 0x7f060369;
        public static int res_activity_recog_setting_dim_172= 0x7f06036a;
        public static int res_activity_recog_setting_dim_173= 0x7f06036b;
        public static int res_activity_recog_setting_dim_174= 0x7f06036c;
        public static int res_activity_recog_setting_dim_175= 0x7f06036d;
        public static int res_activity_recog_setting_dim_176= 0x7f06036e;
        public static int res_activity_recog_setting_dim_177= 0x7f06036f;
        public static int res_activity_recog_setting_dim_18= 0x7f060370;
        public static int res_activity_recog_setting_dim_19= 0x7f060371;
        public static int res_activity_recog_setting_dim_2= 0x7f060372;
        public static int res_activity_recog_setting_dim_20= 0x7f060373;
        public static int res_activity_recog_setting_dim_21= 0x7f060374;
        public static int res_activity_recog_setting_dim_22= 0x7f060375;
        public static int res_activity_recog_setting_dim_23= 0x7f060376;
        public static int res_activity_recog_setting_dim_24= 0x7f060377;
        public static int res_activity_recog_setting_dim_25= 0x7f060378;
        public static int res_activity_recog_setting_dim_26= 0x7f060379;
        public static int res_activity_recog_setting_dim_27= 0x7f06037a;
        public static int res_activity_recog_setting_dim_28= 0x7f06037b;
        public static int res_activity_recog_setting_dim_29= 0x7f06037c;
        public static int res_activity_recog_setting_dim_3= 0x7f06037d;
        public static int res_activity_recog_setting_dim_30= 0x7f06037e;
        public static int res_activity_recog_setting_dim_31= 0x7f06037f;
        public static int res_activity_recog_setting_dim_32= 0x7f060380;
        public static int res_activity_recog_setting_dim_33= 0x7f060381;
        public static int res_activity_recog_setting_dim_34= 0x7f060382;
        public static int res_activity_recog_setting_dim_35= 0x7f060383;
        public static int res_activity_recog_setting_dim_36= 0x7f060384;
        public static int res_activity_recog_setting_dim_37= 0x7f060385;
        public static int res_activity_recog_setting_dim_38= 0x7f060386;
        public static int res_activity_recog_setting_dim_39= 0x7f060387;
        public static int res_activity_recog_setting_dim_4= 0x7f060388;
        public static int res_activity_recog_setting_dim_40= 0x7f060389;
        public static int res_activity_recog_setting_dim_41= 0x7f06038a;
        public static int res_activity_recog_setting_dim_42= 0x7f06038b;
        public static int res_activity_recog_setting_dim_43= 0x7f06038c;
        public static int res_activity_recog_setting_dim_44= 0x7f06038d;
        public static int res_activity_recog_setting_dim_45= 0x7f06038e;
        public static int res_activity_recog_setting_dim_46= 0x7f06038f;
        public static int res_activity_recog_setting_dim_47= 0x7f060390;
        public static int res_activity_recog_setting_dim_48= 0x7f060391;
        public static int res_activity_recog_setting_dim_49= 0x7f060392;
        public static int res_activity_recog_setting_dim_5= 0x7f060393;
        public static int res_activity_recog_setting_dim_50= 0x7f060394;
        public static int res_activity_recog_setting_dim_51= 0x7f060395;
        public static int res_activity_recog_setting_dim_52= 0x7f060396;
        public static int res_activity_recog_setting_dim_53= 0x7f060397;
        public static int res_activity_recog_setting_dim_54= 0x7f060398;
        public static int res_activity_recog_setting_dim_55= 0x7f060399;
        public static int res_activity_recog_setting_dim_56= 0x7f06039a;
        public static int res_activity_recog_setting_dim_57= 0x7f06039b;
        public static int res_activity_recog_setting_dim_58= 0x7f06039c;
        public static int res_activity_recog_setting_dim_59= 0x7f06039d;
        public static int res_activity_recog_setting_dim_6= 0x7f06039e;
        public static int res_activity_recog_setting_dim_60= 0x7f06039f;
        public static int res_activity_recog_setting_dim_61= 0x7f0603a0;
        public static int res_activity_recog_setting_dim_62= 0x7f0603a1;
        public static int res_activity_recog_setting_dim_63= 0x7f0603a2;
        public static int res_activity_recog_setting_dim_64= 0x7f0603a3;
        public static int res_activity_recog_setting_dim_65= 0x7f0603a4;
        public static int res_activity_recog_setting_dim_66= 0x7f0603a5;
        public static int res_activity_recog_setting_dim_67= 0x7f0603a6;
        public static int res_activity_recog_setting_dim_68= 0x7f0603a7;
        public static int res_activity_recog_setting_dim_69= 0x7f0603a8;
        public static int res_activity_recog_setting_dim_7= 0x7f0603a9;
        public static int res_activity_recog_setting_dim_70= 0x7f0603aa;
        public static int res_activity_recog_setting_dim_71= 0x7f0603ab;
        public static int res_activity_recog_setting_dim_72= 0x7f0603ac;
        public static int res_activity_recog_setting_dim_73= 0x7f0603ad;
        public static int res_activity_recog_setting_dim_74= 0x7f0603ae;
        public static int res_activity_recog_setting_dim_75= 0x7f0603af;
        public static int res_activity_recog_setting_dim_76= 0x7f0603b0;
        public static int res_activity_recog_setting_dim_77= 0x7f0603b1;
        public static int res_activity_recog_setting_dim_78= 0x7f0603b2;
        public static int res_activity_recog_setting_dim_79= 0x7f0603b3;
        public static int res_activity_recog_setting_dim_8= 0x7f0603b4;
        public static int res_activity_recog_setting_dim_80= 0x7f0603b5;
        public static int res_activity_recog_setting_dim_81= 0x7f0603b6;
        public static int res_activity_recog_setting_dim_82= 0x7f0603b7;
        public static int res_activity_recog_setting_dim_83= 0x7f0603b8;
        public static int res_activity_recog_setting_dim_84= 0x7f0603b9;
        public static int res_activity_recog_setting_dim_85= 0x7f0603ba;
        public static int res_activity_recog_setting_dim_86= 0x7f0603bb;
        public static int res_activity_recog_setting_dim_87= 0x7f0603bc;
        public static int res_activity_recog_setting_dim_88= 0x7f0603bd;
        public static int res_activity_recog_setting_dim_89= 0x7f0603be;
        public static int res_activity_recog_setting_dim_9= 0x7f0603bf;
        public static int res_activity_recog_setting_dim_90= 0x7f0603c0;
        public static int res_activity_recog_setting_dim_91= 0x7f0603c1;
        public static int res_activity_recog_setting_dim_92= 0x7f0603c2;
        public static int res_activity_recog_setting_dim_93= 0x7f0603c3;
        public static int res_activity_recog_setting_dim_94= 0x7f0603c4;
        public static int res_activity_recog_setting_dim_95= 0x7f0603c5;
        public static int res_activity_recog_setting_dim_96= 0x7f0603c6;
        public static int res_activity_recog_setting_dim_97= 0x7f0603c7;
        public static int res_activity_recog_setting_dim_98= 0x7f0603c8;
        public static int res_activity_recog_setting_dim_99= 0x7f0603c9;
        public static int res_v2_dialog_app_init_dim_1= 0x7f0603ca;
        public static int res_v2_dialog_app_init_dim_10= 0x7f0603cb;
        public static int res_v2_dialog_app_init_dim_11= 0x7f0603cc;
        public static int res_v2_dialog_app_init_dim_12= 0x7f0603cd;
        public static int res_v2_dialog_app_init_dim_13= 0x7f0603ce;
        public static int res_v2_dialog_app_init_dim_14= 0x7f0603cf;
        public static int res_v2_dialog_app_init_dim_15= 0x7f0603d0;
        public static int res_v2_dialog_app_init_dim_16= 0x7f0603d1;
        public static int res_v2_dialog_app_init_dim_17= 0x7f0603d2;
        public static int res_v2_dialog_app_init_dim_18= 0x7f0603d3;
        public static int res_v2_dialog_app_init_dim_19= 0x7f0603d4;
        public static int res_v2_dialog_app_init_dim_2= 0x7f0603d5;
        public static int res_v2_dialog_app_init_dim_20= 0x7f0603d6;
        public static int res_v2_dialog_app_init_dim_21= 0x7f0603d7;
        public static int res_v2_dialog_app_init_dim_22= 0x7f0603d8;
        public static int res_v2_dialog_app_init_dim_23= 0x7f0603d9;
        public static int res_v2_dialog_app_init_dim_24= 0x7f0603da;
        public static int res_v2_dialog_app_init_dim_25= 0x7f0603db;
        public static int res_v2_dialog_app_init_dim_26= 0x7f0603dc;
        public static int res_v2_dialog_app_init_dim_27= 0x7f0603dd;
        public static int res_v2_dialog_app_init_dim_28= 0x7f0603de;
        public static int res_v2_dialog_app_init_dim_29= 0x7f0603df;
        public static int res_v2_dialog_app_init_dim_3= 0x7f0603e0;
        public static int res_v2_dialog_app_init_dim_30= 0x7f0603e1;
        public static int res_v2_dialog_app_init_dim_31= 0x7f0603e2;
        public static int res_v2_dialog_app_init_dim_32= 0x7f0603e3;
        public static int res_v2_dialog_app_init_dim_33= 0x7f0603e4;
        public static int res_v2_dialog_app_init_dim_34= 0x7f0603e5;
        public static int res_v2_dialog_app_init_dim_35= 0x7f0603e6;
        public static int res_v2_dialog_app_init_dim_36= 0x7f0603e7;
        public static int res_v2_dialog_app_init_dim_37= 0x7f0603e8;
        public static int res_v2_dialog_app_init_dim_38= 0x7f0603e9;
        public static int res_v2_dialog_app_init_dim_39= 0x7f0603ea;
        public static int res_v2_dialog_app_init_dim_4= 0x7f0603eb;
        public static int res_v2_dialog_app_init_dim_40= 0x7f0603ec;
        public static int res_v2_dialog_app_init_dim_41= 0x7f0603ed;
        public static int res_v2_dialog_app_init_dim_42= 0x7f0603ee;
        public static int res_v2_dialog_app_init_dim_43= 0x7f0603ef;
        public static int res_v2_dialog_app_init_dim_44= 0x7f0603f0;
        public static int res_v2_dialog_app_init_dim_45= 0x7f0603f1;
        public static int res_v2_dialog_app_init_dim_46= 0x7f0603f2;
        public static int res_v2_dialog_app_init_dim_47= 0x7f0603f3;
        public static int res_v2_dialog_app_init_dim_48= 0x7f0603f4;
        public static int res_v2_dialog_app_init_dim_49= 0x7f0603f5;
        public static int res_v2_dialog_app_init_dim_5= 0x7f0603f6;
        public static int res_v2_dialog_app_init_dim_50= 0x7f0603f7;
        public static int res_v2_dialog_app_init_dim_51= 0x7f0603f8;
        public static int res_v2_dialog_app_init_dim_6= 0x7f0603f9;
        public static int res_v2_dialog_app_init_dim_7= 0x7f0603fa;
        public static int res_v2_dialog_app_init_dim_8= 0x7f0603fb;
        public static int res_v2_dialog_app_init_dim_9= 0x7f0603fc;

        private dimen() {}
    }

    /**
     * The drawable resources used by the demo.
     */
    public static final class drawable {
        public static int bg_detect_result_failed = 0x7f07007a;
        public static int bg_detect_result_success= 0x7f07007b;
        public static int bg_finger_input_progress_blue = 0x7f07007c;
        public static int bg_finger_input_progress_gray = 0x7f07007d;
        public static int btn_green = 0x7f070083;
        public static int btn_red = 0x7f070088;
        public static int ic_launcher_background = 0x7f07009a;
        public static int ic_launcher_foreground = 0x7f07009b;
        public static int pb_finger_input_drawable = 0x7f0700ee;
        public static int s_icon_back = 0x7f0700ef;
        public static int settings_bg_small= 0x7f0700f0;
        public static int shap_white_8_bg = 0x7f0700f1;

        private drawable() {}
    }

    /**
     * The id resources used by the demo.
     */
    public static final class id {
        public static int bt_clear = 0x7f080062;
        public static int bt_entry = 0x7f080063;
        public static int bt_library = 0x7f080064;
        public static int bt_parameters = 0x7f080065;
        public static int edtScore = 0x7f0800b1;
        public static int edtUser = 0x7f0800b2;
        public static int iv_back = 0x7f0800ea;
        public static int ll_detect_result = 0x7f0800f7;
        public static int ll_finger_input_progress_item = 0x7f0800f8;
        public static int ll_input_palm_progress_container= 0x7f0800f9;
        public static int main= 0x7f0800fb;
        public static int pb_input_palm_progress = 0x7f080166;
        public static int res_activity_recog_setting_id_1= 0x7f080173;
        public static int res_activity_recog_setting_id_4= 0x7f080174;
        public static int res_activity_recog_setting_id_5= 0x7f080175;
        public static int res_activity_recog_setting_id_6= 0x7f080176;
        public static int res_activity_recog_setting_id_7= 0x7f080177;
        public static int res_activity_recog_setting_id_8= 0x7f080178;
        public static int res_v2_activity_splash2_id_1= 0x7f080179;
        public static int res_v2_activity_splash2_id_2= 0x7f08017a;
        public static int res_v2_dialog_app_init_id_1= 0x7f08017b;
        public static int res_v2_dialog_app_init_id_6= 0x7f08017c;
        public static int res_v2_dialog_password_id_1= 0x7f08017d;
        public static int res_v2_include_camera2_id_12= 0x7f08017e;
        public static int res_v2_include_camera2_id_15= 0x7f08017f;
        public static int res_v2_include_camera2_id_16= 0x7f080180;
        public static int res_v2_include_camera2_id_17= 0x7f080181;
        public static int rl_detect_result_failure = 0x7f080187;
        public static int rl_detect_result_success= 0x7f080188;
        public static int surfaceView = 0x7f0801c9;
        public static int surfaceViewRgb= 0x7f0801ca;
        public static int switchCloseOnlineUpgrade = 0x7f0801cb;
        public static int tvCancel = 0x7f0801fb;
        public static int tvConfirm = 0x7f0801fc;
        public static int tvTitle = 0x7f0801fd;
        public static int tv_finger_input_progress_item_desc= 0x7f0801fe;
        public static int tv_result = 0x7f0801ff;
        public static int tv_tip = 0x7f080200;
        public static int tv_user_name= 0x7f080201;

        private id() {}
    }

    /**
     * The layout resources used by the demo.
     */
    public static final class layout {
        public static int activity_parameters = 0x7f0b001d;
        public static int activity_register = 0x7f0b001e;
        public static int activity_splash = 0x7f0b001f;
        public static int dialog_app_init = 0x7f0b0031;
        public static int dialog_person = 0x7f0b0032;
        public static int item_finger_input_progress = 0x7f0b0036;
        public static int palm_active_main = 0x7f0b0071;

        private layout() {}
    }

    /**
     * The mipmap resources used by the demo.
     */
    public static final class mipmap {
        public static int bg = 0x7f0d0000;
        public static int bg_finger_input_progress_blue = 0x7f0d0001;
        public static int bg_finger_input_progress_gray = 0x7f0d0002;
        public static int ic_launcher = 0x7f0d0003;
        public static int ic_launcher_round = 0x7f0d0006;
        public static int logo_screensaver = 0x7f0d0007;

        private mipmap() {}
    }

    /**
     * The raw resources used by the demo.
     */
    public static final class raw {
        public static int failed = 0x7f0f0000;
        public static int failed_en = 0x7f0f0001;
        public static int success = 0x7f0f0002;
        public static int success_en = 0x7f0f0003;

        private raw() {}
    }

    /**
     * The string resources used by the demo.
     */
    public static final class string {
        public static int activity_permissions = 0x7f10001b;
        public static int activity_tip0 = 0x7f10001c;
        public static int activity_tip1 = 0x7f10001d;
        public static int activity_tip10 = 0x7f10001e;
        public static int activity_tip11 = 0x7f10001f;
        public static int activity_tip2 = 0x7f100020;
        public static int activity_tip3 = 0x7f100021;
        public static int activity_tip4 = 0x7f100022;
        public static int activity_tip5 = 0x7f100023;
        public static int activity_tip6 = 0x7f100024;
        public static int activity_tip7 = 0x7f100025;
        public static int activity_tip8 = 0x7f100026;
        public static int activity_tip9 = 0x7f100027;
        public static int app_name = 0x7f100033;
        public static int dialog_cancel = 0x7f100047;
        public static int dialog_determine = 0x7f100048;
        public static int dialog_name = 0x7f100049;
        public static int main_clear = 0x7f100062;
        public static int main_delete = 0x7f100063;
        public static int main_entry = 0x7f100064;
        public static int main_failure = 0x7f100065;
        public static int main_re_identification = 0x7f100066;
        public static int main_success = 0x7f100067;

        private string() {}
    }

    /**
     * The style resources used by the demo.
     */
    public static final class style {
        public static int Base_Theme_PalnAarDemo = 0x7f11007c;
        public static int Theme_PalnAarDemo = 0x7f11027d;

        private style() {}
    }

    /**
     * The xml config resources used by the demo.
     */
    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules= 0x7f130002;
        public static int network_security_config= 0x7f130005;

        private xml() {}
    }
}
