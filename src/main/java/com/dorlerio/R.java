package com.dorlerio;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_item_notselected=0x7f040001;
        public static final int color_item_selected=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int arrow_right=0x7f020000;
        public static final int btn=0x7f020001;
        public static final int button_notpressed=0x7f020002;
        public static final int button_pressed=0x7f020003;
        public static final int ghanaweblogo=0x7f020004;
        public static final int ic_action_call=0x7f020005;
        public static final int ic_action_pause=0x7f020006;
        public static final int ic_action_play=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int ic_volume=0x7f020009;
        public static final int item=0x7f02000a;
        public static final int seekbar_background_fill=0x7f02000b;
        public static final int seekbar_progress=0x7f02000c;
        public static final int seekbar_progress_fill=0x7f02000d;
        public static final int thumb_drawable=0x7f02000e;
    }
    public static final class id {
        public static final int action_settings=0x7f090017;
        public static final int bmpimage=0x7f090015;
        public static final int btn1=0x7f090002;
        public static final int btn2=0x7f090003;
        public static final int click_area=0x7f090013;
        public static final int controls_panel=0x7f090008;
        public static final int divider=0x7f090007;
        public static final int fragmentscontainer=0x7f090004;
        public static final int ghanaweblogo=0x7f090001;
        public static final int name_panel=0x7f09000b;
        public static final int news_image=0x7f090011;
        public static final int news_link=0x7f090012;
        public static final int news_title=0x7f090010;
        public static final int newscontainer=0x7f09000f;
        public static final int phoneimage=0x7f090005;
        public static final int phonenumber_text=0x7f090006;
        public static final int phones_list=0x7f09000e;
        public static final int play_btn=0x7f090009;
        public static final int station_name=0x7f09000d;
        public static final int stationname=0x7f090014;
        public static final int stations_list=0x7f090016;
        public static final int top=0x7f090000;
        public static final int volume_bar=0x7f09000a;
        public static final int webview=0x7f09000c;
    }
    public static final class layout {
        public static final int fragmentscontainer_layout=0x7f030000;
        public static final int phone_item_layout=0x7f030001;
        public static final int radioinfo_layout=0x7f030002;
        public static final int radiostation_item_layout=0x7f030003;
        public static final int radiostation_phone_layout=0x7f030004;
        public static final int radiostations_layout=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int btn1_infotext=0x7f06000f;
        public static final int btn1_listtext=0x7f06000e;
        public static final int btn2_text=0x7f060010;
        public static final int connectionerror_text=0x7f06000a;
        public static final int connectionerror_title=0x7f060009;
        public static final int featuredstations_text=0x7f060014;
        public static final int gettingstationslist_text=0x7f060004;
        public static final int hello_world=0x7f060002;
        public static final int internalerror_text=0x7f06000c;
        public static final int internalerror_title=0x7f06000b;
        public static final int newslink_text=0x7f060016;
        public static final int okbtn_text=0x7f06000d;
        public static final int okbutton_text=0x7f060007;
        public static final int otherstations_text=0x7f060015;
        public static final int quit_text=0x7f060008;
        public static final int radiostations_text=0x7f060003;
        public static final int stationslistnotavailable_text=0x7f060006;
        public static final int stationslistnotavailable_title=0x7f060005;
        public static final int title_info1=0x7f060012;
        public static final int title_info2=0x7f060013;
        public static final int title_list=0x7f060011;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
