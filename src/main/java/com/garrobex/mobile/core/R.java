package com.garrobex.mobile.core;

public final class R {
    public static final class attr {
        public static final int callback = 0x7f01006d;
        public static final int clientId = 0x7f01006a;
        public static final int clientSecret = 0x7f01006b;
        public static final int scope = 0x7f01006c;
    }
    public static final class color {
        public static final int core_black=0x7f090003;
        public static final int core_gray5=0x7f090004;
    }
    public static final class drawable {
        public static final int core_datepicker_active=0x7f020063;
        public static final int core_datepicker_button=0x7f020064;
        public static final int core_datepicker_press_selected=0x7f020065;
        public static final int core_datepicker_pressed=0x7f020066;
        public static final int core_datepicker_selected=0x7f020067;
        public static final int ic_menu_qa_settings=0x7f020076;
    }
    public static final class id {
        public static final int auth_webview=0x7f070046;
        public static final int core_registraton_birth_date=0x7f070082;
        public static final int core_registraton_continue=0x7f070088;
        public static final int core_registraton_date_picker=0x7f070081;
        public static final int core_registraton_email=0x7f07007f;
        public static final int core_registraton_first_name=0x7f070085;
        public static final int core_registraton_last_name=0x7f070086;
        public static final int core_registraton_mobile_number=0x7f070087;
        public static final int core_registraton_password=0x7f070080;
        public static final int core_registraton_submit=0x7f070084;
        public static final int core_registraton_tos=0x7f070083;
        public static final int core_registtration_layoutflipper=0x7f07007e;
        public static final int hintText=0x7f0700c2;
        public static final int label=0x7f0700c1;
        public static final int menu_qa_settings=0x7f0700dd;
        public static final int qaPrefsContainer=0x7f0700c0;
        public static final int rate_this_app_later=0x7f0700c9;
        public static final int rate_this_app_never=0x7f0700ca;
        public static final int rate_this_app_now=0x7f0700c8;
        public static final int rate_this_app_title=0x7f0700c7;
        public static final int adManifestcheckBox=0x7f0700c3;
    }
    public static final class layout {
        public static final int aol_login_activity=0x7f030025;
        public static final int core_registration_activity=0x7f030026;
        public static final int preference_layout=0x7f030037;
        public static final int qa_preferences_layout=0x7f03003a;
        public static final int rate_this_app=0x7f03003c;
    }
    public static final class menu {
        public static final int menu_qa=0x7f0e0000;
    }
    public static final class string {
        public static final int qa_admanifest_pref=0x7f0c0033;
        public static final int qa_admanifest_pref_hint_text=0x7f0c0034;
        public static final int core_email=0x7f0c000e;
        public static final int core_password=0x7f0c000f;
        public static final int core_password_hint=0x7f0c0010;
        public static final int core_first_name=0x7f0c0011;
        public static final int core_last_name=0x7f0c0012;
        public static final int core_mobile_number=0x7f0c0013;
        public static final int core_birth_date=0x7f0c0014;
        public static final int core_tos=0x7f0c0015;
        public static final int core_signup=0x7f0c0016;
        public static final int core_continue=0x7f0c0019;
        public static final int core_cancel=0x7f0c0018;
        public static final int core_signin=0x7f0c0017;
        public static final int core_ok=0x7f0c001a;
        public static final int core_registration_title=0x7f0c000d;
        public static final int core_creating_account_=0x7f0c001b;
        public static final int core_please_wait_creating_new_account=0x7f0c001c;
        public static final int core_please_wait_updating_account=0x7f0c001d;
        public static final int core_err_already_registered_title=0x7f0c001e;
        public static final int core_err_already_registered=0x7f0c001f;
        public static final int core_err_invalid_dob_title=0x7f0c0020;
        public static final int core_err_invalid_dob=0x7f0c0021;
        public static final int core_err_invalid_email_title=0x7f0c0022;
        public static final int core_err_invalid_email=0x7f0c0023;
        public static final int core_err_invalid_password_title=0x7f0c0024;
        public static final int core_err_invalid_password=0x7f0c0025;
        public static final int core_err_password_too_short_title=0x7f0c0026;
        public static final int core_err_password_too_short=0x7f0c0027;
        public static final int core_almost_there_title=0x7f0c0028;
        public static final int core_almost_there=0x7f0c0029;
        public static final int core_err_unable_create_account_title=0x7f0c002a;
        public static final int core_err_unable_create_account=0x7f0c002b;
        public static final int core_create_aim_account_title=0x7f0c002c;
        public static final int core_create_aim_second_screen_title=0x7f0c002d;
        public static final int core_menu_qa_settings=0x7f0c0032;
        public static final int rate_this_app_title=0x7f0c0031;
        public static final int rate_this_app_now=0x7f0c002e;
        public static final int rate_this_app_later=0x7f0c002f;
        public static final int rate_this_app_never=0x7f0c0030;
    }
    public static final class styleable {
        public static final int[] AolSigninView = {
            0x7f01006a, 0x7f01006b, 0x7f01006c, 0x7f01006d
        };
        public static final int AolSigninView_callback = 3;
        public static final int AolSigninView_clientId = 0;
        public static final int AolSigninView_clientSecret = 1;
        public static final int AolSigninView_scope = 2;
    };
}
