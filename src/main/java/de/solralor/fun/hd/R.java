package de.solralor.fun.hd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int facebook=0x7f080000;
    }
    public static final class attr {
        public static final int message=0x7f010000;
    }
    public static final class bool {
        public static final int adwhirl_testmode=0x7f060001;
        public static final int is_HD_version=0x7f060002;
        public static final int postcard_enabled=0x7f060000;
    }
    public static final class color {
        public static final int header_background=0x7f050000;
        public static final int header_background2=0x7f050001;
        public static final int image_background=0x7f050004;
        public static final int light_gray=0x7f050002;
        public static final int postcard_background=0x7f050003;
        public static final int sign_background=0x7f050005;
    }
    public static final class drawable {
        public static final int action_bar_bg=0x7f020000;
        public static final int address_book=0x7f020001;
        public static final int arrow=0x7f020002;
        public static final int arrow_big=0x7f020003;
        public static final int back_postcard_background=0x7f020004;
        public static final int bg_active_hdpi=0x7f020005;
        public static final int bg_free=0x7f020006;
        public static final int bkg_platinum=0x7f020007;
        public static final int btn_email_bkg=0x7f020008;
        public static final int btn_email_go=0x7f020009;
        public static final int btn_paypal_only=0x7f02000a;
        public static final int btn_visa=0x7f02000b;
        public static final int button_address=0x7f02000c;
        public static final int button_sign=0x7f02000d;
        public static final int button_text=0x7f02000e;
        public static final int dialog_close=0x7f02000f;
        public static final int dropdown_bg=0x7f020010;
        public static final int empty=0x7f020011;
        public static final int facebook_widget_border_action=0x7f020012;
        public static final int facebook_widget_border_content=0x7f020013;
        public static final int facebook_widget_button_cancel=0x7f020014;
        public static final int facebook_widget_button_cancel_default=0x7f020015;
        public static final int facebook_widget_button_cancel_pressed=0x7f020016;
        public static final int facebook_widget_button_share=0x7f020017;
        public static final int facebook_widget_button_share_default=0x7f020018;
        public static final int facebook_widget_button_share_pressed=0x7f020019;
        public static final int facebook_widget_edittext=0x7f02001a;
        public static final int facebook_widget_icon=0x7f02001b;
        public static final int facebook_widget_separator=0x7f02001c;
        public static final int flip_button=0x7f02001d;
        public static final int flip_button_hdpi=0x7f02001e;
        public static final int frame_background=0x7f02001f;
        public static final int icon=0x7f020020;
        public static final int icon_background=0x7f020021;
        public static final int im_bkg_show_frame_bkg=0x7f020022;
        public static final int im_btn_back=0x7f020023;
        public static final int im_btn_camera=0x7f020024;
        public static final int im_btn_cancel_montage=0x7f020025;
        public static final int im_btn_choose_photo=0x7f020026;
        public static final int im_btn_done=0x7f020027;
        public static final int im_btn_facebook_like=0x7f020028;
        public static final int im_btn_facebook_photo=0x7f020029;
        public static final int im_btn_gallery=0x7f02002a;
        public static final int im_btn_hd_arrow=0x7f02002b;
        public static final int im_btn_mail=0x7f02002c;
        public static final int im_btn_news_details=0x7f02002d;
        public static final int im_btn_save_gallery=0x7f02002e;
        public static final int im_btn_send=0x7f02002f;
        public static final int im_btn_share=0x7f020030;
        public static final int im_btn_vertical_separator=0x7f020031;
        public static final int im_btn_yukee=0x7f020032;
        public static final int image_border=0x7f020033;
        public static final int image_border_black=0x7f020034;
        public static final int launcher=0x7f020035;
        public static final int launcher_hd=0x7f020036;
        public static final int loading_image=0x7f020037;
        public static final int make_montage=0x7f020038;
        public static final int new_friends_separator=0x7f020039;
        public static final int order_button_hdpi=0x7f02003a;
        public static final int patch_backgrouond=0x7f02003b;
        public static final int paypal_button=0x7f02003c;
        public static final int postcard_address_plus_field=0x7f02003d;
        public static final int postcard_adress_clear_field=0x7f02003e;
        public static final int postcard_background=0x7f02003f;
        public static final int postcard_sign_background=0x7f020040;
        public static final int postcard_text_background=0x7f020041;
        public static final int resizable_board=0x7f020042;
        public static final int shape=0x7f020043;
        public static final int share_it_button=0x7f020044;
        public static final int small_back_postcard_background=0x7f020045;
        public static final int small_postcard_background_new=0x7f020046;
        public static final int splashscreen=0x7f020047;
        public static final int splashscreen_old=0x7f020048;
        public static final int twitter_widget_background=0x7f020049;
        public static final int twitter_widget_button_tweet=0x7f02004a;
        public static final int twitter_widget_button_tweet_default=0x7f02004b;
        public static final int twitter_widget_button_tweet_pressed=0x7f02004c;
        public static final int twitter_widget_edittext=0x7f02004d;
        public static final int twitter_widget_icon=0x7f02004e;
    }
    public static final class id {
        public static final int additional_create_montage_button=0x7f090054;
        public static final int address=0x7f090005;
        public static final int address_finish=0x7f090001;
        public static final int address_header=0x7f090000;
        public static final int ads_layout=0x7f09000a;
        public static final int album_count=0x7f09000e;
        public static final int album_list=0x7f090023;
        public static final int album_name=0x7f09000d;
        public static final int back_border_buttons=0x7f09003f;
        public static final int back_postcard_layout=0x7f090049;
        public static final int back_separator=0x7f090013;
        public static final int bkg_id=0x7f09002a;
        public static final int body=0x7f090020;
        public static final int city=0x7f090007;
        public static final int clear_sign_field=0x7f090065;
        public static final int close_vukee_dialog=0x7f09006b;
        public static final int content_frame=0x7f090037;
        public static final int content_frame_ads=0x7f09000b;
        public static final int countries_list=0x7f09001c;
        public static final int countries_list_finish=0x7f09001b;
        public static final int countries_list_header=0x7f09001a;
        public static final int country=0x7f090009;
        public static final int cover_album=0x7f09000c;
        public static final int credit_button=0x7f090019;
        public static final int do_button=0x7f090036;
        public static final int do_separator=0x7f090035;
        public static final int edittext_for_postcard=0x7f09001f;
        public static final int edittext_header=0x7f09001d;
        public static final int effects_list=0x7f09002b;
        public static final int email_edittext=0x7f090021;
        public static final int entity_icon=0x7f09000f;
        public static final int entity_title=0x7f090010;
        public static final int facebook_like=0x7f090015;
        public static final int facebook_like_montage=0x7f09005d;
        public static final int facebook_widget_post_cancel=0x7f090026;
        public static final int facebook_widget_post_message=0x7f090025;
        public static final int facebook_widget_post_share=0x7f090027;
        public static final int finish=0x7f090012;
        public static final int finish_postcard=0x7f09003a;
        public static final int finish_sign=0x7f090067;
        public static final int frame_image=0x7f09002d;
        public static final int frame_layout_for_photo=0x7f090063;
        public static final int front_border_buttons=0x7f09003c;
        public static final int front_postcard_layout=0x7f090046;
        public static final int go_button=0x7f090022;
        public static final int header=0x7f090011;
        public static final int image_for_montage=0x7f09002e;
        public static final int image_sign=0x7f090069;
        public static final int image_with_frame=0x7f090047;
        public static final int layout_for_edittext=0x7f090055;
        public static final int layout_for_montage_image=0x7f090061;
        public static final int layout_postcard_with_frame=0x7f090045;
        public static final int list_item_left_image=0x7f090028;
        public static final int list_item_right_image=0x7f090029;
        public static final int make_montage_layout=0x7f09002c;
        public static final int name=0x7f090003;
        public static final int on_image_editttext=0x7f090057;
        public static final int open_address_book=0x7f090004;
        public static final int open_edit_address=0x7f090042;
        public static final int open_edit_sign=0x7f090041;
        public static final int open_edit_text=0x7f090040;
        public static final int order_postcard_back_side=0x7f090033;
        public static final int order_postcard_button=0x7f090031;
        public static final int order_postcard_front_side=0x7f090032;
        public static final int order_postcard_header=0x7f09002f;
        public static final int payment_paypal_button=0x7f090018;
        public static final int paypal_button=0x7f090017;
        public static final int photo_frame=0x7f090038;
        public static final int photo_list=0x7f090024;
        public static final int photo_showing_frame=0x7f090064;
        public static final int postcard_address01=0x7f09004d;
        public static final int postcard_address02=0x7f09004e;
        public static final int postcard_address03=0x7f09004f;
        public static final int postcard_address04=0x7f090050;
        public static final int postcard_address05=0x7f090051;
        public static final int postcard_border_button=0x7f09003e;
        public static final int postcard_effect_button=0x7f09003d;
        public static final int postcard_flip_button=0x7f090048;
        public static final int postcard_header=0x7f090039;
        public static final int postcard_layout_address=0x7f09004c;
        public static final int postcard_layout_for_button=0x7f090044;
        public static final int postcard_main_layout=0x7f090043;
        public static final int postcard_next_button=0x7f09003b;
        public static final int postcard_sign=0x7f09004b;
        public static final int postcard_text=0x7f09004a;
        public static final int preview_image_for_montage=0x7f090053;
        public static final int preview_montage_frame=0x7f090052;
        public static final int price=0x7f090016;
        public static final int ready_address=0x7f090002;
        public static final int ready_edittext=0x7f09001e;
        public static final int ready_sign=0x7f090068;
        public static final int return_to_postcard=0x7f090030;
        public static final int send_button=0x7f090060;
        public static final int send_button_separator=0x7f09005f;
        public static final int share_button=0x7f09005e;
        public static final int share_montage=0x7f090062;
        public static final int show_frame_frame=0x7f090058;
        public static final int show_montage_finish=0x7f09005b;
        public static final int show_montage_header=0x7f09005a;
        public static final int showing_frame=0x7f090059;
        public static final int showing_montage=0x7f090056;
        public static final int sign_header=0x7f090066;
        public static final int state=0x7f090008;
        public static final int vukee_dialog_webview=0x7f09006a;
        public static final int web_view=0x7f090034;
        public static final int yukee=0x7f090014;
        public static final int yukee_montage=0x7f09005c;
        public static final int zip_code=0x7f090006;
    }
    public static final class integer {
        /** height of advertisement
         */
        public static final int advertisement_height=0x7f070022;
        public static final int back_postcard_height=0x7f07000c;
        public static final int back_postcard_width=0x7f07000b;
        public static final int facebook_photo_offset=0x7f070023;
        public static final int front_postcard_height=0x7f070005;
        public static final int front_postcard_height_with_clipping=0x7f070003;
        public static final int front_postcard_width=0x7f070004;
        public static final int front_postcard_width_with_clipping=0x7f070002;
        public static final int full_front_postcard_height=0x7f070001;
        public static final int full_front_postcard_width=0x7f070000;
        public static final int height_free_montage=0x7f07001f;
        /** launch count, when feedback will be asked again
         */
        public static final int launch_count_for_request_feedback=0x7f070024;
        /** maximum height for not purchased frames (in pixels)
         */
        public static final int max_frame_height=0x7f070021;
        /** maximum width for not purchased frames (in pixels)
         */
        public static final int max_frame_width=0x7f070020;
        public static final int max_zoom_postcard_height=0x7f070007;
        public static final int max_zoom_postcard_width=0x7f070006;
        public static final int postcard_address_text_size=0x7f070025;
        public static final int postcard_address_xShift=0x7f070011;
        public static final int postcard_address_yShift=0x7f070012;
        public static final int postcard_button_layout_margin=0x7f07001d;
        public static final int postcard_city_xShift=0x7f070015;
        public static final int postcard_city_yShift=0x7f070016;
        public static final int postcard_country_xShift=0x7f070017;
        public static final int postcard_country_yShift=0x7f070018;
        public static final int postcard_frame_thickness=0x7f07000a;
        public static final int postcard_height_inside_frame=0x7f070009;
        public static final int postcard_name_xShift=0x7f07000f;
        public static final int postcard_name_yShift=0x7f070010;
        public static final int postcard_sign_bottom=0x7f07001c;
        public static final int postcard_sign_left=0x7f070019;
        public static final int postcard_sign_right=0x7f07001b;
        public static final int postcard_sign_top=0x7f07001a;
        public static final int postcard_text_rect_left=0x7f070027;
        public static final int postcard_text_rect_top=0x7f070028;
        public static final int postcard_text_rect_width=0x7f070029;
        public static final int postcard_text_size=0x7f070026;
        public static final int postcard_text_xShift=0x7f07000d;
        public static final int postcard_text_yShift=0x7f07000e;
        public static final int postcard_width_inside_frame=0x7f070008;
        public static final int postcard_zip_xShift=0x7f070013;
        public static final int postcard_zip_yShift=0x7f070014;
        public static final int width_free_montage=0x7f07001e;
    }
    public static final class layout {
        public static final int address=0x7f030000;
        public static final int ads_layout=0x7f030001;
        public static final int album_item=0x7f030002;
        public static final int choose_entity_item=0x7f030003;
        public static final int choose_payment=0x7f030004;
        public static final int countries_list=0x7f030005;
        public static final int country_list_item=0x7f030006;
        public static final int edittext=0x7f030007;
        public static final int emailenter_layout=0x7f030008;
        public static final int facebook_album_layout=0x7f030009;
        public static final int facebook_photo_layout=0x7f03000a;
        public static final int facebook_widget_post=0x7f03000b;
        public static final int list_item=0x7f03000c;
        public static final int main_effects=0x7f03000d;
        public static final int montage_image=0x7f03000e;
        public static final int order_postcard=0x7f03000f;
        public static final int paypalweb=0x7f030010;
        public static final int photo2fun_layout_with_header=0x7f030011;
        public static final int photo_item=0x7f030012;
        public static final int postcard=0x7f030013;
        public static final int postcard_back=0x7f030014;
        public static final int preview_montage=0x7f030015;
        public static final int print_text_on_montage=0x7f030016;
        public static final int show_frame_layout=0x7f030017;
        public static final int show_montage=0x7f030018;
        public static final int show_photo_layout=0x7f030019;
        public static final int sign=0x7f03001a;
        public static final int splash=0x7f03001b;
        public static final int vukee_dialog=0x7f03001c;
    }
    public static final class string {
        public static final int add_to_gallery_dialog=0x7f040065;
        public static final int address_field=0x7f04003b;
        public static final int address_is_null=0x7f040007;
        public static final int adsense_appname=0x7f040078;
        public static final int adsense_companyname=0x7f040079;
        /** ad key
         */
        public static final int adwhirl_key=0x7f04007a;
        public static final int album_count_string=0x7f040083;
        public static final int android_version=0x7f04007e;
        public static final int app_id=0x7f040003;
        public static final int app_id_hd=0x7f040004;
        public static final int app_key=0x7f040084;
        public static final int app_name=0x7f040005;
        public static final int application_name=0x7f040047;
        public static final int application_name_hd=0x7f040048;
        public static final int calendar_error=0x7f040059;
        public static final int camera=0x7f040061;
        public static final int cancel_checkout=0x7f040020;
        public static final int cancel_task=0x7f040066;
        public static final int choose_a_photo=0x7f04005e;
        public static final int city_field=0x7f04003d;
        public static final int clear_session=0x7f04004d;
        public static final int clear_sign=0x7f040036;
        public static final int countries_list_header=0x7f040041;
        public static final int country_field=0x7f04003f;
        public static final int create_effect=0x7f04002d;
        public static final int create_montage=0x7f040069;
        public static final int create_postcard=0x7f040055;
        public static final int default_scheme=0x7f040073;
        public static final int device=0x7f040085;
        public static final int done=0x7f040063;
        public static final int editing_text_header=0x7f040067;
        public static final int edittext_header=0x7f040033;
        public static final int email_exit=0x7f04001a;
        public static final int empty_album=0x7f04004c;
        public static final int error=0x7f04001e;
        public static final int error_occurred=0x7f04001f;
        public static final int error_payment=0x7f040018;
        public static final int error_paypal_internal=0x7f040019;
        public static final int event_id=0x7f040086;
        public static final int facebook=0x7f040062;
        public static final int facebook_feed_post_link_name=0x7f040072;
        public static final int facebook_photo_caption=0x7f040071;
        public static final int facebook_photo_description=0x7f040070;
        public static final int facebook_post_album_message=0x7f04006e;
        public static final int facebook_post_link=0x7f04008a;
        public static final int facebook_post_link_name=0x7f040089;
        public static final int facebook_post_wall_message=0x7f04006f;
        public static final int facebook_widget_post_cancel=0x7f040028;
        public static final int facebook_widget_post_message_hint=0x7f040026;
        public static final int facebook_widget_post_share=0x7f040027;
        public static final int facebook_widget_post_title=0x7f040025;
        public static final int fail_set_email=0x7f040015;
        public static final int flurry_api_key=0x7f04007b;
        public static final int fs_error=0x7f04005f;
        public static final int gallery=0x7f040060;
        public static final int give_feedback_clicked=0x7f04002a;
        public static final int go=0x7f040011;
        public static final int hint=0x7f040010;
        public static final int included=0x7f04000c;
        public static final int incorrect_email=0x7f040016;
        public static final int info=0x7f04000f;
        public static final int intent_frame_parameter=0x7f040049;
        public static final int loading=0x7f04000a;
        public static final int market_host=0x7f040075;
        public static final int market_id_parameter=0x7f040077;
        public static final int market_path=0x7f040076;
        public static final int market_scheme=0x7f040074;
        public static final int menu_frame_item=0x7f04004f;
        public static final int menu_i_like_item=0x7f040052;
        public static final int menu_myframes_item=0x7f040050;
        public static final int menu_shop_item=0x7f040051;
        public static final int menu_vukee_item=0x7f040053;
        public static final int method=0x7f04000d;
        public static final int model=0x7f04007c;
        public static final int montage=0x7f040064;
        public static final int name_field=0x7f04003a;
        public static final int no=0x7f04001c;
        public static final int not_yet=0x7f04005c;
        public static final int null_address_or_images=0x7f040017;
        public static final int ok=0x7f04000b;
        public static final int options_menu_called=0x7f040029;
        public static final int order_postcard=0x7f040040;
        public static final int parse_application_id=0x7f04007f;
        public static final int parse_application_id_hd=0x7f040081;
        public static final int parse_client_key=0x7f040080;
        public static final int parse_client_key_hd=0x7f040082;
        public static final int payment=0x7f040014;
        public static final int payment_done=0x7f040021;
        public static final int paypal=0x7f040008;
        public static final int paypal_api_key=0x7f040002;
        public static final int paypal_environment=0x7f040001;
        public static final int picture_from_camera=0x7f04002b;
        public static final int picture_from_gallery=0x7f04002c;
        public static final int postcard_address_button=0x7f040039;
        public static final int postcard_border=0x7f040031;
        public static final int postcard_city_missing=0x7f040045;
        public static final int postcard_country_missing=0x7f040046;
        public static final int postcard_effect=0x7f040030;
        public static final int postcard_header=0x7f04002f;
        public static final int postcard_name_missing=0x7f040042;
        public static final int postcard_next_button=0x7f040032;
        public static final int postcard_ready_state=0x7f040034;
        public static final int postcard_sign_button=0x7f040038;
        public static final int postcard_street_missing=0x7f040043;
        public static final int postcard_text_button=0x7f040037;
        public static final int postcard_zipcode_missing=0x7f040044;
        public static final int progress_message=0x7f040023;
        public static final int progress_title=0x7f040022;
        public static final int request_for_feedback=0x7f04005a;
        public static final int request_for_feedback_question=0x7f04005b;
        public static final int section_no_internet_connection=0x7f040006;
        public static final int server_forbidden=0x7f040009;
        public static final int server_host=0x7f040024;
        public static final int server_make_montage_failed=0x7f040068;
        public static final int server_postcard_host=0x7f040000;
        public static final int share=0x7f040054;
        public static final int share_facebook=0x7f040056;
        public static final int share_gallery=0x7f040058;
        public static final int share_mail=0x7f040057;
        public static final int share_montage=0x7f04002e;
        public static final int sign_header=0x7f040035;
        public static final int state_field=0x7f04003e;
        public static final int success=0x7f040012;
        public static final int success_facebook_post_photo=0x7f04004a;
        public static final int sure_exit=0x7f04001b;
        public static final int thanks=0x7f04000e;
        public static final int thanks_suc=0x7f040013;
        public static final int vendor=0x7f04007d;
        public static final int vknews_button_title=0x7f04006c;
        public static final int vknews_content_text=0x7f04006b;
        public static final int vknews_header_left=0x7f04006d;
        public static final int vknews_title=0x7f04006a;
        public static final int vukee_background_image=0x7f040088;
        public static final int vukee_header_image=0x7f040087;
        public static final int wait_bite=0x7f04004e;
        public static final int wait_for_loading=0x7f04005d;
        public static final int wait_for_loading_facebook=0x7f04004b;
        public static final int yes=0x7f04001d;
        public static final int zip_code_field=0x7f04003c;
    }
    public static final class styleable {
        /** Attributes that can be used with a PostView.
           @see #PostView_message
         */
        public static final int[] PostView = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link de.solralor.fun.hd.R.attr#message}
          attribute's value can be found in the {@link #PostView} array.
        */
        public static final int PostView_message = 0;
    }
}
