/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.UUID;

/**
 * Login without the Facebook app or site: the user is taken as having agreed at once. As with the
 * real login activity, the result reaches the fragment's onActivityResult (request code
 * CallbackManagerImpl.LOGIN_REQUEST_CODE), which hands it to its CallbackManager, whose registered
 * callback gets onSuccess with the new current AccessToken. The token is the setting
 * facebook.token, or a random id.
 */
public class LoginManager {
    private static final String EXTRA_TOKEN = "com.facebook.LoginManager.token";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final String token = System.getProperty("facebook.token", UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fragment.isAdded()) return;
                fragment.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                        new Intent().putExtra(EXTRA_TOKEN, token));
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
                            AccessToken.setCurrentAccessToken(accessToken);
                            callback.onSuccess(new LoginResult());
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }
}
