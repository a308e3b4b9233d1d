package com.upyun.shangzhibo;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.upyun.shangzhibo.business.Business;
import com.upyun.shangzhibo.net.ApiHttpClient;

import cz.msebera.android.httpclient.cookie.Cookie;

/**
 * The application. Work that the privacy agreement covers (the WeChat registration) waits until
 * the user has accepted it.
 */
public class AppContext extends Application {
    private static final String KEY_USER_ACCEPT = "user_accept";

    private static AppContext instance;

    private IWXAPI api;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (isUserAccept()) {
            initAfterUserAccept();
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    public boolean isUserAccept() {
        return getPreferences().getBoolean(KEY_USER_ACCEPT, false);
    }

    public void setUserAccpet() {
        getPreferences().edit().putBoolean(KEY_USER_ACCEPT, true).apply();
    }

    /**
     * Registers the app with WeChat under the id in the setting shangzhibo.wechat.appid.
     */
    public void initAfterUserAccept() {
        String appId = System.getProperty("shangzhibo.wechat.appid", "");
        api = WXAPIFactory.createWXAPI(this, appId, true);
        api.registerApp(appId);
    }

    public IWXAPI getApi() {
        if (api == null) {
            initAfterUserAccept();
        }
        return api;
    }

    /**
     * Hands the cookies that the login stored to Business, as one Cookie header.
     */
    public void initCookie() {
        StringBuilder cookie = new StringBuilder();
        for (Cookie c : ApiHttpClient.getCookieStore().getCookies()) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(c.getName()).append('=').append(c.getValue());
        }
        Business.Instance.init(cookie.toString());
    }

    public void clearCookie() {
        ApiHttpClient.getCookieStore().clear();
        Business.Instance.init(null);
    }
}
