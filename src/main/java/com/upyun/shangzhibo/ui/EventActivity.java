/*
 * Shows the user's live channels in a pull-to-refresh list and, once a channel is picked, checks
 * its time window and status before opening LiveActivity2 with an RTMP push URL. Tapping a row
 * stores the ChannelItem in this activity's own intent under "activity", and checkActivity reads
 * it back from there. onCreate also calls checkActivity, so a channel passed in by the launching
 * intent is handled at once. The list is fetched in onResume and after a swipe refresh, and one
 * shared response handler either fills the adapter or reports the failure, sending the user to
 * LoginActivity on a 401 status. isRefresh is set by onRefresh and cleared by that handler.
 */
package com.upyun.shangzhibo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.upyun.shangzhibo.AppContext;
import com.upyun.shangzhibo.Global;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.adapter.ChannelAdapter;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.ChannelItems;
import com.upyun.shangzhibo.net.LiveApi;
import com.upyun.shangzhibo.util.GsonUtil;

import cz.msebera.android.httpclient.Header;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = EventActivity.class.getSimpleName();
    private SwipeRefreshLayout swipeLayout;
    private ListView channelList = null;
    private List<ChannelItem> itemList = null;
    private ChannelAdapter adapter = null;
    /**
     * True from the start of a swipe refresh until the response handler runs, so further swipes in
     * that time are ignored.
     */
    private boolean isRefresh;
    /**
     * Hint panel that is hidden after the channel list loads successfully.
     */
    private RelativeLayout tipsRl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        channelList = findViewById(R.id.channellist);
        adapter = new ChannelAdapter(EventActivity.this);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            // The picked item goes through the intent extra rather than a direct argument because
            // checkActivity reads its channel only from getIntent().
            getIntent().putExtra("activity", adapter.getItem(position));
            checkActivity();
        });

        swipeLayout = findViewById(R.id.swipe_container);
        
        swipeLayout.setOnRefreshListener(this);
        
        swipeLayout.setColorSchemeResources(R.color.orange, R.color.green,
                R.color.pink);

        findViewById(R.id.rl_logout).setOnClickListener(this);
        findViewById(R.id.rl_add).setOnClickListener(this);
        
        tipsRl = findViewById(R.id.rl_tips);
    
        RxPermissions rxPermissions = new RxPermissions(this); // where this is an Activity or Fragment instance
        rxPermissions
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                });

        // Handles a channel already present in the launching intent; with no "activity" extra,
        // checkActivity returns at once.
        checkActivity();
    }

    /**
     * Runs its checks in order (time window, then status equal to "enabled") and opens
     * LiveActivity2 only when both pass; each failed check shows its own toast and stops.
     */
    private void checkActivity() {
        ChannelItem item = (ChannelItem) getIntent().getSerializableExtra("activity");

        if (item == null) return;

        // The trailing Z is matched as a literal, so the zone is set to GMT to read the timestamps
        // as UTC and not as device-local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));

        Date startDate;
        int state = 0;

        try {
            // If either timestamp fails to parse, the rest of the block is skipped and state stays
            // 0, so the channel is rejected as not started or already ended.
            startDate = format.parse(item.getStartedAt());
            Date endDate = format.parse(item.getEndedAt());
            Date now = new Date();
            // state becomes 1 when now is strictly after the start and before the end. It stays 0
            // before the start, when now equals the start exactly, or is at or past the end.
            if (now.before(startDate)) {
                state = 0;
            } else if (now.after(startDate)) {
                if (now.before(endDate)) {
                    state = 1;
                }
            }
            format = new SimpleDateFormat("yyyy/MM/dd E HH:mm");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (state == 0) {
            Toast.makeText(this, "该频道未开始或者已结束，无法进行直播!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!item.getStatus().equals("enabled")) {
            Toast.makeText(this, "错误，直播活动未开启。", Toast.LENGTH_LONG).show();
            return;
        }

        Log.e("test", item.getPushDomain() + " " + item.getApp() + " " + item.getStream());

        String url = "rtmp://" + item.getPushDomain() + File.separator
                + item.getApp() + File.separator + item.getStream();
        Log.e("test", "url:" + url);
        Intent intent = new Intent(EventActivity.this, LiveActivity2.class);
        intent.putExtra("push_url",url);
        intent.putExtra(LiveActivity2.CHANNEL_ID,item.getId());
        intent.putExtra(LiveActivity2.CHANNEL_NAME,item.getName());
        intent.putExtra(LiveActivity2.CHANNEL_SHARE,item.getTemplate().getShare());
        intent.putExtra(LiveActivity2.CHANNEL, item);
        // Besides the intent extras, the selected channel is kept in a static field so code
        // outside this intent can reach it.
        Global.LiveChannel = item;
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 with up to 100 channels on every resume, so the list is current when the
        // user comes back from AddActivity or LiveActivity2.
        LiveApi.getLiveChannelList("", 1, 100, responseHandler);
    }

    @Override
    public void onRefresh() {
        if (!isRefresh) {
            isRefresh = true;
        } else {
            return;
        }
        // The reload starts 3000 ms after the swipe, and the spinner stops just before the request
        // is sent, not when the response arrives.
        swipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                LiveApi.getLiveChannelList("", 1, 100, responseHandler);
            }
        }, 3000);
    }

    /**
     * Shared by onResume and onRefresh. Both callbacks end by clearing isRefresh, except the 401
     * path, which finishes the activity.
     */
    private AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            String data = new String(body);
            Log.e(TAG, "data: " + data);
            // The body is decoded with the platform default charset and mapped by GsonUtil onto
            // ChannelItems.
            ChannelItems items = GsonUtil.parseJsonObj(data, ChannelItems.class);
            itemList = items.getItems();

            tipsRl.setVisibility(View.INVISIBLE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        // The adapter's list is replaced as a whole, not appended to, so each
                        // response shows only the latest fetch.
                        adapter.setDatalist((ArrayList) itemList);
                        adapter.notifyDataSetChanged();
                    }
                    isRefresh = false;
                }
            });
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            if (body != null) {
                String response = new String(body);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        // A missing "status" field reads as -1. Only 401 leads to re-login; any
                        // other value, or a body that is not JSON, falls through to a toast that
                        // shows the raw response.
                        int status = jobj.optInt("status", -1);
                        if (status == 401) {
                            Toast.makeText(EventActivity.this, "登录会话已过期,请重新登录", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(EventActivity.this, LoginActivity.class));
                            finish();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(EventActivity.this, "获取活动列表失败: " + response, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(EventActivity.this, "获取活动列表失败", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EventActivity.this, "获取活动列表失败!", Toast.LENGTH_LONG).show();
            }
            isRefresh = false;
        }
    };

    @Override
    public void onClick(View v) {
        // Logout clears the stored cookie before opening LoginActivity and finishing this screen.
        // Add opens AddActivity and leaves this screen on the back stack.
        switch (v.getId()) {
            case R.id.rl_logout:
                AppContext.getInstance().clearCookie();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.rl_add:
                Intent intent = new Intent(this,AddActivity.class);
                startActivity(intent);
                break;
        }
    }
}
