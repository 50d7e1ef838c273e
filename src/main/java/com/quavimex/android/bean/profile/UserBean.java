/*
 * Holds the signed-in user's profile: identity and session strings, location, birthday, matching
 * preferences, status numbers, the nested settings, badge and coin beans, and the two photo lists.
 * UserDataManager keeps one instance, fills it through parseUserData and stores it as fastjson
 * text. isLogin, which UserDataManager.isLogin and isVip build on, decides from usr_id alone. Some
 * string getters turn null or empty into "", while the others return the field as stored, which
 * may be null.
 */
package com.quavimex.android.bean.profile;

import android.text.TextUtils;

import com.quavimex.android.bean.BaseBean;

import java.util.List;

public class UserBean extends BaseBean {

    /**
     * The strings that parseUserData fills arrive through getJsonStringNullToEmpty, so a key that
     * is present never stores null. An absent key keeps whatever was there, which may be null on a
     * fresh bean.
     */
    private String last_login;
    /**
     * session_id has a plain getter, so a fresh bean returns null for it.
     */
    private String session_id;
    private String state;
    private String city;
    private String country;
    private String create_dt;
    private String latitude;
    /**
     * After parseUserData runs, this holds either "" or a value that checkBirthday accepted at
     * that moment; setBirthday itself checks nothing.
     */
    private String birthday;
    private String longitude;
    private String username;
    private String usr_id;
    private String about_me;
    /**
     * The int fields default to 0 and are set to 0 when a response sends null; keys the response
     * leaves out keep their current values.
     */
    private int match_gender;
    private int gender;
    /**
     * Any nonzero membership counts for isVip in UserDataManager, provided isLogin is true.
     */
    private int membership;
    private int email_verified;
    private int photo_verified_status;
    private int active;
    /**
     * The age bounds are copied as sent; nothing here keeps match_min_age at or below
     * match_max_age.
     */
    private int match_min_age;
    private int match_max_age;
    /**
     * Each parseUserData call with non-null data sets these three beans and both photo lists to
     * non-null values, while a bean built another way may hold null.
     */
    private SettingsBean settings;
    private BadgeCountBean badge_count;
    private CoinsStatusBean coins_status;
    private List<PhotoBean> private_photos;
    private List<PhotoBean> public_photos;
    /**
     * parseUserData leaves these five fields untouched, so they keep whatever was set through
     * their setters or loaded from storage.
     */
    private String email;
    private String password;
    private int accountType;
    private String phone;
    private int partner_gender;
    /**
     * Filled by parseUserData like the other strings; partner_birthday gets no age check, unlike
     * birthday.
     */
    private String partner_username;
    private String partner_birthday;

    /**
     * parseUserData sets it from the response key of the same name, and the value is kept as sent.
     */
    private int agreed_p_p;//接受隐私和条款

