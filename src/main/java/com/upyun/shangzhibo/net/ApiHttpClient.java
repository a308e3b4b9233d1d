package com.upyun.shangzhibo.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.upyun.shangzhibo.AppContext;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * The loopj client behind LiveApi. Paths are relative to the setting shangzhibo.api plus "api/".
 * Cookies are kept in the app's preferences, so the session survives a restart.
 */
public class ApiHttpClient {
    private static AppContext owner;
    private static AsyncHttpClient client;
    private static PersistentCookieStore cookieStore;

    /**
     * Built again when the application instance changes.
     */
    private static AsyncHttpClient getClient() {
        AppContext app = AppContext.getInstance();
        if (client == null || owner != app) {
            owner = app;
            cookieStore = new PersistentCookieStore(app);
            client = new AsyncHttpClient();
            client.setCookieStore(cookieStore);
            client.setUserAgent(ApiClientHelper.getUserAgent(app));
        }
        return client;
    }

    public static PersistentCookieStore getCookieStore() {
        getClient();
        return cookieStore;
    }

    private static String getAbsoluteApiUrl(String path) {
        return System.getProperty("shangzhibo.api", "https://shangzhibo.tv/") + "api/" + path;
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().post(getAbsoluteApiUrl(path), params, handler);
    }

    public static void postJson(String path, HttpEntity entity, AsyncHttpResponseHandler handler) {
        getClient().post(AppContext.getInstance(), getAbsoluteApiUrl(path), entity, "application/json", handler);
    }

    public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().get(getAbsoluteApiUrl(path), params, handler);
    }

    public static void get(String path, AsyncHttpResponseHandler handler) {
        getClient().get(getAbsoluteApiUrl(path), handler);
    }
}
