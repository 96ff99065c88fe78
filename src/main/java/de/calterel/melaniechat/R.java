package de.calterel.melaniechat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class drawable {
        private drawable() {}

        public static int bubble_assistant = 0x7f070082;

        public static int bubble_user = 0x7f070083;

        public static int code_bg = 0x7f070084;

        public static int dot_off = 0x7f07008a;

        public static int dot_on = 0x7f07008b;

        public static int fav_chip = 0x7f07008c;

        public static int fav_chip_active = 0x7f07008d;

        public static int ic_attach = 0x7f07008f;

        public static int ic_back = 0x7f070090;

        public static int ic_launcher_background = 0x7f07009a;

        public static int ic_launcher_foreground = 0x7f07009b;

        public static int input_bg = 0x7f0700a5;

        public static int send_bg = 0x7f0700ee;
    }

    public static final class id {
        private id() {}

        public static int attachPreviewBar = 0x7f080053;

        public static int btnAbort = 0x7f080063;

        public static int btnAttach = 0x7f080064;

        public static int btnAttachFile = 0x7f080065;

        public static int btnBackup = 0x7f080066;

        public static int btnDelete = 0x7f080067;

        public static int btnDownload = 0x7f080068;

        public static int btnGo = 0x7f080069;

        public static int btnLang = 0x7f08006a;

        public static int btnLegal = 0x7f08006b;

        public static int btnLicense = 0x7f08006c;

        public static int btnMic = 0x7f08006d;

        public static int btnNewChat = 0x7f08006e;

        public static int btnNext = 0x7f08006f;

        public static int btnOdDevice = 0x7f080070;

        public static int btnOdLog = 0x7f080071;

        public static int btnOrKeySave = 0x7f080072;

        public static int btnPin = 0x7f080073;

        public static int btnProfiles = 0x7f080074;

        public static int btnRestore = 0x7f080075;

        public static int btnRow = 0x7f080076;

        public static int btnSave = 0x7f080077;

        public static int btnSend = 0x7f080078;

        public static int btnTheme = 0x7f080079;

        public static int btnUnlock = 0x7f08007a;

        public static int btnUpdate = 0x7f08007b;

        public static int btnVideo = 0x7f08007c;

        public static int bubble = 0x7f08007d;

        public static int cbAudio = 0x7f080083;

        public static int dot0 = 0x7f0800ba;

        public static int dot1 = 0x7f0800bb;

        public static int dot2 = 0x7f0800bc;

        public static int drawer = 0x7f0800c5;

        public static int drawerList = 0x7f0800c6;

        public static int etChatSearch = 0x7f0800d6;

        public static int etInput = 0x7f0800d7;

        public static int etKey = 0x7f0800d8;

        public static int etName = 0x7f0800d9;

        public static int etOrKey = 0x7f0800da;

        public static int etPin = 0x7f0800db;

        public static int etPrompt = 0x7f0800dc;

        public static int etSystem = 0x7f0800dd;

        public static int etUrl = 0x7f0800de;

        public static int imgContainer = 0x7f080108;

        public static int ivResult = 0x7f08022b;

        public static int rvChat = 0x7f08019f;

        public static int sbTemp = 0x7f0801a3;

        public static int segContainer = 0x7f0801b5;

        public static int spCloudModel = 0x7f08022c;

        public static int spDuration = 0x7f0801c8;

        public static int spKind = 0x7f0801c9;

        public static int spMode = 0x7f08022d;

        public static int spModel = 0x7f0801ca;

        public static int spProfile = 0x7f0801cb;

        public static int spResolution = 0x7f0801cc;

        public static int spVideoModel = 0x7f0801cd;

        public static int tabs = 0x7f0801e6;

        public static int toolbar = 0x7f080209;

        public static int tvBack = 0x7f080218;

        public static int tvContent = 0x7f080219;

        public static int tvCost = 0x7f08021a;

        public static int tvErr = 0x7f08021b;

        public static int tvLegal = 0x7f08021c;

        public static int tvMeta = 0x7f08021d;

        public static int tvPage = 0x7f08021e;

        public static int tvSkip = 0x7f08021f;

        public static int tvStatus = 0x7f080220;

        public static int tvTemp = 0x7f080221;

        public static int tvTitle = 0x7f080222;

        public static int tvTotal = 0x7f080223;

        public static int videoView = 0x7f08022a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_image = 0x7f0b0037;

        public static int activity_legal = 0x7f0b001c;

        public static int activity_main = 0x7f0b001d;

        public static int activity_onboarding = 0x7f0b001e;

        public static int activity_pin = 0x7f0b001f;

        public static int activity_profile_editor = 0x7f0b0020;

        public static int activity_settings = 0x7f0b0021;

        public static int activity_video = 0x7f0b0022;

        public static int item_msg_assistant = 0x7f0b0035;

        public static int item_msg_user = 0x7f0b0036;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {}

        public static int legal_impressum = 0x7f0f0000;

        public static int legal_impressum_en = 0x7f0f0001;

        public static int legal_licenses = 0x7f0f0002;

        public static int legal_licenses_en = 0x7f0f0003;

        public static int legal_privacy = 0x7f0f0004;

        public static int legal_privacy_en = 0x7f0f0005;

        public static int legal_terms = 0x7f0f0006;

        public static int legal_terms_en = 0x7f0f0007;
    }

    public static final class string {
        private string() {}

        public static int ai_conn_broken = 0x7f10001b;

        public static int ai_crash_disabled = 0x7f10001c;

        public static int ai_download_failed = 0x7f10001d;

        public static int ai_low_ram = 0x7f10001e;

        public static int ai_model_not_downloaded = 0x7f10001f;

        public static int ai_native_missing = 0x7f100020;

        public static int ai_rename_failed = 0x7f100021;

        public static int ai_server_exited = 0x7f100022;

        public static int ai_server_timeout = 0x7f100023;

        public static int ai_think_only = 0x7f100024;

        public static int ai_too_many_redirects = 0x7f100025;

        public static int app_name = 0x7f100027;

        public static int chat_activate_key = 0x7f100039;

        public static int chat_always_on_header = 0x7f10003a;

        public static int chat_analyzing_yt = 0x7f10003b;

        public static int chat_answer_label = 0x7f10003c;

        public static int chat_answer_stopped = 0x7f10003d;

        public static int chat_answer_stopped_full = 0x7f10003e;

        public static int chat_answer_title = 0x7f10003f;

        public static int chat_api_key_missing = 0x7f100040;

        public static int chat_attach_chip = 0x7f100041;

        public static int chat_attach_file_desc = 0x7f100042;

        public static int chat_attach_image_desc = 0x7f100043;

        public static int chat_autodialog_end = 0x7f100044;

        public static int chat_autodialog_off = 0x7f100045;

        public static int chat_autodialog_off_toast = 0x7f100046;

        public static int chat_autodialog_on_toast = 0x7f100047;

        public static int chat_autodialog_rounds = 0x7f100048;

        public static int chat_autodialog_sub = 0x7f100049;

        public static int chat_autodialog_title = 0x7f10004a;

        public static int chat_autosend = 0x7f10004b;

        public static int chat_autosend_off = 0x7f10004c;

        public static int chat_autosend_on = 0x7f10004d;

        public static int chat_autosend_sub = 0x7f10004e;

        public static int chat_back = 0x7f10004f;

        public static int chat_branch_item = 0x7f100050;

        public static int chat_branch_toast = 0x7f100051;

        public static int chat_buy_key = 0x7f100052;

        public static int chat_cancel = 0x7f100053;

        public static int chat_chat_empty = 0x7f100054;

        public static int chat_checking_key = 0x7f100055;

        public static int chat_cleanup_30 = 0x7f100056;

        public static int chat_cleanup_7 = 0x7f100057;

        public static int chat_cleanup_all = 0x7f100058;

        public static int chat_cleanup_deleted = 0x7f100059;

        public static int chat_cleanup_empty = 0x7f10005a;

        public static int chat_cleanup_menu = 0x7f10005b;

        public static int chat_cleanup_nothing = 0x7f10005c;

        public static int chat_cleanup_overflow = 0x7f10005d;

        public static int chat_cleanup_title = 0x7f10005e;

        public static int chat_close = 0x7f10005f;

        public static int chat_cloud_locked = 0x7f100060;

        public static int chat_compact_ctx_sub = 0x7f100061;

        public static int chat_copied = 0x7f100062;

        public static int chat_copy = 0x7f100063;

        public static int chat_copy_code = 0x7f100064;

        public static int chat_copy_history = 0x7f100065;

        public static int chat_cost_default = 0x7f100066;

        public static int chat_cost_line = 0x7f100067;

        public static int chat_delete = 0x7f100068;

        public static int chat_delete_item = 0x7f100069;

        public static int chat_device_ai_crash = 0x7f10006a;

        public static int chat_dictate_desc = 0x7f10006b;

        public static int chat_download = 0x7f10006c;

        public static int chat_download_cancelled = 0x7f10006d;

        public static int chat_download_failed = 0x7f10006e;

        public static int chat_downloading = 0x7f10006f;

        public static int chat_empty_parens = 0x7f100070;

        public static int chat_error_fallback = 0x7f100071;

        public static int chat_export = 0x7f100072;

        public static int chat_export_chooser = 0x7f100073;

        public static int chat_export_failed = 0x7f100074;

        public static int chat_extras_title = 0x7f100075;

        public static int chat_fav_added = 0x7f100076;

        public static int chat_fav_empty = 0x7f100077;

        public static int chat_fav_not_found = 0x7f100078;

        public static int chat_fav_remove = 0x7f100079;

        public static int chat_fav_remove_which = 0x7f10007a;

        public static int chat_fav_removed = 0x7f10007b;

        public static int chat_favorites_title = 0x7f10007c;

        public static int chat_features_header = 0x7f10007d;

        public static int chat_fetching_wiki = 0x7f10007e;

        public static int chat_file_read_failed = 0x7f10007f;

        public static int chat_free_off = 0x7f100080;

        public static int chat_free_on = 0x7f100081;

        public static int chat_free_quota_used = 0x7f100082;

        public static int chat_grace_expired = 0x7f100083;

        public static int chat_group_active = 0x7f100084;

        public static int chat_group_ended = 0x7f100085;

        public static int chat_group_first_favs = 0x7f100086;

        public static int chat_group_manage = 0x7f100087;

        public static int chat_group_no_profile = 0x7f100088;

        public static int chat_group_start = 0x7f100089;

        public static int chat_group_title = 0x7f10008a;

        public static int chat_hang_warning = 0x7f10008b;

        public static int chat_history_copied = 0x7f10008c;

        public static int chat_history_copy_full = 0x7f10008d;

        public static int chat_history_copy_menu = 0x7f10008e;

        public static int chat_history_empty = 0x7f10008f;

        public static int chat_history_export_md = 0x7f100090;

        public static int chat_history_share = 0x7f100091;

        public static int chat_history_title = 0x7f100092;

        public static int chat_image_read_failed = 0x7f100093;

        public static int chat_later = 0x7f100094;

        public static int chat_local_server_found = 0x7f100095;

        public static int chat_memories_title = 0x7f100096;

        public static int chat_memory_delete_q = 0x7f100097;

        public static int chat_memory_hint = 0x7f100098;

        public static int chat_memory_new = 0x7f100099;

        public static int chat_memory_new_title = 0x7f10009a;

        public static int chat_memory_save = 0x7f10009b;

        public static int chat_message_hint = 0x7f10009c;

        public static int chat_message_title = 0x7f10009d;

        public static int chat_model_browse = 0x7f10009e;

        public static int chat_model_memory_off = 0x7f10009f;

        public static int chat_model_memory_off_toast = 0x7f1000a0;

        public static int chat_model_memory_on = 0x7f1000a1;

        public static int chat_model_memory_on_toast = 0x7f1000a2;

        public static int chat_model_search_hint = 0x7f1000a3;

        public static int chat_model_select = 0x7f1000a4;

        public static int chat_model_select_count = 0x7f1000a5;

        public static int chat_models_offline = 0x7f1000a6;

        public static int chat_new_chat = 0x7f1000a7;

        public static int chat_new_chat_plain = 0x7f1000a8;

        public static int chat_no_model_loaded = 0x7f1000a9;

        public static int chat_no_models = 0x7f1000aa;

        public static int chat_no_models_loaded = 0x7f1000ab;

        public static int chat_not_regen = 0x7f1000ac;

        public static int chat_nothing_to_read = 0x7f1000ad;

        public static int chat_od_load_failed = 0x7f1000ae;

        public static int chat_od_loading_msg = 0x7f1000af;

        public static int chat_od_loading_title = 0x7f1000b0;

        public static int chat_od_no_other_profile = 0x7f1000b1;

        public static int chat_od_no_profile = 0x7f1000b2;

        public static int chat_od_off = 0x7f1000b3;

        public static int chat_od_ready = 0x7f1000b4;

        public static int chat_od_state_create = 0x7f1000b5;

        public static int chat_od_state_download = 0x7f1000b6;

        public static int chat_od_state_ready = 0x7f1000b7;

        public static int chat_od_state_running = 0x7f1000b8;

        public static int chat_od_switch = 0x7f1000b9;

        public static int chat_offline_installed = 0x7f1000ba;

        public static int chat_offline_msg = 0x7f1000bb;

        public static int chat_offline_title = 0x7f1000bc;

        public static int chat_ondevice_header = 0x7f1000bd;

        public static int chat_opt_off = 0x7f1000be;

        public static int chat_opt_rounds = 0x7f1000bf;

        public static int chat_pin = 0x7f1000c0;

        public static int chat_price_free = 0x7f1000c1;

        public static int chat_pro_active = 0x7f1000c2;

        public static int chat_pro_footer = 0x7f1000c3;

        public static int chat_pro_note = 0x7f1000c4;

        public static int chat_provider_device = 0x7f1000c5;

        public static int chat_provider_unknown = 0x7f1000c6;

        public static int chat_ram_free = 0x7f1000c7;

        public static int chat_ram_freed = 0x7f1000c8;

        public static int chat_ram_loaded = 0x7f1000c9;

        public static int chat_ram_not_in_ram = 0x7f1000ca;

        public static int chat_ram_not_loaded = 0x7f1000cb;

        public static int chat_read_aloud = 0x7f1000cc;

        public static int chat_read_header = 0x7f1000cd;

        public static int chat_read_last = 0x7f1000ce;

        public static int chat_read_last_sub = 0x7f1000cf;

        public static int chat_reading_page = 0x7f1000d0;

        public static int chat_regen = 0x7f1000d1;

        public static int chat_regen_no_attach = 0x7f1000d2;

        public static int chat_rename = 0x7f1000d3;

        public static int chat_save = 0x7f1000d4;

        public static int chat_save_failed = 0x7f1000d5;

        public static int chat_saved = 0x7f1000d6;

        public static int chat_saved_in_download = 0x7f1000d7;

        public static int chat_search = 0x7f1000d8;

        public static int chat_search_hint = 0x7f1000d9;

        public static int chat_send_desc = 0x7f1000da;

        public static int chat_set_start_model = 0x7f1000db;

        public static int chat_settings = 0x7f1000dc;

        public static int chat_share_history = 0x7f1000dd;

        public static int chat_speak_prompt = 0x7f1000de;

        public static int chat_speech_unavailable = 0x7f1000df;

        public static int chat_start_model_set = 0x7f1000e0;

        public static int chat_stats = 0x7f1000e1;

        public static int chat_stats_chats = 0x7f1000e2;

        public static int chat_stats_free = 0x7f1000e3;

        public static int chat_stats_last7 = 0x7f1000e4;

        public static int chat_stats_models = 0x7f1000e5;

        public static int chat_stats_unused = 0x7f1000e6;

        public static int chat_stop = 0x7f1000e7;

        public static int chat_stop_playback = 0x7f1000e8;

        public static int chat_stop_reading = 0x7f1000e9;

        public static int chat_stop_reading_sub = 0x7f1000ea;

        public static int chat_system_lang_active = 0x7f1000eb;

        public static int chat_tokens = 0x7f1000ec;

        public static int chat_trial_days = 0x7f1000ed;

        public static int chat_tts_auto = 0x7f1000ee;

        public static int chat_tts_auto_sub = 0x7f1000ef;

        public static int chat_tts_off = 0x7f1000f0;

        public static int chat_tts_on = 0x7f1000f1;

        public static int chat_tts_unavailable = 0x7f1000f2;

        public static int chat_unpin = 0x7f1000f3;

        public static int chat_update_bad_file = 0x7f1000f4;

        public static int chat_update_latest = 0x7f1000f5;

        public static int chat_update_msg = 0x7f1000f6;

        public static int chat_update_no_server = 0x7f1000f7;

        public static int chat_update_now = 0x7f1000f8;

        public static int chat_update_title = 0x7f1000f9;

        public static int chat_url_reader = 0x7f1000fa;

        public static int chat_url_reader_sub = 0x7f1000fb;

        public static int chat_video_gen = 0x7f1000fc;

        public static int chat_video_gen_sub = 0x7f1000fd;

        public static int chat_voice_all = 0x7f1000fe;

        public static int chat_voice_choose = 0x7f1000ff;

        public static int chat_voice_choose_sub = 0x7f100100;

        public static int chat_voice_choose_title = 0x7f100101;

        public static int chat_voice_default = 0x7f100102;

        public static int chat_voice_female = 0x7f100103;

        public static int chat_voice_male = 0x7f100104;

        public static int chat_voice_none = 0x7f100105;

        public static int chat_voice_probe1 = 0x7f100106;

        public static int chat_voice_probe2 = 0x7f100107;

        public static int chat_voice_title = 0x7f100108;

        public static int chat_wait_answer = 0x7f100109;

        public static int chat_websearch = 0x7f10010a;

        public static int chat_websearch_off = 0x7f10010b;

        public static int chat_websearch_on = 0x7f10010c;

        public static int chat_websearch_sub = 0x7f10010d;

        public static int chat_websearch_toast = 0x7f10010e;

        public static int chat_writing = 0x7f10010f;

        public static int chat_writing_named = 0x7f100110;

        public static int img_aborted = 0x7f100249;

        public static int img_battery_msg = 0x7f10024a;

        public static int img_battery_ok = 0x7f10024b;

        public static int img_battery_title = 0x7f10024c;

        public static int img_cloud_actual = 0x7f10024d;

        public static int img_cloud_confirm_msg = 0x7f10024e;

        public static int img_cloud_confirm_title = 0x7f10024f;

        public static int img_cloud_cost_line = 0x7f100250;

        public static int img_cloud_note = 0x7f100251;

        public static int img_cloud_working = 0x7f100252;

        public static int img_done = 0x7f100253;

        public static int img_download_failed = 0x7f100254;

        public static int img_downloading = 0x7f100255;

        public static int img_failed = 0x7f100256;

        public static int img_mode_cloud = 0x7f100257;

        public static int img_mode_local = 0x7f100258;

        public static int img_need_download = 0x7f100259;

        public static int img_need_prompt = 0x7f10025a;

        public static int img_need_update = 0x7f10025b;

        public static int img_progress = 0x7f10025c;

        public static int img_ram_apps = 0x7f10025d;

        public static int img_ram_head = 0x7f10025e;

        public static int img_ram_hint = 0x7f10025f;

        public static int img_ram_line = 0x7f100260;

        public static int img_ram_perm = 0x7f100261;

        public static int img_ram_perm_hint = 0x7f100262;

        public static int img_ram_retry = 0x7f100263;

        public static int img_ram_title = 0x7f100264;

        public static int img_ready = 0x7f100265;

        public static int img_saved = 0x7f100266;

        public static int img_working = 0x7f100267;

        public static int lang_button = 0x7f10011a;

        public static int lang_de = 0x7f10011b;

        public static int lang_en = 0x7f10011c;

        public static int lang_system = 0x7f10011d;

        public static int lang_title = 0x7f10011e;

        public static int leg_tab_impressum = 0x7f10011f;

        public static int leg_tab_licenses = 0x7f100120;

        public static int leg_tab_privacy = 0x7f100121;

        public static int leg_tab_terms = 0x7f100122;

        public static int leg_title = 0x7f100123;

        public static int lic_activated = 0x7f100124;

        public static int lic_activation_failed = 0x7f100125;

        public static int lic_blocked = 0x7f100126;

        public static int lic_key_format = 0x7f100127;

        public static int lic_key_in_use = 0x7f100128;

        public static int lic_server_unreachable = 0x7f100129;

        public static int lic_unknown_key = 0x7f10012a;

        public static int misc_backup_import_summary = 0x7f100151;

        public static int misc_backup_invalid = 0x7f100152;

        public static int misc_backup_save_failed = 0x7f100153;

        public static int misc_backup_unreadable = 0x7f100154;

        public static int misc_file_read_failed = 0x7f100155;

        public static int misc_image_not_detected = 0x7f100156;

        public static int misc_image_read_failed = 0x7f100157;

        public static int misc_media_create_failed = 0x7f100158;

        public static int misc_media_write_failed = 0x7f100159;

        public static int misc_not_text_pdf = 0x7f10015a;

        public static int misc_update_description = 0x7f10015b;

        public static int misc_update_dl_failed = 0x7f10015c;

        public static int misc_update_dl_not_possible = 0x7f10015d;

        public static int misc_update_tap_apk = 0x7f10015e;

        public static int misc_update_title = 0x7f10015f;

        public static int misc_update_toast = 0x7f100160;

        public static int od_size_big_item = 0x7f10019f;

        public static int od_size_big_name = 0x7f1001a0;

        public static int od_size_have_download = 0x7f1001a1;

        public static int od_size_msg = 0x7f1001a2;

        public static int od_size_need_download = 0x7f1001a3;

        public static int od_size_no = 0x7f1001a4;

        public static int od_size_ram_warn = 0x7f1001a5;

        public static int od_size_ram_warn_title = 0x7f1001a6;

        public static int od_size_small_item = 0x7f1001a7;

        public static int od_size_small_name = 0x7f1001a8;

        public static int od_size_switched = 0x7f1001a9;

        public static int od_size_title = 0x7f1001aa;

        public static int od_size_yes = 0x7f1001ab;

        public static int onb_next = 0x7f1001ac;

        public static int onb_p1 = 0x7f1001ad;

        public static int onb_p2 = 0x7f1001ae;

        public static int onb_p3 = 0x7f1001af;

        public static int onb_skip = 0x7f1001b0;

        public static int onb_start = 0x7f1001b1;

        public static int onb_t1 = 0x7f1001b2;

        public static int onb_t2 = 0x7f1001b3;

        public static int onb_t3 = 0x7f1001b4;

        public static int pin_locked = 0x7f1001ba;

        public static int pin_unlock = 0x7f1001bb;

        public static int pin_wrong = 0x7f1001bc;

        public static int prof_apikey = 0x7f1001bd;

        public static int prof_default_name = 0x7f1001be;

        public static int prof_delete = 0x7f1001bf;

        public static int prof_kind = 0x7f1001c0;

        public static int prof_kind_custom = 0x7f1001c1;

        public static int prof_kind_local = 0x7f1001c2;

        public static int prof_kind_ondevice = 0x7f1001c3;

        public static int prof_name = 0x7f1001c4;

        public static int prof_name_hint = 0x7f1001c5;

        public static int prof_new_title = 0x7f1001c6;

        public static int prof_save = 0x7f1001c7;

        public static int prof_system = 0x7f1001c8;

        public static int prof_system_hint = 0x7f1001c9;

        public static int prof_temp_default = 0x7f1001ca;

        public static int prof_temp_fmt = 0x7f1001cb;

        public static int prof_title = 0x7f1001cc;

        public static int prof_url = 0x7f1001cd;

        public static int sd_failed = 0x7f100268;

        public static int sd_low_ram = 0x7f100269;

        public static int sd_need_download = 0x7f10026a;

        public static int sd_need_download_msg = 0x7f10026b;

        public static int sd_need_update_msg = 0x7f10026c;

        public static int set_back = 0x7f1001d2;

        public static int set_backup = 0x7f1001d3;

        public static int set_backup_create = 0x7f1001d4;

        public static int set_backup_msg = 0x7f1001d5;

        public static int set_backup_pw = 0x7f1001d6;

        public static int set_cancel = 0x7f1001d7;

        public static int set_close = 0x7f1001d8;

        public static int set_delete = 0x7f1001d9;

        public static int set_failed = 0x7f1001da;

        public static int set_key_save = 0x7f1001db;

        public static int set_key_saved = 0x7f1001dc;

        public static int set_legal = 0x7f1001dd;

        public static int set_lic_activate = 0x7f1001de;

        public static int set_lic_active = 0x7f1001df;

        public static int set_lic_body = 0x7f1001e0;

        public static int set_lic_checking = 0x7f1001e1;

        public static int set_lic_trial = 0x7f1001e2;

        public static int set_license = 0x7f1001e3;

        public static int set_log_copied = 0x7f1001e4;

        public static int set_log_copy = 0x7f1001e5;

        public static int set_log_delete = 0x7f1001e6;

        public static int set_log_deleted = 0x7f1001e7;

        public static int set_log_deleted_toast = 0x7f1001e8;

        public static int set_log_empty = 0x7f1001e9;

        public static int set_log_save_file = 0x7f1001ea;

        public static int set_log_title = 0x7f1001eb;

        public static int set_new_profile = 0x7f1001ec;

        public static int set_odevice_btn = 0x7f1001ed;

        public static int set_odlog = 0x7f1001ee;

        public static int set_or_key_label = 0x7f1001ef;

        public static int set_pin = 0x7f1001f0;

        public static int set_pin_active_msg = 0x7f1001f1;

        public static int set_pin_active_title = 0x7f1001f2;

        public static int set_pin_change = 0x7f1001f3;

        public static int set_pin_enable = 0x7f1001f4;

        public static int set_pin_hint = 0x7f1001f5;

        public static int set_pin_hint_new = 0x7f1001f6;

        public static int set_pin_inactive_msg = 0x7f1001f7;

        public static int set_pin_invalid = 0x7f1001f8;

        public static int set_pin_on_toast = 0x7f1001f9;

        public static int set_pin_remove = 0x7f1001fa;

        public static int set_pin_removed = 0x7f1001fb;

        public static int set_pin_set = 0x7f1001fc;

        public static int set_profile_delete = 0x7f1001fd;

        public static int set_profile_delete_msg = 0x7f1001fe;

        public static int set_profile_deleted = 0x7f1001ff;

        public static int set_profile_min = 0x7f100200;

        public static int set_profile_sure = 0x7f100201;

        public static int set_profile_which = 0x7f100202;

        public static int set_profiles = 0x7f100203;

        public static int set_profiles_title = 0x7f100204;

        public static int set_pw_too_short = 0x7f100205;

        public static int set_restore = 0x7f100206;

        public static int set_restore_action = 0x7f100207;

        public static int set_restore_done = 0x7f100208;

        public static int set_restore_failed = 0x7f100209;

        public static int set_save = 0x7f10020a;

        public static int set_save_failed = 0x7f10020b;

        public static int set_saved_download = 0x7f10020c;

        public static int set_saved_path = 0x7f10020d;

        public static int set_security = 0x7f10020e;

        public static int set_theme_btn_dark = 0x7f10020f;

        public static int set_theme_btn_light = 0x7f100210;

        public static int set_theme_dark = 0x7f100211;

        public static int set_theme_light = 0x7f100212;

        public static int set_theme_system = 0x7f100213;

        public static int set_theme_system_btn = 0x7f100214;

        public static int set_theme_title = 0x7f100215;

        public static int set_title = 0x7f100216;

        public static int set_total_fmt = 0x7f100217;

        public static int set_total_zero = 0x7f100218;

        public static int set_update = 0x7f100219;

        public static int set_update_checking = 0x7f10021a;

        public static int set_update_install = 0x7f10021b;

        public static int set_update_later = 0x7f10021c;

        public static int set_update_latest = 0x7f10021d;

        public static int set_update_msg = 0x7f10021e;

        public static int set_update_note = 0x7f10021f;

        public static int set_update_title = 0x7f100220;

        public static int set_update_unreachable = 0x7f100221;

        public static int set_video = 0x7f100222;

        public static int vid_abort = 0x7f100226;

        public static int vid_aborted = 0x7f100227;

        public static int vid_audio = 0x7f100228;

        public static int vid_audio_off = 0x7f100229;

        public static int vid_audio_on = 0x7f10022a;

        public static int vid_cancel = 0x7f10022b;

        public static int vid_cost_approx = 0x7f10022c;

        public static int vid_cost_estimate_msg = 0x7f10022d;

        public static int vid_cost_estimate_title = 0x7f10022e;

        public static int vid_cost_line = 0x7f10022f;

        public static int vid_cost_prefix = 0x7f100230;

        public static int vid_done = 0x7f100231;

        public static int vid_done_no_url = 0x7f100232;

        public static int vid_download = 0x7f100233;

        public static int vid_download_error = 0x7f100234;

        public static int vid_downloading = 0x7f100235;

        public static int vid_error = 0x7f100236;

        public static int vid_error_unknown = 0x7f100237;

        public static int vid_failed = 0x7f100238;

        public static int vid_generating = 0x7f100239;

        public static int vid_go = 0x7f10023a;

        public static int vid_hint_prompt = 0x7f10023b;

        public static int vid_job_starting = 0x7f10023c;

        public static int vid_job_status = 0x7f10023d;

        public static int vid_loading_models = 0x7f10023e;

        public static int vid_models_available = 0x7f10023f;

        public static int vid_models_failed = 0x7f100240;

        public static int vid_need_key = 0x7f100241;

        public static int vid_need_prompt = 0x7f100242;

        public static int vid_no_key = 0x7f100243;

        public static int vid_price_per_sec = 0x7f100244;

        public static int vid_price_unknown = 0x7f100245;

        public static int vid_saved = 0x7f100246;

        public static int vid_start_anyway = 0x7f100247;

        public static int vid_title = 0x7f100248;
    }

    public static final class style {
        private style() {}

        public static int Theme_Melanie = 0x7f110274;
    }

    public static final class xml {
        private xml() {}

        public static int locales_config = 0x7f130000;
    }
}
