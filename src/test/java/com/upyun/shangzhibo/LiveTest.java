/*
 * Drives the live-streaming screen end to end: each test logs in, opens a channel row from the
 * home list and then checks LiveActivity2 through its views and, by reflection, through the fields
 * of its V2TXLivePusherImpl (URL, devices, encoder parameters, beauty levels). Comments are
 * created and withdrawn by HTTP calls that reuse the app's session cookie, so they reach the
 * screen the way another client's would. pusher() and state() read whatever activity is on top, so
 * they are only meaningful after open() has brought LiveActivity2 forward. Tests that keep the
 * pusher across leaving the screen hold it in a local first.
 */
package com.upyun.shangzhibo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.live2.impl.V2TXLivePusherImpl;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.Ping;
import com.upyun.shangzhibo.business.Business;
import com.upyun.shangzhibo.net.ApiHttpClient;
import com.upyun.shangzhibo.ui.HomeActivity;
import com.upyun.shangzhibo.ui.LiveActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.socket.client.IO;
import io.socket.client.Socket;

public class LiveTest extends AppTest {

    /**
     * Waits for the row, clicks it, then waits for both LiveActivity2 on top and its tv_start
     * view, so later clicks on tv_start find an inflated layout.
     */
    private void open(String name) {
        until(() -> row(name) != null);
        row(name).performClick();
        until(() -> host.top() instanceof LiveActivity2 && host.top().findViewById(R.id.tv_start) != null);
    }

