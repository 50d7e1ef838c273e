/*
 * Holds one profile as plain data: every field is private with a matching getter and setter and no
 * other logic, so bean-style JSON mapping can fill it by property name. As a Serializable it can
 * travel in an Intent or Bundle. That works only while SettingsBean and PhotoBean are serializable
 * too; otherwise writing it throws NotSerializableException.
 */
package com.alnenia.swingers.dating.threefun.api.bean;

import com.quavimex.android.bean.profile.PhotoBean;
import com.quavimex.android.bean.profile.SettingsBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Another user's profile as /user/profile and /match_users return it, seen from the requester:
 * liked_me, i_liked and blocked_by_me describe the pair. Both photo lists are always present.
 */
public class UserProfileBean implements Serializable {

    private String usr_id;
    private String username;
    /**
     * Dates and times here (birthday, partner_birthday, last_login, create_dt) are kept as strings
     * and never parsed in this class, so their format is whatever the response carries.
     */
    private String birthday;
    /**
     * Int fields default to 0 when a response leaves them out, so a 0 cannot be told apart from a
     * missing value.
     */
    private int gender;
    private int match_gender;
    /**
     * The wanted age range is held as two separate ints; this class does not require min to be at
     * most max.
     */
    private int match_min_age;
    private int match_max_age;
    private String partner_username;
    private String partner_birthday;
    private int partner_gender;
    private String about_me;
    private int photo_verified_status;
    private int membership;
    private int email_verified;
    /**
     * Coordinates are strings, so any distance math has to parse them first.
     */
    private String latitude;
    private String longitude;
    private String state;
    private String city;
    private String country;
    private String last_login;
    private String create_dt;
    /**
     * Stays null when the response has no settings object.
     */
    private SettingsBean settings;
    /**
     * Held as ints rather than booleans, so callers compare against the numbers the server sends.
     */
    private int liked_me;
    private int i_liked;
    private int blocked_by_me;
    /**
     * Both lists start empty, so a profile whose response lacks photos returns an empty list
     * rather than null.
     */
    private List<PhotoBean> public_photos = new ArrayList<>();
    private List<PhotoBean> private_photos = new ArrayList<>();

    public String getUsr_id() {
        return usr_id;
    }

    public void setUsr_id(String usr_id) {
        this.usr_id = usr_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getMatch_gender() {
        return match_gender;
    }

    public void setMatch_gender(int match_gender) {
        this.match_gender = match_gender;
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

    public int getPartner_gender() {
        return partner_gender;
    }

    public void setPartner_gender(int partner_gender) {
        this.partner_gender = partner_gender;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public int getPhoto_verified_status() {
        return photo_verified_status;
    }

    public void setPhoto_verified_status(int photo_verified_status) {
        this.photo_verified_status = photo_verified_status;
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

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public String getCreate_dt() {
        return create_dt;
    }

    public void setCreate_dt(String create_dt) {
        this.create_dt = create_dt;
    }

    public SettingsBean getSettings() {
        return settings;
    }

    public void setSettings(SettingsBean settings) {
        this.settings = settings;
    }

    public int getLiked_me() {
        return liked_me;
    }

    public void setLiked_me(int liked_me) {
        this.liked_me = liked_me;
    }

    public int getI_liked() {
        return i_liked;
    }

    public void setI_liked(int i_liked) {
        this.i_liked = i_liked;
    }

    public int getBlocked_by_me() {
        return blocked_by_me;
    }

    public void setBlocked_by_me(int blocked_by_me) {
        this.blocked_by_me = blocked_by_me;
    }

    public List<PhotoBean> getPublic_photos() {
        // Returns the held list itself, so a caller's changes show in this profile.
        return public_photos;
    }

    /**
     * Stores the given list itself, not a copy, and accepts null, after which the getter returns
     * null.
     */
    public void setPublic_photos(List<PhotoBean> public_photos) {
        this.public_photos = public_photos;
    }

    public List<PhotoBean> getPrivate_photos() {
        return private_photos;
    }

    public void setPrivate_photos(List<PhotoBean> private_photos) {
        this.private_photos = private_photos;
    }
}
