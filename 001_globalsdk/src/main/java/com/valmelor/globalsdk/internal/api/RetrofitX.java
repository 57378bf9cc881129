/*
 * Lazily builds one shared Retrofit for the SDK, using double-checked locking on a volatile field.
 * Its OkHttp interceptor rewrites only the scheme, host and port of each request, and its callback
 * executor posts to the main looper. The server property is read only once, so it must be set
 * before the first getInstance call, as PayHost.server does.
 */
package com.valmelor.globalsdk.internal.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * <pre>
 *     desc   : SDK的Retrofit实例
 * </pre>
 * The system property "globalsdk.server" gives the server (default https://pay.example/). Every
 * request, absolute URLs included, goes to that server with its own path, and callbacks arrive on
 * the main thread.
 */
public final class RetrofitX {

    public static final String KEY_SERVER = "globalsdk.server";
    private static final String DEFAULT_SERVER = "https://pay.example/";

    private static volatile Retrofit sInstance;

    private RetrofitX() {
    }

    public static Retrofit getInstance() {
        if (sInstance == null) {
            synchronized (RetrofitX.class) {
                if (sInstance == null) {
                    // HttpUrl.get throws IllegalArgumentException on a malformed value, and
                    // Retrofit's baseUrl rejects a URL whose path does not end in a slash.
                    sInstance = create(HttpUrl.get(System.getProperty(KEY_SERVER, DEFAULT_SERVER)));
                }
            }
        }
        return sInstance;
    }

    private static Retrofit create(final HttpUrl server) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    HttpUrl url = request.url().newBuilder()
                            .scheme(server.scheme())
                            .host(server.host())
                            .port(server.port())
                            .build();
                    return chain.proceed(request.newBuilder().url(url).build());
                })
                .build();
        // Every answer is posted to the main looper, so Robolectric tests only see callbacks while
        // they run that looper, which PayHost.runUntil does.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(server)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
