/*
 * Collects SharedPreferences key names and integer codes for registration state and app theme as
 * interface fields, which makes them implicitly public static final.
 */
package com.lib.constants;

public interface Constants {


    String IMEI = "pref_imei";
    String VALID_IMEI = "imei_valid";

    String LOGIN = "pref_lgt_login";
    String PASSWORD = "pref_lgt_passwd";

    String APP_VERSION = "app_ver";

    String CODE_LIMIT = "code_limit";

    /**
     * TaskAccountInfo reads this key with getInt and stores 0 in it, the same value as
     * REGISTRATION_COMPLETE.
     */
    String REGISTRATION_STATE = "reg_state";

    int REGISTRATION_COMPLETE = 0;
    int REGISTRATION_BACK = 1;
    int REGISTRATION_CONFIRM = 2;
    int REGISTRATION_BACK_CODE = 10003;

    /*app theme*/
    String APP_THEME = "app_theme";
    int THEME_DARK = 0;
    int THEME_WHITE = 1;

    /*language*/
    String PREF_LANG = "pref_language";

    String MONITORING_PLATFORM = "m_platform";
}
