// Stand-in for the com.zwlee utilcode library's global init: holds the application context its helpers use.
package com.zwlee.utilcode;

import android.content.Context;

public final class UtilCode {

    private static Context app;

    private UtilCode() {
    }

    /** Called once from the Application's onCreate. */
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        app = application != null ? application : context;
    }

    static Context app() {
        if (app == null) throw new IllegalStateException("UtilCode.init(Context) was not called");
        return app;
    }
}
