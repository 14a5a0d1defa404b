package com.rensafen.simplelife.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.rensafen.simplelife.common.ToastUtil;
import com.zwlee.network.NotLoginException;
import com.zwlee.network.simple.SimpleCallback;
import com.zwlee.network.simple.SimpleResponse;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Request callback of the app. With showDialog (the default) it shows a small loading dialog over
 * a live Activity from onStart to onEnd, and toasts a failure. An exception is turned into a
 * failed response and handed to onResponse, so callers see every outcome there.
 */
public abstract class DialogCallback<S> extends SimpleCallback<S> {

    private final Context context;
    private final boolean showDialog;
    private Dialog dialog;

    public DialogCallback(Context context) {
        this(context, true);
    }

    public DialogCallback(Context context, Boolean showDialog) {
        this.context = context;
        this.showDialog = showDialog == null || showDialog;
    }

    @Override
    public void onStart() {
        if (!showDialog || !(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0f);
            }
        }
        if (!dialog.isShowing()) dialog.show();
    }

    @Override
    public void onEnd() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // the window is already gone with its activity
            }
        }
    }

    @Override
    public void onException(Exception e) {
        String msg = messageOf(e);
        if (showDialog) ToastUtil.showToast(msg);
        SimpleResponse<S, String> response = new SimpleResponse<>(null, msg);
        onResponse(response);
    }

    private static String messageOf(Exception e) {
        if (e instanceof ConnectException || e instanceof UnknownHostException) return "网络连接失败，请检查网络";
        if (e instanceof SocketTimeoutException) return "网络连接超时，请稍后重试";
        if (e instanceof NotLoginException) return "请先登录";
        if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) return e.getMessage();
        return "请求失败，请稍后重试";
    }
}
