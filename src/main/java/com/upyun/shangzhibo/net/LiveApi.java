/*
 * Wraps the server's REST calls for the AsyncHttp library. Each static method builds the request
 * and hands it to ApiHttpClient together with the caller's AsyncHttpResponseHandler, which
 * receives the outcome. Some calls send form parameters (login, getVerificationCode,
 * creatActivity), and others send a JSON body built with JSONObject (sms, loginSms, loginToken).
 * The channel-list, category and upload-parameter calls are GETs. The class keeps no state between
 * calls.
 */
package com.upyun.shangzhibo.net;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live Api
 * <ul>
 * 登录相关
 * <li>{@link #login(String, String, AsyncHttpResponseHandler)}
 * </ul>
 * <ul>
 * 频道相关
 * <li>{@link #getLiveChannelList(String, int, int, AsyncHttpResponseHandler)}
 * </ul>
 * <ul>
 * 生成数据相关
 * <li>{@link #creatActivity(String, String, String, String, String, AsyncHttpResponseHandler)}
 * <li>{@link #upload(String, AsyncHttpResponseHandler)}
 * </ul>
 */
public class LiveApi {


    /**
     * Sends the credentials as form parameters, unlike the JSON-body login calls below.
     */
    public static void login(String name, String password,
                             AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("password", password);
        ApiHttpClient.post("agent/login", params, handler);
    }


    public static void sms(String phone, AsyncHttpResponseHandler handler) {
        JSONObject paramJSON = new JSONObject();
        // With constant non-null keys, put does not throw here; the catch only satisfies the
        // checked exception, and the request is sent either way.
        try {
            paramJSON.put("mobile", phone);
            paramJSON.put("type", "login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the JSON text under an application/json content type, for example
        // {"mobile":…,"type":"login"}.
        ApiHttpClient.postJson("agent/sms", new StringEntity(paramJSON.toString(), ContentType.APPLICATION_JSON), handler);
    }

    public static void loginSms(String phone, String smsCode, AsyncHttpResponseHandler handler) {
        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("mobile", phone);
            paramJSON.put("code", smsCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHttpClient.postJson("agent/login/sms", new StringEntity(paramJSON.toString(), ContentType.APPLICATION_JSON), handler);
    }

    /**
     * Posts the stored token as a JSON body to the v3 login path.
     */
    public static void loginToken(String token, AsyncHttpResponseHandler handler) {
        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHttpClient.postJson("v3/agent/login",
                new StringEntity(paramJSON.toString(), ContentType.APPLICATION_JSON), handler);
    }

    /**
     * 获取验证码
     *
     * @param phone
     * @param handler
     */
    public static void getVerificationCode(String phone, AsyncHttpResponseHandler handler) {
        // Targets the same endpoint as sms(), but as form parameters and without the type field.
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        ApiHttpClient.post("agent/sms", params, handler);

    }

    /**
     * 获取直播频道列表
     *
     * @param keyWord
     * @param page
     * @param pageSize
     * @param handler
     */
    public static void getLiveChannelList(String keyWord,
                                          int page,
                                          int pageSize,
                                          AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The name filter is added only for a non-empty keyword, so a null or empty keyword lists
        // all matching activities.
        if (!TextUtils.isEmpty(keyWord) && !keyWord.equals("")) {
            params.put("name", keyWord);
        }
        params.put("page", page);
        params.put("pageSize", pageSize);
        // Fixed filters: include each activity's template, only non-archived ones, and only the
        // live type.
        params.put("requireTemplate", true);
        params.put("isArchived", false);
        // Server-side ordering puts activities that are currently pushing first, then sorts by
        // ascending status, then newest first.
        params.put("orderBy", "isPushing DESC,status ASC,createdAt DESC");
        params.put("type", "live");
        ApiHttpClient.get("activity", params, handler);
    }

    /**
     * 获取频道状态
     *
     * @param keyWord
     * @param handler
     */
    public static void getChannelStatus(String keyWord,
                                        AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiHttpClient.get("category", params, handler);
    }

    /**
     * 获取分类
     */
    public static void geCategory(AsyncHttpResponseHandler handler) {
        ApiHttpClient.get("category", handler);
    }

    /**
     * 生成直播
     *
     * @param name
     * @param handler
     */
    public static void creatActivity(String name,
                                     String key,
                                     String startedAt,
                                     String endedAt,
                                     String mode,
                                     AsyncHttpResponseHandler handler
    ) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("startedAt", startedAt);
        params.put("endedAt", endedAt);
        params.put("mode", mode);
        // The cover key is sent only when non-empty, so an activity can be created without a
        // cover. The start and end strings are passed through unchanged.
        if (!TextUtils.isEmpty(key)) {
            params.put("imgCover", key);
        }
        ApiHttpClient.post("activity", params, handler);
    }

    /**
     * 获取上传参数
     *
     * @param fileName
     * @param handler
     */
    public static void upload(String fileName, AsyncHttpResponseHandler handler) {
        // The filename travels in the query string; AddActivity passes a random UUID followed by
        // .jpg.
        ApiHttpClient.get("upload?filename=" + fileName, handler);
    }

}