    /**
     * Only the rows the RecyclerView has laid out are searched; on a miss the list scrolls 200
     * pixels and null is returned, so each failed poll from until moves further down until the
     * named row appears.
     */
    private View row(String name) {
        RecyclerView list = recycler("channellist");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_name);
            // The whole row is returned rather than the TextView, so performClick reaches the
            // row's own click handler.
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        list.scrollBy(0, 200);
        return null;
    }

    private void start() {
        click("tv_start");
        until(() -> shown("view_live"));
    }

    private V2TXLivePusherImpl pusher() {
        // Reads the private mLivePusher of the top activity; if another activity is on top the
        // field lookup fails instead of returning a pusher.
        return ReflectionHelpers.getField(host.top(), "mLivePusher");
    }

    private void seek(String id, int progress) {
        host.seek((SeekBar) host.find(id), progress);
        host.settle(50);
    }

    /** What the pusher stand-in holds, as a device's state is read. */
    private <T> T state(String field) {
        // T is taken from the assignment or from an explicit witness such as this.<Float>state, so
        // a wrong type surfaces as a ClassCastException in the test.
        return ReflectionHelpers.getField(pusher(), field);
    }

    private List<String> comments() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) host.find("list_comment")).getAdapter();
        // Before the comment list gets its adapter the result is an empty list rather than a
        // failure, so polling conditions can call this early.
        if (adapter == null) return new ArrayList<>();
        List<Comment> list = ReflectionHelpers.getField(adapter, "mComments");
        // Order follows the adapter's mComments list, which the tests treat as oldest first: index
        // 0 is the oldest comment shown.
        return list.stream().map(Comment::getContent).collect(Collectors.toList());
    }

    /** A request to the stand-in server with the agent's cookie, as another client of the agent. */
    private String http(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
            c.setRequestMethod(method);
            // Takes the first cookie in the app's store, so it needs a prior login; with an empty
            // store get(0) throws and the request is never sent.
            c.setRequestProperty("Cookie", "sid=" + ApiHttpClient.getCookieStore().getCookies().get(0).getValue());
            // A null body means no output stream and no Content-Type, which is how the GET in the
            // enter-notice test is sent.
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(UTF_8));
            }
            // HttpURLConnection throws on an error status, so a rejected request fails the test
            // through the IllegalStateException below rather than returning an error body.
            return new String(c.getInputStream().readAllBytes(), UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private long post(String content, String type) {
        // The JSON is built by concatenation, so content must not contain quotes or backslashes;
        // the returned id is the one withdraw expects.
        String c = http("POST", "api/user/activity/1/comment", "{\"content\":\"" + content + "\",\"type\":\"" + type + "\"}");
        return new JsonParser().parse(c).getAsJsonObject().get("id").getAsLong();
    }

    private void withdraw(long id) {
        // Marking the comment as not passed is what the tests expect to remove it from the list
        // already on screen.
        http("PUT", "api/activity/1/comment", "{\"id\":" + id + ",\"isPassed\":false}");
    }

    @Test
    public void pushStartsTimesBlinksAndFinishStopsIt() {
        login();
        open("正在进行的直播");
        assertEquals("正在进行的直播", text("tv_channel_name"));
        assertTrue(state("mCameraOn"));
        // The beauty levels start as the panel shows them, a tenth of the slider's 54.
        assertEquals(5.4f, this.<Float>state("mBeautyLevel"), 0.01);
        start();
        V2TXLivePusherImpl p = pusher();
        // The push URL from the channel is handed to the pusher only once the stream has been
        // started.
        assertEquals("rtmp://127.0.0.1/live/s1", ReflectionHelpers.getField(p, "mUrl"));
        assertTrue(state("mMicrophoneOn"));
        assertFalse(shown("view_preview"));
        String time = text("chro_timer");
        // Each poll records the red point's visibility; two distinct values mean it has been both
        // shown and hidden, and the timer must also have moved past the text read at start.
        Set<Integer> seen = new HashSet<>();
        until(() -> {
            seen.add(host.find("iv_red_point").getVisibility());
            return seen.size() == 2 && !text("chro_timer").equals(time);
        });

        click("finish");
        click("tv_confirm");
        until(() -> host.top() instanceof HomeActivity);
        // p was captured before leaving, because the activity holding it is gone; ending the
        // stream clears its URL and turns off both the microphone and the camera.
        assertNull(ReflectionHelpers.getField(p, "mUrl"));
        assertFalse(ReflectionHelpers.<Boolean>getField(p, "mMicrophoneOn") || ReflectionHelpers.<Boolean>getField(p, "mCameraOn"));
    }

    @Test
    public void pushErrorShowsTheTipAndAFailedStartStaysOnPreview() {
        login();
        open("正在进行的直播");
        Intent intent = host.top().getIntent();
        start();
        V2TXLivePusherImpl p = pusher();
        // Calls the pusher's registered observer directly, so the error path runs as if the SDK
        // had reported code -1307.
        V2TXLivePusherObserver observer = ReflectionHelpers.getField(p, "mObserver");
        observer.onError(-1307, "断开", new Bundle());
        host.settle(50);
        // The tip is "推流异常" followed by the code, a colon and the SDK message, here -1307 and
        // "断开".
        assertEquals("推流异常-1307:断开", toast());
        assertNull(ReflectionHelpers.getField(p, "mUrl"));
        click("confirm");
        until(() -> host.top() instanceof HomeActivity);

        // A comment is posted first so that any comment loading on the failed start would have
        // something to show.
        post("n1", "normal");
        // The relaunch reuses the channel's intent but replaces PUSH_URL with one that has no
        // stream path, which makes the start fail.
        host.launch(new Intent(intent).putExtra(LiveActivity2.PUSH_URL, "rtmp://127.0.0.1/"), -1);
        click("tv_start");
        until(() -> "推流失败,请重试".equals(toast()));
        assertTrue(shown("view_preview"));
        assertNull(state("mUrl"));
        // Tried again, it still loads no comments, which would come twice once it starts.
        click("tv_start");
        // The second start gets a full second to load comments before the list is checked to be
        // still empty.
        host.settle(1000);
        assertEquals(List.of(), comments());
    }

    @Test
    public void settingsReachTheEncoderAndTheDevices() {
        login();
        open("正在进行的直播");
        click("framerate");
        click("fps25");
        start();
        // fps25 picked before starting reaches the encoder, while the bitrate stays at its default
        // of 1200.
        assertEquals(25, this.<V2TXLiveDef.V2TXLiveVideoEncoderParam>state("mVideoParam").videoFps);
        assertEquals(1200, this.<V2TXLiveDef.V2TXLiveVideoEncoderParam>state("mVideoParam").videoBitrate);

        click("setting");
        click("view_bitrate");
        // Bitrate slider position 7 gives 1500 kbps both in the encoder and on the label.
        seek("bitrate_seekbar", 7);
        assertEquals(1500, this.<V2TXLiveDef.V2TXLiveVideoEncoderParam>state("mVideoParam").videoBitrate);
        assertEquals("1500 kbps", text("txt_bitrate"));

        click("beauty");
        seek("beauty_seekbar", 80);
        seek("whiteness_seekbar", 30);
        seek("ruddy_seekbar", 90);
        // Slider values 80, 30 and 90 arrive as 8, 3 and 9.
        assertEquals(8f, this.<Float>state("mBeautyLevel"), 0.01);
        assertEquals(3f, this.<Float>state("mWhitenessLevel"), 0.01);
        assertEquals(9f, this.<Float>state("mRuddyLevel"), 0.01);

        click("mic");
        // The microphone button toggles, so two clicks return it to on.
        assertFalse(state("mMicrophoneOn"));
        click("mic");
        assertTrue(state("mMicrophoneOn"));
        click("flash");
        assertTrue(state("mTorchOn"));
        click("flip_camera");
        assertTrue(pusher().isFrontCamera());
    }

    @Test
    public void verticalChannelTurnsToPortraitAndResolutionTurnsItBack() {
        login();
        open("竖屏直播");
        assertEquals(Configuration.ORIENTATION_PORTRAIT, host.top().getResources().getConfiguration().orientation);
        assertEquals("竖屏直播", text("tv_channel_name"));
        // A screen that is upright already, as on a device that keeps its orientation, shows it too.
        ActivityController<LiveActivity2> upright = Robolectric.buildActivity(LiveActivity2.class, host.top().getIntent()).setup();
        assertEquals("竖屏直播", ((TextView) upright.get().findViewById(R.id.tv_channel_name)).getText().toString());
        // The extra activity is torn down at once so it does not stay alive beside the one host
        // drives.
        upright.pause().stop().destroy();
        // Picking the horizontal 720 resolution on a vertical channel turns the screen back to
        // landscape.
        click("resolution");
        click("resolution_720_h");
        until(() -> host.top().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Compared by identity: after the orientation change the pusher must render into the
        // camera view now on screen, not one kept from before.
        assertTrue(state("mRenderView") == host.find("glsurfaceview_camera"));
        start();
        V2TXLiveDef.V2TXLiveVideoEncoderParam param = state("mVideoParam");
        assertEquals(V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720, param.videoResolution);
        assertEquals(V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape, param.videoResolutionMode);
    }

    @Test
    public void commentsLoadPagesArriveAreWithdrawnAndSent() {
        login();
        // 32 comments are posted before opening, two more than the first page holds.
        for (int i = 1; i <= 32; i++) post("c" + i, "normal");
        open("正在进行的直播");
        start();
        // Shown, with the newest at the bottom, before the user pulls the list down.
        until(() -> comments().size() == 30 && host.find("list_comment").canScrollVertically(-1));
        // The first page holds the newest 30, c3 to c32, oldest at the top.
        assertEquals("c3", comments().get(0));
        assertEquals("c32", comments().get(29));
        host.pull(host.find("srl_refresh"));
        // One pull loads the two older comments, so the list grows to 32 with c1 first.
        until(() -> comments().size() == 32 && comments().get(0).equals("c1"));
        host.pull(host.find("srl_refresh"));
        // A third page would be empty, so the second pull ends with the no-more tip.
        until(() -> "没有更多了".equals(toast()));

        // This comment arrives while the screen is open, so it comes by the live channel rather
        // than by a page load.
        long id = post("live", "normal");
        until(() -> comments().contains("live"));
        withdraw(id);
        until(() -> !comments().contains("live"));

        host.step("send:edit_comment");
        assertEquals(host.top().getString(R.string.comment_cant_empty), toast());
        type("edit_comment", "你好");
        host.step("send:edit_comment");
        // A sent comment clears the input field, then shows up in the list.
        assertEquals("", text("edit_comment"));
        until(() -> comments().contains("你好"));
    }

    @Test
    public void questionFilterWithdrawalsHistoryAndTheLimitOfTheList() {
        login();
        post("n1", "normal");
        post("q1", "question");
        open("正在进行的直播");
        start();
        until(() -> comments().equals(List.of("n1", "q1")));
        // The type switch shows questions only and its label changes to "全部", the choice the next
        // tap makes.
        click("comment_type");
        assertEquals(List.of("q1"), comments());
        assertEquals("全部", text("comment_type"));
        // n2 arrives while only questions are shown, so it is kept but not displayed.
        post("n2", "normal");
        long q2 = post("q2", "question");
        until(() -> comments().equals(List.of("q1", "q2")));
        withdraw(q2);
        until(() -> comments().equals(List.of("q1")));
        host.pull(host.find("srl_refresh"));
        host.settle(500);
        click("comment_type");
        // Back to all, n2 appears in order and the withdrawn q2 stays gone.
        assertEquals(List.of("n1", "q1", "n2"), comments());

        // With 3 comments already shown, 100 more would make 103; the list keeps 100, dropping the
        // oldest three so that m1 is first.
        for (int i = 1; i <= 100; i++) post("m" + i, "normal");
        until(() -> comments().contains("m100"));
        assertEquals(100, comments().size());
        assertEquals("m1", comments().get(0));
    }

    @Test
    public void commentSwitchOffDropsCommentsAndOnShowsNewOnes() {
        login();
        post("n1", "normal");
        open("正在进行的直播");
        start();
        until(() -> comments().equals(List.of("n1")));
        // Switching comments off hides the list, and the wait gives n2 time to arrive while it is
        // off.
        click("img_comment_switch");
        assertFalse(shown("list_comment"));
        post("n2", "normal");
        host.settle(1500);
        click("img_comment_switch");
        post("n3", "normal");
        post("n4", "normal");
        // After switching back on only comments sent later appear: n1 shown earlier and n2 sent
        // while off are both gone.
        until(() -> shown("list_comment") && comments().equals(List.of("n3", "n4")));
    }

    @Test
    public void enterNoticesFollowTheTemplateSwitchAndTheRoomIsCounted() throws Exception {
        login();
        open("正在进行的直播");
        click("enter_notify");
        click("enter_notify_switch");
        // The switch is saved to the channel's template on the server, checked here over HTTP
        // before starting.
        until(() -> http("GET", "api/activity/1/template", null).contains("\"isAPPEnterSignalEnabled\":true"));
        start();
        // With notices on, the streamer's own entry is announced as "演示主播 来了".
        until(() -> shown("txt_notify2") && text("txt_notify2").equals("演示主播 来了"));

        click("setting");
        click("enter_notify_switch");
        // The notice switch is turned off again before any guest enters.
        until(() -> !Global.LiveChannel.getTemplate().isAPPEnterSignalEnabled());
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        // The guest connects over websocket only and joins the activity's room as soon as it is
        // connected.
        Socket guest = IO.socket(server.streamUrl(), options);
        List<Object> heard = new CopyOnWriteArrayList<>();
        guest.on("enter-signal", heard::add).on(Socket.EVENT_CONNECT, a -> guest.emit("join", "/activity/1"));
        guest.connect();
        try {
            // Once the guest's entry signal has been heard, the screen must not announce a guest
            // because the switch is off.
            until(() -> !heard.isEmpty());
            host.settle(300);
            assertFalse((text("txt_notify") + text("txt_notify2")).contains("游客"));
            // One-element arrays hold the values set inside the subscribe lambdas, which can only
            // capture effectively final locals.
            long[] count = {0};
            Ping[] ping = {null};
            Business.Instance.liveUserCount("1").subscribe(n -> count[0] = n);
            Business.Instance.liveStatus("1").subscribe(s -> ping[0] = s);
            // The room counts two users, the streamer and the guest, in both the user count and
            // the status ping.
            until(() -> count[0] == 2 && ping[0] != null);
            assertEquals(2L, (long) ping[0].getConcurrent());
        } finally {
            // The guest socket is closed even on failure, so no connection outlives the test.
            guest.close();
        }
    }

    @Test
    public void shareCopiesTheLinkAndSendsWeChatMessages() {
        login();
        open("正在进行的直播");
        List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<>();
        // The app's WeChat api field is replaced by a proxy that records each sendReq request;
        // boolean methods answer true and any other method returns null.
        ReflectionHelpers.setField(AppContext.getInstance(), "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add((SendMessageToWX.Req) args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        click("share_2");
        assertEquals(Global.LiveChannel.getLink(), text("share_url"));
        // The link that the copy button and both WeChat messages are expected to carry.
        String link = "http://watch-host.example/watch/1";
        click("share_url_copy");
        ClipboardManager clipboard = (ClipboardManager) host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享地址已经复制至剪切板", toast());

        click("share_2");
        click("share_wx_friend");
        click("share_2");
        click("share_wx_timeline");
        // Both share targets are tapped with the panel reopened each time, so exactly two requests
        // are expected.
        until(() -> sent.size() == 2);
        for (SendMessageToWX.Req req : sent) {
            assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("正在进行的直播", req.message.title);
            assertEquals("正在进行的直播", req.message.description);
            assertTrue(req.message.thumbData.length > 0);
        }
        // Compared as sets, so the order in which the two scenes were sent does not matter.
        assertEquals(Set.of(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline),
                Set.of(sent.get(0).scene, sent.get(1).scene));
    }
}