    /**
     * Returns "" for null or empty so callers can use the result without a null check. fastjson
     * reads properties through getters, so UserDataManager.update saves a null field as "".
     */
    public String getLast_login() {
        if (TextUtils.isEmpty(last_login)) {
            return "";
        }
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getState() {
        if (TextUtils.isEmpty(state)) {
            return "";
        }
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        if (TextUtils.isEmpty(city)) {
            return "";
        }
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        if (TextUtils.isEmpty(country)) {
            return "";
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getMatch_gender() {
        return match_gender;
    }

    public void setMatch_gender(int match_gender) {
        this.match_gender = match_gender;
    }

    public String getCreate_dt() {
        if (TextUtils.isEmpty(create_dt)) {
            return "";
        }
        return create_dt;
    }

    public void setCreate_dt(String create_dt) {
        this.create_dt = create_dt;
    }

    public String getLatitude() {
        if (TextUtils.isEmpty(latitude)) {
            return "";
        }
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Returning "" instead of null lets checkBirthday reject a missing birthday through its
     * empty-string test.
     */
    public String getBirthday() {
        if (TextUtils.isEmpty(birthday)) {
            return "";
        }
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Unlike getLatitude, this returns the field unchanged, so a null value comes back as null.
     */
    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsr_id() {
        return usr_id;
    }

    public void setUsr_id(String usr_id) {
        this.usr_id = usr_id;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getMembership() {
        return membership;
    }

    public void setMembership(int membership) {
        this.membership = membership;
    }

    public int getEmail_verified() {
        return email_verified;
    }

    public void setEmail_verified(int email_verified) {
        this.email_verified = email_verified;
    }

    public int getPhoto_verified_status() {
        return photo_verified_status;
    }

    public void setPhoto_verified_status(int photo_verified_status) {
        this.photo_verified_status = photo_verified_status;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getMatch_min_age() {
        return match_min_age;
    }

    public void setMatch_min_age(int match_min_age) {
        this.match_min_age = match_min_age;
    }

    public int getMatch_max_age() {
        return match_max_age;
    }

    public void setMatch_max_age(int match_max_age) {
        this.match_max_age = match_max_age;
    }

    public SettingsBean getSettings() {
        return settings;
    }

    public void setSettings(SettingsBean settings) {
        this.settings = settings;
    }

    public BadgeCountBean getBadge_count() {
        return badge_count;
    }

    public void setBadge_count(BadgeCountBean badge_count) {
        this.badge_count = badge_count;
    }

    public CoinsStatusBean getCoins_status() {
        return coins_status;
    }

    public void setCoins_status(CoinsStatusBean coins_status) {
        this.coins_status = coins_status;
    }

    public List<PhotoBean> getPrivate_photos() {
        return private_photos;
    }

    public void setPrivate_photos(List<PhotoBean> private_photos) {
        this.private_photos = private_photos;
    }

    public List<PhotoBean> getPublic_photos() {
        return public_photos;
    }

    public void setPublic_photos(List<PhotoBean> public_photos) {
        this.public_photos = public_photos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPartner_gender() {
        return partner_gender;
    }

    public void setPartner_gender(int partner_gender) {
        this.partner_gender = partner_gender;
    }

    public String getPartner_username() {
        return partner_username;
    }

    public void setPartner_username(String partner_username) {
        this.partner_username = partner_username;
    }

    public String getPartner_birthday() {
        return partner_birthday;
    }

    public void setPartner_birthday(String partner_birthday) {
        this.partner_birthday = partner_birthday;
    }

    /**
     * True only when usr_id is not null, not empty and not "0". A fresh bean gives false, "0"
     * gives false, and any other text, such as "42", gives true.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(usr_id) && !usr_id.equals("0");
    }

    public int getAgreed_p_p() {
        return agreed_p_p;
    }

    public void setAgreed_p_p(int agreed_p_p) {
        this.agreed_p_p = agreed_p_p;
    }

    /**
     * Lists every field. The nested beans print through Object's toString, because SettingsBean,
     * BadgeCountBean and CoinsStatusBean don't override it, so they show as class name and hash
     * code.
     */
    @Override
    public String toString() {
        return "UserBean{" +
                "last_login='" + last_login + '\'' +
                ", session_id='" + session_id + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", create_dt='" + create_dt + '\'' +
                ", latitude='" + latitude + '\'' +
                ", birthday='" + birthday + '\'' +
                ", longitude='" + longitude + '\'' +
                ", username='" + username + '\'' +
                ", usr_id='" + usr_id + '\'' +
                ", about_me='" + about_me + '\'' +
                ", match_gender=" + match_gender +
                ", gender=" + gender +
                ", membership=" + membership +
                ", email_verified=" + email_verified +
                ", photo_verified_status=" + photo_verified_status +
                ", active=" + active +
                ", match_min_age=" + match_min_age +
                ", match_max_age=" + match_max_age +
                ", settings=" + settings +
                ", badge_count=" + badge_count +
                ", coins_status=" + coins_status +
                ", private_photos=" + private_photos +
                ", public_photos=" + public_photos +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", accountType=" + accountType +
                ", phone='" + phone + '\'' +
                ", partner_gender=" + partner_gender +
                ", partner_username='" + partner_username + '\'' +
                ", partner_birthday='" + partner_birthday + '\'' +
                '}';
    }
}
