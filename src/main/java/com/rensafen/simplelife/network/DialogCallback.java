/*
 * The loading dialog follows the request: onStart creates it once and shows it, and onEnd
 * dismisses it. It is used only when the context is an Activity that is neither finishing nor
 * destroyed; any other context runs without a dialog. onException builds a failed response from
 * the exception message and passes it through onResponse.
 */
package com.rensafen.simplelife.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.rensafen.simplelife.common.ToastUtil;
import com.zwlee.network.simple.SimpleCallback;
import com.zwlee.network.simple.SimpleResponse;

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
        // A null Boolean means the default, which shows the dialog.
        this.showDialog = showDialog == null || showDialog;
    }

    @Override
    public void onStart() {
        if (!showDialog || !(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Created once and reused, so a callback used for several requests shows the same dialog.
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(activity));
            // Only touches outside are ignored; the back key can still close the dialog.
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
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void onException(Exception e) {
        String msg = e.getMessage();
        // Quiet callbacks get no toast but still receive the failed response.
        if (showDialog) ToastUtil.showToast(msg);
        SimpleResponse<S, String> response = new SimpleResponse<>(null, msg);
        onResponse(response);
    }
}
