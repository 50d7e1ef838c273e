/*
 * Holds the current user's profile in memory and mirrors it to private SharedPreferences as
 * fastjson text passed through DesUtil encryption. The lazy singleton loads any stored profile
 * when it is created. Callers change the bean returned by getUserData, often through
 * ParseUserDataUtil.parseUserData, then call update to persist it. logout clears both the
 * in-memory and the stored copy.
 */
package com.quavimex.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.quavimex.android.bean.profile.UserBean;
import com.quavimex.android.utils.DesUtil;

public class UserDataManager {

    private static UserDataManager mInstance;
    private SharedPreferences preferences;
    private final static String SP_NAME = "USERPROFILE";
    private final static String SP_KEY = "USER_DATA";
    private final static String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

    private UserBean userBean;

    public static UserDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserDataManager();
        }

        return mInstance;
    }

    /**
     * Needs App.onCreate to have run first, because init needs a non-null Context to open the
     * preferences.
     */
    private UserDataManager() {
        init(App.getInstance());
    }

    /**
     * Public, so calling it again re-reads preferences: a stored profile replaces the one in
     * memory, while an empty store leaves the current one as it is.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        loadFromPref();
    }

    public void update() {
        if (userBean != null) {
            try {
                String data = JSON.toJSONString(userBean);
                if (!data.isEmpty()) {
                    data = DesUtil.encrypt(data, ENCRYPT_KEY);
                    // apply writes asynchronously, unlike the commit in logout.
                    preferences.edit().putString(SP_KEY, data).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadFromPref() { //load user data
        String data = preferences.getString(SP_KEY, "");
        // The empty default means nothing was saved; a failed decrypt or parse is printed and
        // leaves userBean unchanged.
        if (!data.isEmpty()) {
            try {
                data = DesUtil.decrypt(data, ENCRYPT_KEY);
                userBean = JSON.parseObject(data, UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {//remove user data
        userBean = null;
        preferences.edit().remove(SP_KEY).commit();
    }

    public boolean isLogin() { //is the current user logged in
        return userBean != null && userBean.isLogin();
    }

    /**
     * Never returns null: it creates an empty bean on demand, which stays unsaved until update
     * runs and reports isLogin false.
     */
    public UserBean getUserData() {
        if (userBean == null) {
            userBean = new UserBean();
        }
        return userBean;
    }

    public boolean isVip() {
        UserBean user = getUserData();
        return user.isLogin() && user.getMembership() != 0;
    }

}
