/*
 * Holds the server addresses the app connects to. The host base and the two chat servers come from
 * system properties, with built-in defaults. Every other host address is made by appending a path
 * to the host base once, when the class loads, so assigning ZHUJI later would leave them pointing
 * at the old host. setZHUJI moves the host base and everything built from it together. The two
 * chat addresses change only through their own setters.
 */
package it.cloud.dami.http;

public class DMUrlConfig {
    /**
     * System.getProperty is read once during class initialization, so a property set after the
     * class loads has no effect on these fields.
     */
    public static String LIVEROOMUSERURL = System.getProperty("dami.chat_info", "http://203.0.113.10:3000/chat_info");
    public static String CHATUSERURL = System.getProperty("dami.channel", "ws://203.0.113.10:3000/channel/");
    public static String ZHUJI = System.getProperty("dami.zhuji", "http://203.0.113.10:8082");
    /**
     * The concatenation happens at class load, so this value is a copy of ZHUJI at that moment;
     * only setZHUJI carries a later host change into it.
     */
    public static String LOGINURL = ZHUJI + "/action/login";
    public static String LIVEROOMLIST = ZHUJI + "/list_room";
    public static String CREATELIVEURL = ZHUJI + "/room/live_create";
    public static String STARTLIVEURL = ZHUJI + "/room/create_room";
    public static String CANCLELIVEURL = ZHUJI + "/room/exit_create";
    public static String STOPLIVEURL = ZHUJI + "/room/close_room";
    public static String REGISTURL = ZHUJI + "/action/register";
    public static String SETUSERINFO = ZHUJI + "/user/modify_char";
    public static String UPDATE_PASSWORD = ZHUJI + "/user/modify_pwd";
    public static String FIND_PASSWORD = ZHUJI + "/action/modify_pwd";
    public static String MODIFY_INFO = ZHUJI + "/user/modify_info";
    public static String LOOK_INFO = ZHUJI + "/look_info";
    public static String UPLOADCOVER = ZHUJI + "/room/upload_cover";
    public static String SET_PUSH = ZHUJI + "/user/set_push";
    public static String FOCUS = ZHUJI + "/focus/focus_other";
    public static String DISFOCUS = ZHUJI + "/focus/cancel_focus";
    public static String SEND_LIST = ZHUJI + "/gift/send_rank";
    public static String ALL_LIST = ZHUJI + "/all_rank";
    public static String FANS_LIST = ZHUJI + "/focus/fans_list";
    public static String FOCUS_LIST = ZHUJI + "/focus/focus_list";
    public static String GAIN_LIST = ZHUJI + "/gift/gain_rank";
    public static String SEND_GIFT = ZHUJI + "/gift/send_gift";
    public static String FOCUS_INFO = ZHUJI + "/focus/search_focus";
    public static String FORBIDEN_SILENCE = ZHUJI + "/chat/gag";
    public static String PRIVATE_CHAT_MSG = ZHUJI + "/letter/letter_show";
    public static String PRIVATE_CHAT_SEND = ZHUJI + "/letter/write_letter";
    public static String PRIVATE_ADD_BLACK = ZHUJI + "/black/add_black";
    public static String UPLOAD_IMAGE = ZHUJI + "/user/upload_image";
    public static String UPDATE_NICK = ZHUJI + "/user/modify_info_nick";
    public static String UPDATE_SEX = ZHUJI + "/user/modify_info_sex";
    public static String UPDATE_LOCATION = ZHUJI + "/user/modify_info_location";
    public static String UPDATE_SIGN = ZHUJI + "/user/modify_info_sign";
    public static String LETTER_LIST = ZHUJI + "/letter/letter_list";
    public static String DELETE_PRIVATE_CHAT = ZHUJI + "/letter/del_session";
    public static String BLACK_LIST = ZHUJI + "/black/black_list";
    /**
     * Unlike the other paths, this one ends in a slash.
     */
    public static String CHECK_TOKEN = ZHUJI + "/check_channel/";
    public static String CASH_RECORD = ZHUJI + "/card/cash_record";
    public static String RESET_TEL = ZHUJI + "/card/reset_tel";
    public static String CASH_TEL = ZHUJI + "/card/cash_tel";
    public static String ADD_CARD = ZHUJI + "/card/add_card";
    public static String RECHARGE = ZHUJI + "/pay/weixin_prepay";
    public static String GIFT_CONFIG = ZHUJI + "/gift_config";
    public static String DEL_BLACK = ZHUJI + "/black/del_black";
    /**
     * Not built from ZHUJI, so setZHUJI leaves it alone unless its text happens to begin with the
     * old host string.
     */
    public static String ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static String WEIXIN_LOGIN = ZHUJI + "/third_login/weixin_login";
    public static String QQ_LOGIN = ZHUJI + "/third_login/qq_login";
    public static String RECHARGE_GIFTCONFIG = ZHUJI + "/pay/pay_config_android";
    public static String SHOW_CASH = ZHUJI + "/card/show_cash";
    public static String CHECK_TEL = ZHUJI + "/card/check_tel";
    public static String SEARCH_INFO = ZHUJI + "/look_info";
    public static String CASH_BANK = ZHUJI + "/card/cash_bank";
    public static String RECOMMEND_LIST = ZHUJI + "/recommand_list";
    public static String SEARCH_ALL_INFO = ZHUJI + "/look_info_all";
    public static String UPLOAD_QINIU = ZHUJI + "/upfile/gen_7niu_token";
    public static String LETTER_UNREAD = ZHUJI + "/letter/letter_unread";

    /**
     * The addresses built from the host move with it; the chat servers have setters of their own.
     */
    public static void setZHUJI(String ZHUJI) {
        // The old base must be captured first, because the ZHUJI field is itself among the fields
        // the loop rewrites. It matches its own prefix with an empty remainder, so it becomes
        // exactly the new value partway through.
        String old = DMUrlConfig.ZHUJI;
        // Every public field is cast to String and tested with startsWith, so each must hold a
        // non-null String or the loop throws.
        for (java.lang.reflect.Field field : DMUrlConfig.class.getFields()) {
            try {
                String url = (String) field.get(null);
                // The match is purely textual. With an old base "A" and a new base "B",
                // "A/action/login" becomes "B/action/login". Names ending in USERURL are skipped
                // even when they share the prefix.
                if (url.startsWith(old) && !field.getName().endsWith("USERURL")) {
                    field.set(null, ZHUJI + url.substring(old.length()));
                }
            } catch (IllegalAccessException e) {
                // The failure is printed and the loop moves on, leaving that one field unchanged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces only this field, since no other address is derived from it.
     */
    public static void setCHATUSERURL(String CHATUSERURL) {
        DMUrlConfig.CHATUSERURL = CHATUSERURL;
    }

    /**
     * Like setCHATUSERURL, this affects a single field and is also protected from setZHUJI by its
     * USERURL suffix.
     */
    public static void setLIVEROOMUSERURL(String LIVEROOMUSERURL) {
        DMUrlConfig.LIVEROOMUSERURL = LIVEROOMUSERURL;
    }
}
