package com.elravo.myrailway;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int button_update=0x7f020001;
        public static final int button_update_normal=0x7f020002;
        public static final int button_update_pressed=0x7f020003;
        public static final int button_update_selected=0x7f020004;
        public static final int close=0x7f020005;
        public static final int close_silver=0x7f020006;
        public static final int elvis_app_icon=0x7f020007;
        public static final int header_update_landscape=0x7f020008;
        public static final int header_update_portrait=0x7f020009;
        public static final int ic_action_search=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int install=0x7f02000d;
        public static final int install_ru=0x7f02000e;
        public static final int installed=0x7f02000f;
        public static final int mg=0x7f020010;
        public static final int mg_new=0x7f020011;
        public static final int mgcell_line=0x7f020012;
        public static final int noicon=0x7f020013;
        public static final int play=0x7f020014;
        public static final int play_ru=0x7f020015;
        public static final int screenshot_frame_nd=0x7f020016;
        public static final int screenshot_play_nd=0x7f020017;
        public static final int screenshot_play_ru_nd=0x7f020018;
        public static final int screenshot_qr_nd=0x7f020019;
        public static final int total_progress=0x7f02001a;
        public static final int update=0x7f02001b;
        public static final int update_ru=0x7f02001c;
    }
    public static final class color {
        public static final int black=0x7f070000;
        public static final int gray=0x7f070001;
        public static final int white=0x7f070002;
    }
    public static final class id {
        public static final int but_close=0x7f09001d;
        public static final int buttonInit=0x7f090005;
        public static final int buttonReceive=0x7f090029;
        public static final int buttonShow=0x7f090006;
        public static final int button_action=0x7f090017;
        public static final int editTextServer=0x7f090003;
        public static final int fzView=0x7f09000b;
        public static final int header_image_view=0x7f090030;
        public static final int header_start=0x7f090035;
        public static final int header_view=0x7f09002f;
        public static final int icon_view=0x7f090031;
        public static final int image=0x7f090014;
        public static final int imageAppIcon=0x7f09002c;
        public static final int imageView1=0x7f090015;
        public static final int jSWebViewEvent=0x7f09000d;
        public static final int jSWebViewHidden=0x7f09000c;
        public static final int jSWebViewLoading=0x7f090010;
        public static final int jSWebViewLoadingWrapper=0x7f09000f;
        public static final int jSWebViewMain=0x7f09000e;
        public static final int jSWebViewNotification=0x7f090012;
        public static final int layout_price=0x7f090016;
        public static final int listview=0x7f09001c;
        public static final int menu_settings=0x7f090037;
        public static final int mg_title=0x7f09001b;
        public static final int name_label=0x7f090033;
        public static final int offer_but_close=0x7f090024;
        public static final int offer_title=0x7f090027;
        public static final int package_caption=0x7f090018;
        public static final int package_desc=0x7f090019;
        public static final int progressBar1=0x7f090020;
        public static final int progressBar2=0x7f090011;
        public static final int relativeLayout1=0x7f09001a;
        public static final int relativeLayout2=0x7f09001e;
        public static final int scroll=0x7f090000;
        public static final int spinnerServer=0x7f090002;
        public static final int table_cell=0x7f090013;
        public static final int textAppName=0x7f09002a;
        public static final int textCongr=0x7f090025;
        public static final int textCongrReward=0x7f090026;
        public static final int textCost=0x7f09002d;
        public static final int textInstall=0x7f090028;
        public static final int textReward=0x7f09002b;
        public static final int textState=0x7f090004;
        public static final int textViewNotifications=0x7f090008;
        public static final int textViewPushes=0x7f09000a;
        public static final int textViewServer=0x7f090001;
        public static final int textView_failload=0x7f09001f;
        public static final int toggleButtonNotifications=0x7f090007;
        public static final int toggleButtonPushes=0x7f090009;
        public static final int unity=0x7f09002e;
        public static final int update_button=0x7f090032;
        public static final int upush_icon=0x7f090021;
        public static final int upush_message=0x7f090023;
        public static final int upush_subject=0x7f090022;
        public static final int version_label=0x7f090034;
        public static final int web_view=0x7f090036;
    }
    public static final class layout {
        public static final int activity_test=0x7f030000;
        public static final int fzview=0x7f030001;
        public static final int moregames_cell=0x7f030002;
        public static final int moregames_view=0x7f030003;
        public static final int notification_large=0x7f030004;
        public static final int offer_congr_view=0x7f030005;
        public static final int offer_view=0x7f030006;
        public static final int unitylauout=0x7f030007;
        public static final int update_view=0x7f030008;
        public static final int web_view_background=0x7f030009;
        public static final int web_view_list_item=0x7f03000a;
    }
    public static final class menu {
        public static final int activity_test=0x7f080000;
    }
    public static final class raw {
        public static final int logo_android=0x7f040000;
        public static final int twitter_screen_nd=0x7f040001;
    }
    public static final class string {
        public static final int achi_build_plants3_caption=0x7f05002a;
        public static final int achi_build_plants3_desc=0x7f05002b;
        public static final int allow_notifications=0x7f050038;
        public static final int allow_pushes=0x7f050037;
        public static final int app_name=0x7f050000;
        public static final int applicationId=0x7f05003d;
        public static final int billing_not_supported_message=0x7f050003;
        public static final int billing_not_supported_title=0x7f050002;
        public static final int buy=0x7f050009;
        public static final int cannot_connect_message=0x7f050005;
        public static final int cannot_connect_title=0x7f050004;
        public static final int choose_server=0x7f050034;
        public static final int connected=0x7f05003b;
        public static final int crash_dialog_message=0x7f05001f;
        public static final int crash_dialog_negative_button=0x7f050020;
        public static final int crash_dialog_positive_button=0x7f050021;
        public static final int crash_dialog_title=0x7f05001e;
        public static final int disconnected=0x7f05003a;
        public static final int download_failed_dialog_message=0x7f050023;
        public static final int download_failed_dialog_negative_button=0x7f050024;
        public static final int download_failed_dialog_positive_button=0x7f050025;
        public static final int download_failed_dialog_title=0x7f050022;
        public static final int edit_payload=0x7f05000b;
        public static final int edit_payload_accept=0x7f05000d;
        public static final int edit_payload_clear=0x7f05000e;
        public static final int edit_payload_title=0x7f05000c;
        public static final int error_while_loading=0x7f05003c;
        public static final int failLoadPage=0x7f05002d;
        public static final int gold1=0x7f050018;
        public static final int gold2=0x7f050019;
        public static final int gold3=0x7f05001a;
        public static final int gold4=0x7f05001b;
        public static final int gold5=0x7f05001c;
        public static final int gold6=0x7f05001d;
        public static final int hello_world=0x7f050031;
        public static final int help_url=0x7f050008;
        public static final int init=0x7f050035;
        public static final int install_text=0x7f05002f;
        public static final int items_for_sale=0x7f05000f;
        public static final int items_you_own=0x7f050010;
        public static final int learn_more=0x7f050007;
        public static final int login_state=0x7f050039;
        public static final int menu_settings=0x7f050032;
        public static final int moreGamesTitle=0x7f05002c;
        public static final int play_text=0x7f05002e;
        public static final int recent_transactions=0x7f050011;
        public static final int restoring_transactions=0x7f050006;
        public static final int select_item=0x7f05000a;
        public static final int show_ic=0x7f050036;
        public static final int silver1=0x7f050012;
        public static final int silver2=0x7f050013;
        public static final int silver3=0x7f050014;
        public static final int silver4=0x7f050015;
        public static final int silver5=0x7f050016;
        public static final int silver6=0x7f050017;
        public static final int title_activity_test=0x7f050033;
        public static final int update_dialog_message=0x7f050027;
        public static final int update_dialog_negative_button=0x7f050028;
        public static final int update_dialog_positive_button=0x7f050029;
        public static final int update_dialog_title=0x7f050026;
        public static final int update_text=0x7f050030;
        public static final int welcome=0x7f050001;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int bold_header=0x7f060004;
        public static final int dark_bold_header=0x7f060005;
        public static final int dark_header_base=0x7f060002;
        public static final int header=0x7f060003;
        public static final int header_base=0x7f060001;
    }
}
