/*
 * Merges a server JSON profile into the shared UserBean held by UserDataManager and checks
 * birthdays by age. parseUserData copies each top-level key that is present, so absent keys keep
 * their stored values. It merges the settings, badge_count and coins_status objects field by field
 * and replaces the photo lists as a whole, while checkBirthday and checkAge decide whether the
 * birthday is kept. The bean is changed in place, so readers of getUserData see the result at
 * once; it reaches storage when writeToFile makes it call UserDataManager.update.
 */
package com.quavimex.android.bean.profile;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quavimex.android.app.UserDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParseUserDataUtil {

    /**
     * Accepts a yyyy-MM-dd string only if it parses and the age from checkAge is between 18 and 80
     * inclusive. Null, empty and unparseable input give false, and the parse error is printed.
     */
    public static boolean checkBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return false;
        }
        try {
            // A new formatter is made on each call. SimpleDateFormat is lenient by default, so an
            // out-of-range field such as month 13 rolls over into the next year instead of
            // failing.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date birth = format.parse(birthday);
            int age = checkAge(birth);
            return age >= 18 && age <= 80;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts whole years between birthdate and now by subtracting the years, then taking one off
     * when this year's birthday has not come yet.
     */
    public static int checkAge(Date birthdate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH);
        int dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(birthdate);
        int yearBirth = calendar.get(Calendar.YEAR);
        int monthBirth = calendar.get(Calendar.MONTH);
        int dayOfMonthBirth = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based for both dates, which does not matter because the two
        // months are only compared.
        int age = (yearNow - yearBirth);

        // Example: today is day 10 of a month and the birth fell on day 11 of the same month 18
        // years earlier. Age starts at 18, the months are equal and 10 < 11, so it drops to 17. A
        // birth month later in the year also gives 17, and an earlier one keeps 18.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }


        return age;
    }

    /**
     * Turns both a missing key and an explicit JSON null into "", so the setters never receive
     * null from this path.
     */
    public static String getJsonStringNullToEmpty(JSONObject jsonObject, String key) {
        String value = jsonObject.getString(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Null data returns without touching the bean; with writeToFile false, the merge stays in
     * memory only.
     */
    public static void parseUserData(JSONObject data, boolean writeToFile) {
        UserDataManager userDataManager = UserDataManager.getInstance();
        if (data == null) {
            return;
        }
        // This is the live bean, created empty if none was loaded, so every setter below edits the
        // profile that other code reads.
        UserBean userBean = userDataManager.getUserData();

        if (data.containsKey("birthday")) {
            userBean.setBirthday(getJsonStringNullToEmpty(data, "birthday"));
        }
        // Runs even when the response has no birthday, so a stored birthday that no longer parses
        // or falls outside 18 to 80 is blanked here.
        if (!checkBirthday(userBean.getBirthday())) {
            userBean.setBirthday("");
        }
        if (data.containsKey("session_id"))
            userBean.setSession_id(getJsonStringNullToEmpty(data, "session_id"));

        if (data.containsKey("last_login"))
            userBean.setLast_login(getJsonStringNullToEmpty(data, "last_login"));

        if (data.containsKey("state"))
            userBean.setState(getJsonStringNullToEmpty(data, "state"));

        if (data.containsKey("city"))
            userBean.setCity(getJsonStringNullToEmpty(data, "city"));

        if (data.containsKey("create_dt"))
            userBean.setCreate_dt(getJsonStringNullToEmpty(data, "create_dt"));

        if (data.containsKey("latitude"))
            userBean.setLatitude(getJsonStringNullToEmpty(data, "latitude"));

        // getIntValue turns a JSON null into 0, so a number key that is present but null
        // overwrites the stored value with 0.
        if (data.containsKey("membership"))
            userBean.setMembership(data.getIntValue("membership"));

        if (data.containsKey("gender"))
            userBean.setGender(data.getIntValue("gender"));

        if (data.containsKey("country"))
            userBean.setCountry(getJsonStringNullToEmpty(data, "country"));

        if (data.containsKey("photo_verified_status"))
            userBean.setPhoto_verified_status(data.getIntValue("photo_verified_status"));

        if (data.containsKey("longitude"))
            userBean.setLongitude(getJsonStringNullToEmpty(data, "longitude"));

        if (data.containsKey("active"))
            userBean.setActive(data.getIntValue("active"));

        if (data.containsKey("username"))
            userBean.setUsername(getJsonStringNullToEmpty(data, "username"));

        if (data.containsKey("usr_id"))
            userBean.setUsr_id(getJsonStringNullToEmpty(data, "usr_id"));

        if (data.containsKey("about_me"))
            userBean.setAbout_me(getJsonStringNullToEmpty(data, "about_me"));

        if (data.containsKey("match_min_age"))
            userBean.setMatch_min_age(data.getIntValue("match_min_age"));

        if (data.containsKey("match_max_age"))
            userBean.setMatch_max_age(data.getIntValue("match_max_age"));

        if (data.containsKey("match_gender"))
            userBean.setMatch_gender(data.getIntValue("match_gender"));

        if (data.containsKey("email_verified"))
            userBean.setEmail_verified(data.getIntValue("email_verified"));

        if (data.containsKey("agreed_p_p"))
            userBean.setAgreed_p_p(data.getIntValue("agreed_p_p"));

        if (data.containsKey("partner_username"))
            userBean.setPartner_username(getJsonStringNullToEmpty(data, "partner_username"));

        if (data.containsKey("partner_birthday"))
            userBean.setPartner_birthday(getJsonStringNullToEmpty(data, "partner_birthday"));

        //settings
        SettingsBean settings = userBean.getSettings();
        // Merging into the existing SettingsBean keeps the flags a response leaves out; when none
        // is stored, a new bean starts every flag at 0.
        if (settings == null) {
            settings = new SettingsBean();
        }

        // The null check stops "settings": null, which containsKey alone would let through to the
        // field reads.
        if (data.containsKey("settings") && data.get("settings") != null) {
            JSONObject settings_json = data.getJSONObject("settings");
            if (settings_json.containsKey("viewed_me_notification"))
                settings.setViewed_me_notification(settings_json.getIntValue("viewed_me_notification"));
            if (settings_json.containsKey("message_notification"))
                settings.setMessage_notification(settings_json.getIntValue("message_notification"));
            if (settings_json.containsKey("liked_me_notification"))
                settings.setLiked_me_notification(settings_json.getIntValue("liked_me_notification"));
            if (settings_json.containsKey("show_distance"))
                settings.setShow_distance(settings_json.getIntValue("show_distance"));
            if (settings_json.containsKey("email_notification"))
                settings.setEmail_notification(settings_json.getIntValue("email_notification"));
            if (settings_json.containsKey("show_online_status"))
                settings.setShow_online_status(settings_json.getIntValue("show_online_status"));
            if (settings_json.containsKey("hide_except_like"))
                settings.setHide_except_like(settings_json.getIntValue("hide_except_like"));
            if (settings_json.containsKey("hide_from_all"))
                settings.setHide_from_all(settings_json.getIntValue("hide_from_all"));
        }
        // Setting it back is needed when the bean was just created; for an existing one it is the
        // same object.
        userBean.setSettings(settings);
        //badge_count
        BadgeCountBean badge_count = userBean.getBadge_count();
        if (badge_count == null) {
            badge_count = new BadgeCountBean();
        }
        // Same merge as for settings: keys that are present overwrite their counts, and the others
        // keep theirs.
        if (data.containsKey("badge_count") && data.get("badge_count") != null) {
            JSONObject badge_count_json = data.getJSONObject("badge_count");
            if (badge_count_json.containsKey("new_viewed_me_cnt"))
                badge_count.setNew_viewed_me_cnt(badge_count_json.getIntValue("new_viewed_me_cnt"));
            if (badge_count_json.containsKey("new_match_cnt"))
                badge_count.setNew_match_cnt(badge_count_json.getIntValue("new_match_cnt"));
            if (badge_count_json.containsKey("new_liked_me_cnt"))
                badge_count.setNew_liked_me_cnt(badge_count_json.getIntValue("new_liked_me_cnt"));

        }
        userBean.setBadge_count(badge_count);
        //coins_status
        CoinsStatusBean coins_status = userBean.getCoins_status();
        if (coins_status == null) {
            coins_status = new CoinsStatusBean();
        }
        if (data.containsKey("coins_status") && data.get("coins_status") != null) {
            JSONObject coins_status_json = data.getJSONObject("coins_status");
            if (coins_status_json.containsKey("coins_type"))
                coins_status.setCoins_type(coins_status_json.getIntValue("coins_type"));
            if (coins_status_json.containsKey("coins_count"))
                coins_status.setCoins_count(coins_status_json.getIntValue("coins_count"));
            if (coins_status_json.containsKey("all_coins"))
                coins_status.setAll_coins(coins_status_json.getIntValue("all_coins"));
        }
        userBean.setCoins_status(coins_status);

        //private_photos
        List<PhotoBean> private_photos = userBean.getPrivate_photos();
        // Unlike the nested objects, each photo list is replaced as a whole by the parsed array
        // rather than merged entry by entry.
        List<PhotoBean> _private_photos = null;
        if (private_photos == null) {
            private_photos = new ArrayList<>();
        }
        if (data.containsKey("private_photos")) {
            // getString turns the value back into JSON text so that parseArray can map it to
            // PhotoBean; a null result leaves the earlier list in place.
            _private_photos = JSON.parseArray(data.getString("private_photos"), PhotoBean.class);
        }
        // When the key is absent or parsing gave null, the stored list or a new empty one is kept,
        // so the bean never ends up with a null list here.
        if (_private_photos != null) {
            private_photos = _private_photos;
        }
        userBean.setPrivate_photos(private_photos);
        //public_photos
        List<PhotoBean> public_photos = userBean.getPublic_photos();
        List<PhotoBean> _public_photos = null;
        if (public_photos == null) {
            public_photos = new ArrayList<>();
        }
        if (data.containsKey("public_photos")) {
            _public_photos = JSON.parseArray(data.getString("public_photos"), PhotoBean.class);
        }
        if (_public_photos != null) {
            public_photos = _public_photos;
        }
        userBean.setPublic_photos(public_photos);
        // Saving is left to the caller; without it, the merged data is lost when the process ends
        // unless update is called later.
        if (writeToFile) {
            userDataManager.update();
        }
    }

}
