/*
 * Stores one chat session per peer in Realm, keyed by usr_id. Each row holds that user's profile
 * data (mostly kept as strings), like and block flags, an unread count and the time of the last
 * message. The class has only Realm-backed getters and setters, apart from getSettingsBean, which
 * turns the stored settings JSON string into a SettingsBean each time it is called.
 */
package com.alnenia.swingers.dating.threefun.realm.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.quavimex.android.bean.profile.SettingsBean;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * When an instance is managed by Realm, its setters must be called inside a Realm write
 * transaction; on an unmanaged instance they change only this Java object.
 */
public class ChatSessionModel extends RealmObject {

    /**
     * Realm enforces this key as unique, so at most one session row exists per usr_id; copyToRealm
     * fails on a duplicate key, while copyToRealmOrUpdate overwrites the existing row.
     */
    @PrimaryKey
    private String usr_id;
    private String last_login;
    private int i_liked;
    private String has_viewed;
    private String photo;
    private String state;
    private String match_gender;
    private String city;
    private String latitude;
    private String membership;
    private String birthday;
    private String gender;
    private String country;
    private String longitude;
    private String photo_verified_status;
    private int liked_me;
    /**
     * Holds raw JSON text; read it through getSettingsBean and write it back as a whole string,
     * since the parsed bean is not linked to this field.
     */
    private String settings;
    private String username;
    //已读消息数 和屏蔽状态
    private int unread;
    private int blocked_by_me;
    private String has_usrid;
    /**
     * This is a long, unlike MessageBean.ts which is a String, so Realm sorts sessions by this
     * field numerically.
     */
    private long lastmessage_ts;//最后一条消息时间

    /**
     * Realm needs this public no-argument constructor to create instances when it reads rows.
     */
    public ChatSessionModel() { }

    public String getHas_usrid() {
        return has_usrid;
    }

    public void setHas_usrid(String has_usrid) {
        this.has_usrid = has_usrid;
    }

    public String getUsr_id() {
        return usr_id;
    }

    public void setUsr_id(String usr_id) {
        this.usr_id = usr_id;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public int getI_liked() {
        return i_liked;
    }

    public void setI_liked(int i_liked) {
        this.i_liked = i_liked;
    }

    public String getHas_viewed() {
        return has_viewed;
    }

    public void setHas_viewed(String has_viewed) {
        this.has_viewed = has_viewed;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMatch_gender() {
        return match_gender;
    }

    public void setMatch_gender(String match_gender) {
        this.match_gender = match_gender;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getMembership() {
        return membership;
    }

    public void setMembership(String membership) {
        this.membership = membership;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPhoto_verified_status() {
        return photo_verified_status;
    }

    public void setPhoto_verified_status(String photo_verified_status) {
        this.photo_verified_status = photo_verified_status;
    }

    public int getLiked_me() {
        return liked_me;
    }

    public void setLiked_me(int liked_me) {
        this.liked_me = liked_me;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getUsername() {

        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns null when settings is null or empty, because TextUtils.isEmpty covers both cases.
     * Otherwise fastjson parses a new SettingsBean on every call, so edits to the returned object
     * are lost unless it is serialised and passed to setSettings. For example, "" gives null while
     * "{}" gives a bean with no values from JSON; malformed text makes fastjson throw.
     */
    public SettingsBean getSettingsBean() {
        if (TextUtils.isEmpty(settings)) return null;
        return JSON.parseObject(settings, SettingsBean.class);
    }


    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getBlocked_by_me() {
        return blocked_by_me;
    }

    public void setBlocked_by_me(int blocked_by_me) {
        this.blocked_by_me = blocked_by_me;
    }

    public long getLastmessage_ts() {
        return lastmessage_ts;
    }

    public void setLastmessage_ts(long lastmessage_ts) {
        this.lastmessage_ts = lastmessage_ts;
    }
}
