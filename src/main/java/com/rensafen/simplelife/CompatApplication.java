/*
 * Keeps an ordered list of live activities through lifecycle callbacks and derives the top
 * activity from it, so app-wide helpers can show popups without being handed an activity. Popup
 * helpers go through liveTop(), which rejects an activity that is finishing or already gone from
 * the list. Location requests cache the latest good fix in public fields before passing the result
 * on. exitApp finishes every tracked activity. Other classes read the static appInstance, so they
 * rely on onCreate having run first.
 */
package com.rensafen.simplelife;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rensafen.simplelife.login.LoginDialog;
import com.rensafen.simplelife.login.ShareDialog;
import com.rensafen.simplelife.login.ShareWXDialog;
import com.rensafen.simplelife.network.response.PublicContents;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.qcloud.ugckit.UGCKit;
import com.yanzhenjie.permission.AndPermission;
import com.zwlee.network.Kalle;
import com.zwlee.utilcode.UtilCode;
import com.zwlee.xpopup.XPopup;
import com.zwlee.xpopup.core.BasePopupView;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: tracks the live activities and the top one, initialises the client libraries,
 * and offers the app-wide actions (login and share popups, runtime permissions, one-shot location
 * with its cached result, push registration, exit).
 */
public class CompatApplication extends Application {

    private static final String TAG = "CompatApplication";
    /** Web page of a post, the same address the detail page puts in its QR code. */
    private static final String CONTENT_URL = "https://www.app-site.example/content.html?id=";

    /**
     * Set in onCreate and null before that; preference and toast helpers that read it need the
     * application created first.
     */
    public static CompatApplication appInstance;
    /** The most recently created or resumed activity that is still alive. */
    public static Activity topActivity;

    /** Newest location fix, and its address text; both null until the first fix. */
    public TencentLocation newestLatLng;
    public String newestAddress;

    /**
     * Live activities in creation order, newest last; onActivityDestroyed falls back to the last
     * element.
     */
    private final List<Activity> activities = new ArrayList<>();

    public interface PermissionGrantedListener {
        void onPermissionGranted();

        void onPermissionCancel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Removing first keeps each activity in the list once, even if the callback
                // repeats for the same instance, and moves it to the end.
                activities.remove(activity);
                activities.add(activity);
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A resumed activity becomes top even when it is not the newest, for example when
                // an earlier screen comes back after a later one closes.
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
                // The top is replaced only when it is the destroyed one. With A then B live and B
                // on top, destroying B makes A top. When the list ends up empty, topActivity keeps
                // the destroyed activity, which liveTop then rejects because it is no longer
                // listed.
                if (topActivity == activity && !activities.isEmpty()) {
                    topActivity = activities.get(activities.size() - 1);
                }
            }
        });
        Kalle.init(this);
        UtilCode.init(this);
        UGCKit.init(this);
    }

    /** The top activity when it can still show a window, else null. */
    private Activity liveTop() {
        Activity top = topActivity;
        // The list check catches a top left over after its destroy callback; isFinishing catches
        // one that is already closing.
        if (top == null || !activities.contains(top) || top.isFinishing()) return null;
        return top;
    }

    private void showPopup(Activity top, BasePopupView popup) {
        new XPopup.Builder(top).asCustom(popup).show();
    }

    public void showLoginDialog() {
        Activity top = liveTop();
        if (top == null) return;
        showPopup(top, new LoginDialog(top));
    }

    /**
     * Shares a post: the image at imagePath when there is one, else the post's web page.
     */
    public void showShareDialogUrlPath(PublicContents data, String imagePath) {
        Activity top = liveTop();
        if (top == null) return;
        // A post without an id gets no link; an id of 42 gives CONTENT_URL followed by 42.
        String url = data == null || data.getId() == null ? null : CONTENT_URL + data.getId();
        // An empty path is passed as null, so ShareDialog sees a single form of "no image".
        showPopup(top, new ShareDialog(top, TextUtils.isEmpty(imagePath) ? null : imagePath, url));
    }

    /** Shares a web page link with its title to WeChat. */
    public void showShareDialogUrl(String url, String title) {
        Activity top = liveTop();
        if (top == null) return;
        showPopup(top, new ShareWXDialog(top, null, url, title, true));
    }

    /** Asks for the permissions over the top activity; the listener hears the outcome. */
    public void requestPermission(final PermissionGrantedListener l, String... perms) {
        // The permission lists AndPermission passes to both callbacks are dropped; the listener
        // learns only the outcome, not which permissions it covers.
        AndPermission.with(topActivity)
                .runtime()
                .permission(perms)
                .onGranted(data -> l.onPermissionGranted())
                .onDenied(data -> l.onPermissionCancel())
                .start();
    }

    public void startLocationOnce() {
        startLocationOnce(null);
    }

    /**
     * Requests one fresh fix. A good fix is cached in newestLatLng/newestAddress before the
     * listener hears it; the listener hears failures too.
     */
    public void startLocationOnce(final TencentLocationListener l) {
        // The request level asks for a fix with name information, which the city and address
        // fallback below reads. Results are delivered on the main looper, so the cached fields and
        // the listener are touched on the UI thread.
        TencentLocationManager.getInstance(this).requestSingleFreshLocation(
                TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_NAME),
                new TencentLocationListener() {
                    @Override
                    public void onLocationChanged(TencentLocation location, int error, String reason) {
                        // Only a fix with ERROR_OK updates the cache. A failed one leaves the
                        // previous fix and address in place but is still forwarded.
                        if (location != null && error == TencentLocation.ERROR_OK) {
                            newestLatLng = location;
                            String address = location.getCity();
                            // The city is preferred; the full address is used only when the city
                            // is empty.
                            if (TextUtils.isEmpty(address)) address = location.getAddress();
                            newestAddress = address;
                        }
                        if (l != null) l.onLocationChanged(location, error, reason);
                    }

                    @Override
                    public void onStatusUpdate(String name, int status, String desc) {
                        if (l != null) l.onStatusUpdate(name, status, desc);
                    }
                }, Looper.getMainLooper());
    }

    public void initTPNSPushSDK() {
        // The registration result is only logged; nothing here keeps the token.
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d(TAG, "TPNS registered, token: " + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w(TAG, "TPNS registration failed, code " + errCode + ": " + msg);
            }
        });
    }

    /** Finishes every live activity. */
    public void exitApp() {
        // Iterates a copy because finishing can lead to onActivityDestroyed, which removes entries
        // from the live list.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) activity.finish();
        }
    }
}
