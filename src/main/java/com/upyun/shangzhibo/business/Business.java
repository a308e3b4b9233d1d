/*
 * Implements IBusiness as one shared instance that talks to the live service over HTTP through
 * Retrofit, and over a Socket.IO websocket for live comments and room-entry signals. init stores
 * the cookie and clears any token. mineInfo then fetches and keeps the access token, which the
 * OkHttp interceptor adds to every later request and getActivityNotify puts in the socket query,
 * so mineInfo should finish before those calls. Each request builds a fresh Retrofit and client,
 * runs on the io scheduler and delivers its result on the Android main thread.
 */
package com.upyun.shangzhibo.business;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.upyun.shangzhibo.bean.Agent;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.Data;
import com.upyun.shangzhibo.bean.EnterEvent;
import com.upyun.shangzhibo.bean.LoginTokenReqInfo;
import com.upyun.shangzhibo.bean.Ping;
import com.upyun.shangzhibo.bean.Result;
import com.upyun.shangzhibo.bean.SmsLoginInfo;
import com.upyun.shangzhibo.bean.SmsReqInfo;
import com.upyun.shangzhibo.bean.Template;
import com.upyun.shangzhibo.bean.TokenInfo;
import com.upyun.shangzhibo.bean.WSRep;
import com.upyun.shangzhibo.net.IApi;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Business implements IBusiness {
    private final static String URL_SHANGZHIBO = "https://shangzhibo.tv/";

    /**
     * Cookie sent on every request. It is set only by init and must be non-null before any
     * request, because OkHttp rejects a null header value.
     */
    private String mCookie;
    /**
     * Access token from the last successful mineInfo, or null after init. The interceptor reads it
     * at request time and getActivityNotify reads it at subscription time.
     */
    private String token;

    @Override
    public void init(String cookie) {
        mCookie = cookie;
        token = null;
    }

    @Override
    public Single<Agent> mineInfo() {

        // Storing the token in doOnSuccess sets it before the subscriber sees the Agent, so
        // requests made from the success callback already carry it.
        return retrofit().create(IApi.class).token()
                .doOnSuccess(new Consumer<Agent>() {
                    @Override
                    public void accept(Agent agent) throws Exception {
                        token = agent.getAccessToken();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<List<Comment>> recentComment(String activityId, Comment lastComment) {
        // A null lastComment passes a null cursor; otherwise its id is sent as text, e.g. 57
        // becomes "57". 30 is the page size requested.
        return retrofit().create(IApi.class).recentComment(activityId, lastComment == null ? null : String.valueOf(lastComment.getId()), 30)
                .map(new Function<List<Comment>, List<Comment>>() {
                    @Override
                    public List<Comment> apply(List<Comment> list) throws Exception {
                        // Reverses the server's order in place, so a page received as [c3, c2, c1]
                        // is emitted as [c1, c2, c3].
                        Collections.reverse(list);
                        return list;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    /**
     * WebSocket实时指令监听(弹幕评论 + 直播间活动推送)
     */
    @Override
    public Observable<Pair<Comment, EnterEvent>> getActivityNotify(String activityId) {
        // One-slot array so the socket created inside subscribe can be reached from the doFinally
        // action, since both anonymous classes need an effectively final reference.
        final Socket[] sockets = new Socket[1];
        return Observable.create(new ObservableOnSubscribe<Pair<Comment, EnterEvent>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Comment, EnterEvent>> e) throws Exception {

                // The token field is read now, at subscription, so a token obtained later does not
                // reach this socket. A failure building the socket, such as a bad URI, surfaces as
                // onError.
                sockets[0] = notifySocket(activityId, token, new NotifyIOListener() {
                    @Override
                    public void onCommentMessage(Object obj) {
                        Comment comment = handleComment(obj);
                        // Each comment is emitted as a pair with a null EnterEvent. Payloads that
                        // fail to parse, or that arrive after disposal, are dropped.
                        if (comment != null && !e.isDisposed()) {
                            e.onNext(new Pair<>(comment, null));
                        }
                    }

                    @Override
                    public void onEnterEvent(Object obj) {
                        EnterEvent enterEvent = handleEnterEvent(obj);
                        // Entry events are forwarded only when their scope contains "app"; a null
                        // scope drops the event.
                        if (enterEvent != null && enterEvent.getScope() != null && enterEvent.getScope().contains("app")) {
                            if (!e.isDisposed()) {
                                e.onNext(new Pair<>(null, enterEvent));
                            }
                        }
                    }
                });
            }
        })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally runs on error or disposal, so closing here stops the socket
                        // whenever the subscriber leaves. The Observable never completes by
                        // itself.
                        Socket socket = sockets[0];
                        if (socket != null) {
                            socket.close();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    private Socket notifySocket(String activityId, String token, NotifyIOListener listener) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // Only the websocket transport is allowed, and the token rides in the query string: token
        // abc gives "token=abc", and a missing token gives "token=null".
        options.transports = new String[]{"websocket"};
        options.query = "token=" + token;
        // Event names embed the activity id, e.g. id 42 listens for "POST
        // /api/user/activity/42/comment" and "PUT /api/activity/42/comment".
        String COMMENT = "POST /api/user/activity/" + activityId + "/comment";
        String COMMENT_DELETE = "PUT /api/activity/" + activityId + "/comment";
        // Host comes from the shangzhibo.stream system property when set, otherwise the public
        // stream address.
        final Socket socket = IO.socket(System.getProperty("shangzhibo.stream", "https://stream.shangzhibo.tv"), options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.i("comment", "connect");
                        // Joining inside the connect handler repeats the join after every
                        // reconnect, so the room subscription survives dropped connections.
                        join(socket, activityId);
                    }
                })
                .on(COMMENT, new Emitter.Listener() { /* 添加弹幕消息 */
                    @Override
                    public void call(Object... args) {
                        if (args == null) {
                            return;
                        }
                        Log.i("comment", "commentEvent ");
                        // Each argument of the event is handled as a separate comment payload.
                        for (Object obj : args) {
                            Log.i("comment", "commentEvent " + obj);
                            if (listener != null) {
                                listener.onCommentMessage(obj);
                            }
                        }
                    }
                })
                .on(COMMENT_DELETE, new Emitter.Listener() {/* 弹幕控制消息 */
                    @Override
                    public void call(Object... args) {
                        if (args == null) {
                            return;
                        }
                        Log.i("comment", "commentControlEvent");
                        for (Object obj : args) {
                            Log.i("comment", "commentControlEvent " + obj);
                            if (listener != null) {
                                // Control messages go through the same onCommentMessage path as
                                // new comments. Subscribers therefore receive them as ordinary
                                // Comment pairs and cannot tell them apart by the pair alone.
                                listener.onCommentMessage(obj);
                            }
                        }
                    }
                })
                .on("enter-signal", new Emitter.Listener() { /* 用户进入直播间推送 */
                    @Override
                    public void call(Object... args) {
                        if (args == null) {
                            return;
                        }
                        for (Object obj : args) {
                            if (listener != null) {
                                listener.onEnterEvent(obj);
                            }
                        }
                    }
                })
                .on(Socket.EVENT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        if (args != null) {
                            // Error arguments are serialised with Gson only for logging; errors
                            // are not passed on to the subscriber.
                            Log.e("comment", "error = " + new Gson().toJson(args));
                        }
                    }
                })
        ;

        // Handlers are registered before connect, so the first connect event already triggers
        // join. connect returns at once and the connection opens asynchronously.
        socket.connect();
        return socket;
    }

    /**
     * Parses the payload's string form as a WSRep envelope and returns its body only when status
     * is 200. Any other status logs the status message and returns null, and any parse or
     * null-access exception is caught and also yields null.
     */
    private Comment handleComment(Object obj) {
        Gson gson = new Gson();
        try {
            WSRep<Comment> rep = gson.fromJson(obj.toString(), new TypeToken<WSRep<Comment>>() {
            }.getType());
            if (rep.getStatus() != null && rep.getStatus() == 200) {
                Comment comment = rep.getBody();
                return comment;
            } else {
                Log.e("Comment", rep.getStatusMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private EnterEvent handleEnterEvent(Object obj) {
        Gson gson = new Gson();
        try {
            // Entry signals are parsed directly as EnterEvent with no status envelope; malformed
            // input returns null.
            EnterEvent comment = gson.fromJson(obj.toString(), new TypeToken<EnterEvent>() {
            }.getType());
            return comment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void join(Socket socket, String activityId) {
        // Room names take the form "/activity/<id>", e.g. "/activity/42".
        socket.emit("join", "/activity/" + activityId);
    }

    /**
     * 发送弹幕评论
     */
    @Override
    public Completable sendComment(String activityId, String content) {
        // Only the content is set on the outgoing Comment. toCompletable drops the server's reply
        // and keeps only success or error.
        Comment comment = new Comment();
        comment.setContent(content);
        return retrofit().create(IApi.class).comment(activityId, comment)
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    /**
     * 直播间在线人数
     */
    @Override
    public Single<Long> liveUserCount(String activityId) {
        return retrofit().create(IApi.class).ping(activityId)
                .map(new Function<Ping, Long>() {
                    @Override
                    public Long apply(Ping ping) throws Exception {
                        // Reuses the ping endpoint that liveStatus returns whole, keeping only the
                        // concurrent viewer count.
                        return ping.getConcurrent();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Ping> liveStatus(String activityId) {
        return retrofit().create(IApi.class).ping(activityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Result> sms(String phone) {
        return retrofit().create(IApi.class).sms(new SmsReqInfo(phone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<TokenInfo> smsLogin(String phone, String code) {
        return retrofit().create(IApi.class).smsLogin(new SmsLoginInfo(phone, code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<TokenInfo> qrCodeLogin(String token) {
        // Unlike mineInfo, this does not store the returned TokenInfo in the token field, so later
        // requests are not authorised by it.
        return retrofit().create(IApi.class).token(new LoginTokenReqInfo(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<ChannelItem> activity(String activityId) {
        return retrofit().create(IApi.class).activity(activityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Template> activityTemplate(String activityId) {
        // The template endpoint wraps its result in a Data envelope, which getData unwraps.
        return retrofit().create(IApi.class).activityTemplate(activityId)
                .map(Data::getData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Completable setAppEnterSignalEnabled(String activityId, boolean enable) {
        String json;
        try {
            JSONObject jsonObj = new JSONObject();
            // Builds the body {"data":{"isAPPEnterSignalEnabled":true}} when enable is true. A
            // JSONException is returned as an error Completable instead of being thrown.
            jsonObj.put("isAPPEnterSignalEnabled", enable);
            JSONObject jsonData = new JSONObject();
            jsonData.put("data", jsonObj);
            json = jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return Completable.error(e);
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // Sent through the activityTemplate overload that takes a body; the response is discarded.
        return retrofit().create(IApi.class).activityTemplate(activityId, body)
                .toCompletable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Retrofit retrofit() {
        // A new Retrofit and client are built on every call, so the shangzhibo.api system property
        // is read each time. Its value, like the default, must end in "/" for Retrofit to accept
        // it as a base URL.
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("shangzhibo.api", URL_SHANGZHIBO))
                .client(getHttpClient())
                .build();
    }

    private OkHttpClient getHttpClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.header("Cookie", mCookie);
                        builder.header("Cookie2", "$Version=1");
                        // The authorization header is added only once a token exists, and it is
                        // read per request, so requests sent before mineInfo succeeds go out with
                        // the cookie alone.
                        if (token != null) {
                            builder.header("authorization", "bearer " + token);
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
    }

    private Business() {
    }

    /**
     * Sole instance; the private constructor keeps callers on this shared object and its shared
     * cookie and token.
     */
    public static final IBusiness Instance = new Business();

    /**
     * Bridges the socket's event handlers to the Observable emitter: comment and comment-control
     * payloads go to onCommentMessage, and entry signals go to onEnterEvent.
     */
    private interface NotifyIOListener {
        void onCommentMessage(Object obj);

        void onEnterEvent(Object obj);
    }
}
