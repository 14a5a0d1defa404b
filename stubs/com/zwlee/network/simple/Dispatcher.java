// Stand-in for the Kalle fork's request engine: runs calls on OkHttp's background threads, keeps the
// pending-tag registry, parses the server envelope {"code","msg","data"} with fastjson into the
// callback's type argument, and delivers the callbacks on the main thread.
package com.zwlee.network.simple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zwlee.network.NotLoginException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Dispatcher {

    static final String AUTHORIZATION = "Authorization";
    private static final String TAG = "Kalle";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final List<Pending> PENDING = new ArrayList<>();
    private static volatile Context appContext;

    private Dispatcher() {
    }

    /** Binds the client to the application; requests of an earlier application are dropped unanswered. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        synchronized (PENDING) {
            for (Pending p : PENDING) {
                p.finished.set(true);
                if (p.call != null) p.call.cancel();
            }
            PENDING.clear();
        }
    }

    /** The token the app keeps in its "FileConfig" preferences under "Authorization", or null. */
    static String token() {
        Context context = appContext;
        if (context == null) return null;
        try {
            String token = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).getString(AUTHORIZATION, null);
            return TextUtils.isEmpty(token) ? null : token;
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static void cancel(Object tag) {
        List<Pending> hits = new ArrayList<>();
        synchronized (PENDING) {
            for (Pending p : PENDING) if (Objects.equals(p.tag, tag)) hits.add(p);
        }
        for (Pending p : hits) {
            if (p.call != null) p.call.cancel();
            p.finish(Pending.CANCEL, null);
        }
    }

    public static boolean contain(Object tag) {
        synchronized (PENDING) {
            for (Pending p : PENDING) if (Objects.equals(p.tag, tag)) return true;
        }
        return false;
    }

    /** A request that could not even be built: onStart, onException, onEnd. */
    static <S> void fail(Object tag, SimpleCallback<S> callback, Exception e) {
        Pending p = new Pending(tag, callback, null);
        p.start();
        p.finish(Pending.EXCEPTION, e);
    }

    static <S> void enqueue(Request request, Object tag, SimpleCallback<S> callback) {
        Pending p = new Pending(tag, callback, CLIENT.newCall(request));
        p.start();
        p.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                p.finish(Pending.EXCEPTION, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result;
                try (ResponseBody body = response.body()) {
                    String text = body == null ? "" : body.string();
                    result = parse(response.code(), text, callback == null ? null : succeedType(callback));
                } catch (Exception e) {
                    result = e;
                }
                if (result instanceof Exception) p.finish(Pending.EXCEPTION, result);
                else p.finish(Pending.RESPONSE, result);
            }
        });
    }

    private static SimpleResponse<Object, String> parse(int httpCode, String text, Type type) {
        JSONObject envelope = null;
        try {
            Object json = JSON.parse(text);
            if (json instanceof JSONObject) envelope = (JSONObject) json;
        } catch (RuntimeException ignored) {
            // not an envelope; handled below
        }
        String msg = envelope == null ? null : envelope.getString("msg");
        if (httpCode == 401) throw new NotLoginException(TextUtils.isEmpty(msg) ? "请先登录" : msg);
        if (httpCode < 200 || httpCode >= 300) {
            return new SimpleResponse<>(null, TextUtils.isEmpty(msg) ? "请求失败(HTTP " + httpCode + ")" : msg);
        }
        if (envelope == null) return new SimpleResponse<>(null, "数据错误");
        Integer code = envelope.getInteger("code");
        if (code != null && code != 0) {
            return new SimpleResponse<>(null, TextUtils.isEmpty(msg) ? "请求失败(" + code + ")" : msg);
        }
        Object data = envelope.get("data");
        if (data == null) return new SimpleResponse<>(null, null);
        try {
            if (type == null || type == String.class || type == Object.class || type == CharSequence.class) {
                return new SimpleResponse<>(data instanceof String ? data : JSON.toJSONString(data), null);
            }
            return new SimpleResponse<>(JSON.parseObject(JSON.toJSONString(data), type), null);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot parse data into " + type, e);
            return new SimpleResponse<>(null, "数据错误");
        }
    }

    /** The type argument S of SimpleCallback as seen from the callback's own class (resolving type variables). */
    private static Type succeedType(SimpleCallback<?> callback) {
        Map<TypeVariable<?>, Type> resolved = new HashMap<>();
        for (Class<?> c = callback.getClass(); c != null && c != SimpleCallback.class; c = c.getSuperclass()) {
            Type parent = c.getGenericSuperclass();
            if (!(parent instanceof ParameterizedType)) continue;
            ParameterizedType pt = (ParameterizedType) parent;
            TypeVariable<?>[] vars = ((Class<?>) pt.getRawType()).getTypeParameters();
            Type[] args = pt.getActualTypeArguments();
            for (int i = 0; i < vars.length && i < args.length; i++) {
                Type arg = args[i];
                if (arg instanceof WildcardType) arg = ((WildcardType) arg).getUpperBounds()[0];
                if (arg instanceof TypeVariable && resolved.containsKey(arg)) arg = resolved.get(arg);
                resolved.put(vars[i], arg);
            }
        }
        Type type = resolved.get(SimpleCallback.class.getTypeParameters()[0]);
        return type instanceof TypeVariable ? null : type;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One call from perform() until its onEnd has run. */
    private static final class Pending {
        static final int RESPONSE = 0, EXCEPTION = 1, CANCEL = 2;

        final Object tag;
        final SimpleCallback<Object> callback;
        final Call call;
        final AtomicBoolean finished = new AtomicBoolean();
        /** The application the call was made for: an answer arriving after init() for another is dropped. */
        final Context owner = appContext;

        @SuppressWarnings("unchecked")
        Pending(Object tag, SimpleCallback<?> callback, Call call) {
            this.tag = tag;
            this.callback = (SimpleCallback<Object>) callback;
            this.call = call;
        }

        void start() {
            synchronized (PENDING) {
                PENDING.add(this);
            }
            post(() -> {
                if (callback != null) callback.onStart();
            });
        }

        /** Delivers the first outcome only, then onEnd, then leaves the registry. */
        @SuppressWarnings("unchecked")
        void finish(int kind, Object value) {
            if (!finished.compareAndSet(false, true)) return;
            post(() -> {
                if (owner != appContext) return;
                try {
                    if (callback == null) return;
                    if (kind == RESPONSE) callback.onResponse((SimpleResponse<Object, String>) value);
                    else if (kind == EXCEPTION) callback.onException((Exception) value);
                    else callback.onCancel();
                } finally {
                    try {
                        if (callback != null) callback.onEnd();
                    } finally {
                        synchronized (PENDING) {
                            PENDING.remove(this);
                        }
                    }
                }
            });
        }
    }
}
