/*
 * Contract for the app's calls to the live service, implemented by Business.Instance. It covers
 * SMS and token login, account info, comment history, live push and sending, viewer count and live
 * status, and activity details and template settings. Results come back as RxJava Single,
 * Completable or Observable.
 */
package com.upyun.shangzhibo.business;

import android.util.Pair;

import com.upyun.shangzhibo.bean.Agent;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.EnterEvent;
import com.upyun.shangzhibo.bean.Ping;
import com.upyun.shangzhibo.bean.Result;
import com.upyun.shangzhibo.bean.Template;
import com.upyun.shangzhibo.bean.TokenInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.List;

public interface IBusiness {
    void init(String cookie);

    Single<Agent> mineInfo();

    Single<List<Comment>> recentComment(String activityId, Comment lastComment);

    /**
     * Each emitted pair has exactly one non-null side: a Comment or an EnterEvent.
     */
    Observable<Pair<Comment, EnterEvent>> getActivityNotify(String activityId);

    Completable sendComment(String activityId, String content);

    Single<Long> liveUserCount(String activityId);

    Single<Ping> liveStatus(String activityId);

    Single<Result> sms(String phone);

    Single<TokenInfo> smsLogin(String phone, String code);

    Single<TokenInfo> qrCodeLogin(String token);

    Single<ChannelItem> activity(String activityId);

    Single<Template> activityTemplate(String activityId);

    Completable setAppEnterSignalEnabled(String activityId, boolean enable);
}
