/*
 * Holds one contact row as a plain mutable object. Each field has a getter that returns it and a
 * setter that replaces it, with no checks or conversion. Dates, coordinates and names stay as
 * strings, so any parsing or formatting is left to callers. The int fields read 0 until they are
 * set.
 */
package com.alnenia.swingers.dating.threefun.business.contact.bean;

import com.quavimex.android.bean.profile.PhotoBean;
import com.quavimex.android.bean.profile.SettingsBean;

/**
 * One row of the prospects lists (/i_like_list, /liked_me_list, /matched_list, /dislike_list):
 * like_date is set on the like lists, disliked_dt on the passed list.
 */
public class ContactBean {

    private String usr_id;
    private String username;
    private String birthday;
    /**
     * An int, so a row whose gender was never set reads as 0, not null.
     */
    private int gender;
    /**
     * The partner's name and birthday are held beside the user's own, and both stay null when
     * never set.
     */
    private String partner_username;
    private String partner_birthday;
    /**
     * The nested photo and settings objects are held by reference. Their getters return null until
     * set, so callers must check before reading from them.
     */
    private PhotoBean photo;
    /**
     * Coordinates are kept as text and never parsed here. A caller that needs numbers must convert
     * them itself and handle null or malformed values.
     */
    private String latitude;
    private String longitude;
    /**
     * Kept exactly as received; no format or time zone is applied here.
     */
    private String last_login;
    private SettingsBean settings;
    /**
     * Nothing here limits liked_me and has_viewed to 0 and 1. An unset value reads as 0.
     */
    private int liked_me;
    private int has_viewed;
    private String like_date;
    private String disliked_dt;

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

    public PhotoBean getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoBean photo) {
        this.photo = photo;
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

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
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

    public int getHas_viewed() {
        return has_viewed;
    }

    public void setHas_viewed(int has_viewed) {
        this.has_viewed = has_viewed;
    }

    public String getLike_date() {
        return like_date;
    }

    public void setLike_date(String like_date) {
        this.like_date = like_date;
    }

    public String getDisliked_dt() {
        return disliked_dt;
    }

    public void setDisliked_dt(String disliked_dt) {
        this.disliked_dt = disliked_dt;
    }
}
