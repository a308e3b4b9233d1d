/*
 * Declares the server's HTTP endpoints as a Retrofit interface. Each method returns an RxJava
 * Single that emits one decoded response or an error. The calls cover reading and updating an
 * activity and its template, fetching and posting comments, pinging an activity, and agent login
 * by token or SMS code. The id arguments fill the {id} path segment, and request bodies are
 * serialized from the passed beans or from a raw RequestBody.
 */
package com.upyun.shangzhibo.net;

import com.upyun.shangzhibo.bean.Agent;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.Data;
import com.upyun.shangzhibo.bean.LoginTokenReqInfo;
import com.upyun.shangzhibo.bean.Ping;
import com.upyun.shangzhibo.bean.Result;
import com.upyun.shangzhibo.bean.SmsLoginInfo;
import com.upyun.shangzhibo.bean.SmsReqInfo;
import com.upyun.shangzhibo.bean.Template;
import com.upyun.shangzhibo.bean.TokenInfo;

import io.reactivex.Single;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApi {

    @GET("/api/activity/{id}")
    Single<ChannelItem> activity(@Path("id") String id);

    @GET("/api/activity/{id}/template")
    Single<Data<Template>> activityTemplate(@Path("id") String id);

    @PUT("/api/activity/{id}/template")
    Single<Data<Template>> activityTemplate(@Path("id") String id, @Body RequestBody body);


    /**
     * A null max is left out of the URL by Retrofit, while limit is always sent.
     */
    @GET("/api/v3/activity/{id}/recent-comment")
    Single<List<Comment>> recentComment(@Path("id") String id,@Query("max") String max, @Query("limit") int limit);

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path rather
     * than from the host root.
     */
    @POST("api/user/activity/{id}/comment")
    Single<Comment> comment(@Path("id") String id, @Body Comment comment);

    @GET("/api/user/activity/{id}/ping")
    Single<Ping> ping(@Path("id") String id);

    /**
     * The overloads differ by verb: the GET returns the current agent, and the POST exchanges a
     * login request for a TokenInfo.
     */
    @GET("/api/agent/me")
    Single<Agent> token();

    @POST("/api/v3/agent/login")
    Single<TokenInfo> token(@Body LoginTokenReqInfo reqInfo);

    @POST("/api/agent/sms")
    Single<Result> sms(@Body SmsReqInfo reqInfo);

    @POST("/api/agent/login/sms")
    Single<TokenInfo> smsLogin(@Body SmsLoginInfo smsLoginInfo);

}
