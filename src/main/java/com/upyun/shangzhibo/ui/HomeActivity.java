/*
 * Home screen that lists the user's live channels page by page under a header showing the agent,
 * with a button to create a channel. Picking a row stores the ChannelItem in this activity's
 * intent, and checkActivity validates its time window and status before opening LiveActivity2 with
 * an RTMP push URL. init builds the list, runs checkActivity for any channel passed in the
 * launching intent, then starts the first load through the refresh listener. onRefresh resets
 * paging and fetches both the channel page and the agent info, and the response handler appends
 * pages or shows the empty view.
 */
package com.upyun.shangzhibo.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.upyun.shangzhibo.AppContext;
import com.upyun.shangzhibo.Global;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.adapter.ChannelAdapter2;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.ChannelItems;
import com.upyun.shangzhibo.business.Business;
import com.upyun.shangzhibo.net.LiveApi;
import com.upyun.shangzhibo.ui.base.BaseActivity;
import com.upyun.shangzhibo.util.GsonUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    private EasyRecyclerView channellist;
    private ChannelAdapter2 adapter;
    private HeadView headView;
    /**
     * The next page to request, 20 channels per page; it resets to 1 on refresh and goes up by one
     * after each non-empty page.
     */
    private int page = 1;
    private View btn_create;
    private View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        btn_create = findViewById(R.id.btn_create);
        empty = findViewById(R.id.empty);
        channellist = findViewById(R.id.channellist);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The click listener is set again on every start, which replaces the previous one.
        btn_create.setOnClickListener(view -> startActivity(new Intent(HomeActivity.this, AddActivity.class)));
    }

    private void init() {
        adapter = new ChannelAdapter2(this);
        channellist.setLayoutManager(new LinearLayoutManager(this));
        // The header's logout icon opens a confirmation dialog, not an immediate logout.
        headView = new HeadView(() -> showLogoutDialog());
        adapter.addHeader(headView);
        adapter.setOnItemClickListener(position -> {
            getIntent().putExtra("activity", adapter.getItem(position));
            checkActivity();
        });
        channellist.setAdapter(adapter);
        channellist.setRefreshListener(() -> onRefresh());
        channellist.setRefreshingColor(getResources().getColor(R.color.orange), getResources().getColor(R.color.green),
                getResources().getColor(R.color.pink));
        RxPermissions rxPermissions = new RxPermissions(this); // where this is an Activity or Fragment instance
        rxPermissions
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe(aBoolean -> {
                });

        checkActivity();

        // Shows the refresh spinner and calls the refresh listener, which fetches page 1 and the
        // agent info.
        channellist.setRefreshing(true, true);
    }

    private void initMineInfo() {
        Business.Instance.mineInfo()
                .subscribe(agent -> {
                    headView.updateAgent(agent);
                    // Sub-agents cannot create channels, so the create button is hidden; nothing
                    // in this screen shows it again.
                    if (agent.getSubAgent() != null && agent.getSubAgent()) {
                        btn_create.setVisibility(View.GONE);
                    }
                }, e -> {
                    // A failed agent request leaves the header as it was and only shows a toast.
                    toastShort("请求失败，请检查网络");
                    e.printStackTrace();
                });
    }

    private void loadData() {
        LiveApi.getLiveChannelList("", page, 20, responseHandler);
    }

    /**
     * Setting page to 1 makes the next successful response clear the adapter before adding rows.
     */
    private void onRefresh() {
        page = 1;
        loadData();
        initMineInfo();
    }

    /**
     * state becomes 1 only when the current time is strictly after the start and before the end; a
     * parse failure leaves it at 0, and the channel is rejected.
     */
    private void checkActivity() {
        ChannelItem item = (ChannelItem) getIntent().getSerializableExtra("activity");

        if (item == null) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));

        Date startDate;
        int state = 0;
        try {
            startDate = format.parse(item.getStartedAt());
            Date endDate = format.parse(item.getEndedAt());
            Date now = new Date();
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
            toastShort("该频道未开始或者已结束，无法进行直播!");
            return;
        }

        if (!item.getStatus().equals("enabled")) {
            toastShort("错误，直播活动未开启。");
            return;
        }

        Log.e("test", item.getPushDomain() + " " + item.getApp() + " " + item.getStream());

        String url = "rtmp://" + item.getPushDomain() + File.separator
                + item.getApp() + File.separator + item.getStream();
        Log.e("test", "url:" + url);
        Intent intent = new Intent(HomeActivity.this, LiveActivity2.class);
        intent.putExtra("push_url", url);
        intent.putExtra(LiveActivity2.CHANNEL_ID, item.getId());
        intent.putExtra(LiveActivity2.CHANNEL_NAME, item.getName());
        intent.putExtra(LiveActivity2.CHANNEL_SHARE, item.getTemplate().getShare());
        intent.putExtra(LiveActivity2.CHANNEL, item);
        Global.LiveChannel = item;
        startActivity(intent);
    }

    /**
     * A null body is treated like an empty result. For example, with page 1 and 20 items returned,
     * the adapter is cleared and filled and page becomes 2; if page 2 then comes back empty, page
     * stays 2 and an empty list is added.
     */
    private AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            ChannelItems items = null;
            if (body != null) {
                String data = new String(body);
                Log.d(TAG, "data: " + data);
                items = GsonUtil.parseJsonObj(data, ChannelItems.class);
            }

            // The copy exists because the lambda needs an effectively final variable, and items is
            // reassigned above.
            ChannelItems finalItems = items;
            runOnUiThread(() -> {
                channellist.setRefreshing(false);
                if (finalItems != null && finalItems.getItems() != null && finalItems.getItems().size() != 0) {
                    if (page == 1) {
                        adapter.clear();
                    }
                    page++;
                    // The load-more footer calls loadData, which requests the already incremented
                    // page.
                    adapter.setMore(R.layout.layout_list_load_more, () -> loadData());
                    adapter.setNoMore(R.layout.layout_list_no_more);
                    empty.setVisibility(View.GONE);
                    channellist.setVisibility(View.VISIBLE);
                    adapter.addAll(finalItems.getItems());
                } else if (page == 1) {
                    empty.setVisibility(View.VISIBLE);
                    channellist.setVisibility(View.GONE);
                } else {
                    adapter.addAll(new ArrayList<>());
                }
            });
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // All failure handling runs on the UI thread, and the spinner stops before any message
            // is shown.
            runOnUiThread(() -> {
                channellist.setRefreshing(false);
                if (body != null) {
                    String response = new String(body);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jobj = new JSONObject(response);
                            int status = jobj.optInt("status", -1);
                            // A 401 status means the session has expired: the user is sent to
                            // LoginActivity and this screen is finished.
                            if (status == 401) {
                                toastShort("登录会话已过期,请重新登录");
                                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        toastShort("获取活动列表失败: " + response);
                    } else {
                        toastShort("请求失败，请检查网络");
                    }
                } else {
                    toastShort("请求失败，请检查网络");
                }
            });
        }
    };

    private void showLogoutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown and would override earlier content.
        dialog.show();

        View inflate = getLayoutInflater().inflate(R.layout.dialog_logout, null);
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(view -> dialog.dismiss());
        inflate.findViewById(R.id.tv_logout).setOnClickListener(view -> {
            dialog.dismiss();
            logout();
        });
        Window window = dialog.getWindow();
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
        // background is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setGravity(Gravity.CENTER);
        window.setContentView(inflate);
    }

    /**
     * Clears the stored cookie so the next screen starts without the old session, then opens
     * LoginActivity and finishes this screen.
     */
    private void logout() {
        AppContext.getInstance().clearCookie();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
