/*
 * A lazily created singleton caches the logged-in user and mirrors it to preferences as JSON. The
 * first getUser call restores the user from preferences once. Later calls never re-read, because
 * restored stays true after any restore, update or logout. updateUser and logout change memory and
 * preferences together under the same lock; loginSuccess adds the event broadcast on top.
 */
package com.rensafen.simplelife.common;

import com.alibaba.fastjson.JSON;
import com.rensafen.simplelife.network.response.AuthUserResponse;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the logged-in user. The user is kept in memory and as JSON in FileConfig under
 * Constants.USER_INFO; the token the login endpoints return lives in FileConfig under
 * Constants.TOKEN_DATA. Logged in means both are present.
 */
public class LoginManager {

    private static LoginManager instance;

    private AuthUserResponse user;
    /**
     * Set once the stored copy has been read or replaced, so a missing or broken stored user is
     * not parsed again on every call.
     */
    private boolean restored;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public boolean isLogin() {
        return FileConfig.get().contains(Constants.TOKEN_DATA) && getUser() != null;
    }

    /** The cached user, or null when nobody is logged in. */
    public synchronized AuthUserResponse getUser() {
        if (user == null && !restored) {
            restored = true;
            String json = FileConfig.get().getString(Constants.USER_INFO, "");
            if (!json.isEmpty()) {
                try {
                    user = JSON.parseObject(json, AuthUserResponse.class);
                } catch (Exception e) {
                    // Unparsable JSON is deleted, and the user stays null.
                    FileConfig.get().clear(Constants.USER_INFO);
                }
            }
        }
        return user;
    }

    /** Stores the user and posts LoginSuccess. */
    public void loginSuccess(AuthUserResponse user) {
        updateUser(user);
        EventBus.getDefault().post(new LoginSuccess());
    }

    /** Stores the user without any event. */
    public synchronized void updateUser(AuthUserResponse user) {
        // A null user is ignored rather than treated as a logout.
        if (user == null) return;
        this.user = user;
        restored = true;
        FileConfig.get().setStringApply(Constants.USER_INFO, JSON.toJSONString(user));
    }

    /** Forgets the user and the token. Callers post LogOutSuccess themselves. */
    public synchronized void logout() {
        user = null;
        restored = true;
        FileConfig.get().clear(Constants.USER_INFO);
        FileConfig.get().clear(Constants.TOKEN_DATA);
    }

    public static class LoginSuccess {
    }

    public static class LogOutSuccess {
    }

    public static class LoginWXSuccess {
    }

    public static class LoginWBSuccess {
    }
}
