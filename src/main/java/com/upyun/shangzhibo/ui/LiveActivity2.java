/*
 * Runs the broadcaster's live screen: a camera preview that becomes an RTMP push, with controls
 * for microphone, torch, camera flip, beauty levels, resolution, bitrate and frame rate, plus a
 * comment list and a banner for viewers entering. onCreate builds the layout and the
 * V2TXLivePusher through initView, unless the screen must first rotate, in which case
 * onConfigurationChanged builds them; the pusher object is created once and reused on every
 * rebuild. The start button checks the record-audio permission, fetches the account through
 * Business, starts the push, and only then applies the encoder settings and subscribes to recent
 * comments and then to the live notification stream. Incoming comments are buffered in
 * mCacheComments and flushed into the list by a one-second timer, while entry events rotate
 * through two text lines with a queue for overflow. finishLive stops the push; onDestroy releases
 * the camera, the microphone and the stored subscriptions.
 */
package com.upyun.shangzhibo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.live2.impl.V2TXLivePusherImpl;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.upyun.shangzhibo.AppContext;
import com.upyun.shangzhibo.Global;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.Agent;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.bean.Comment;
import com.upyun.shangzhibo.bean.EnterEvent;
import com.upyun.shangzhibo.bean.Share;
import com.upyun.shangzhibo.business.Business;
import com.upyun.shangzhibo.ui.adapter.CommentAdapter;
import com.upyun.shangzhibo.ui.base.BaseActivity;
import com.upyun.shangzhibo.util.UIUtils;
import com.upyun.shangzhibo.util.Util;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Serves as the click listener for most controls, dispatched by view id in onClick, and as a
 * CustomAdapt, so the screen-size adaptation library scales the layout by the axis that
 * isBaseOnWidth picks.
 */
public class LiveActivity2 extends BaseActivity implements View.OnClickListener, CustomAdapt {

    /**
     * Render target handed to the pusher; initView rebinds it to the new layout's view each time
     * the layout is rebuilt.
     */
    TXCloudVideoView cameraView;

    private static final String TAG = "LiveActivity";
    /**
     * Intent extra keys; onCreate reads the push address, channel name and channel id under these
     * names.
     */
    public static final String PUSH_URL = "push_url";
    public static String CHANNEL_NAME = "CHANNEL_NAME";
    public static String CHANNEL_ID = "CHANNEL_ID";
    public static String CHANNEL = "CHANNEL";
    public static String CHANNEL_SHARE = "CHANNEL_SHARE";
    /**
     * Upper bound on rows kept in the comment list; refreshList trims the adapter back to this
     * count after each flush.
     */
    private static final int MAX_COMMENT_SIZE = 100;

    /**
     * RTMP address passed unchanged to mLivePusher.startPush when the user starts broadcasting.
     */
    private String pushUrl = "";
    private String channelName;
    private TextView channelNameTv;

    private TextView mStartTV;
    private Chronometer timerChron;
    private View mic, flash, flip_camera, beauty, finish, close, setting;
    private ImageView share;

    private TextView txt_notify;
    private TextView txt_notify2;
    private EditText edit_comment;
    private ImageView img_comment_switch;
    private RecyclerView list_comment;
    private SmartRefreshLayout srl_refresh;

    private ImageView img_mic;
    private ImageView img_beauty;
    private ImageView img_flash;

    private TextView push_tip;

    private CommentAdapter mCommentAdapter;
    /**
     * Approved comments that arrived since the last one-second flush; refreshList moves them into
     * the adapter and clears the list.
     */
    private LinkedList<Comment> mCacheComments = new LinkedList<>();
    /**
     * Entry events waiting while both banner lines are busy; showEnterEvent drains it one event
     * every three seconds, and finishLive empties it.
     */
    private LinkedList<EnterEvent> mCacheEnterEvents = new LinkedList<>();
    private LinearLayoutManager mManager;
    /**
     * Holds whichever subscription was assigned last (the account lookup in startPush, then the
     * notification stream in initNotify), so onDestroy disposes only that one.
     */
    private Disposable mNotifyDisposable;
    /**
     * Non-null exactly while the one-second flush interval is running; startCommentTimer uses that
     * to avoid starting a second interval.
     */
    private Disposable mCommentTimer;
    /**
     * Channel id from the intent; every Business call for comments, notifications and the entry
     * switch is keyed by it, and shareURL is built from it.
     */
    private String mId;

    private View view_edit_comment;
    private View view_preview;
    private View view_live;

    /**
     * True means the microphone is off; startPush reads it to decide whether to open the
     * microphone, so a mute chosen before the push carries into it.
     */
    private boolean isSilence = false; //静音
    private boolean isFlash = false;//闪光灯

    /**
     * Created once in initView and kept across layout rebuilds, so the observer is registered only
     * once per activity.
     */
    private V2TXLivePusher mLivePusher;

    /**
     * Applied on every initView; the mirror value is applied in updateVideoParams once the push is
     * running.
     */
    private V2TXLiveDef.V2TXLiveAudioQuality mAudioQuality = V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityDefault;
    private V2TXLiveDef.V2TXLiveRotation mRotationFlag = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0;
    private V2TXLiveDef.V2TXLiveMirrorType mMirrorFlag = V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeAuto;

    /**
     * Chosen resolution; it reaches the encoder only through updateVideoParams, which runs when
     * the push starts or the bitrate changes.
     */
    private V2TXLiveDef.V2TXLiveVideoResolution mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540;

    /**
     * Slider values for the three beauty effects; the SDK receives each divided by 10, so 54
     * becomes 5.4, while the dialogs display 54 * 100 / 90 = 60%.
     */
    private int beautyLevel = 54;
    private int whitenessLevel = 54;
    private int ruddyLevel = 54;

    /**
     * Target bitrate in bits per second; dialogs and the encoder work in kbps, so 1200000 is shown
     * and sent as 1200.
     */
    private int BITRATE = 1200000;
    /**
     * Frame rate picked in the frame-rate dialog (24, 25 or 30); only updateVideoParams hands it
     * to the encoder.
     */
    private int FPS = 30;

    /**
     * Viewer page address built in onCreate from the channel id; the copy button and the share
     * request use it.
     */
    private String shareURL;
    /**
     * Blinks the red point every half second while the push runs.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the loop, so clearing pushStart stops the blinking
            // at the next tick and leaves the point in its current visibility.
            if (!pushStart) return;
            redPoint.setVisibility(redPoint.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            redPoint.postDelayed(this, 500);
        }
    };
    /**
     * Blinking indicator looked up again on each initView so that the runnable always toggles the
     * current layout's view.
     */
    private View redPoint;
    /**
     * Set only after a successful startPush and cleared by finishLive; it blocks layout rebuilds
     * on rotation, changes what the settings dialog offers and makes Back ask for confirmation.
     */
    private boolean pushStart;
    /**
     * Kept as a field so the share buttons, routed through onClick, can close the dialog they came
     * from.
     */
    private Dialog mShareDialog;

    /**
     * Reads the intent extras, then either inflates the screen right away or first requests a
     * portrait rotation for a portrait-mode channel.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushUrl = getIntent().getStringExtra(LiveActivity2.PUSH_URL);
        mId = getIntent().getStringExtra(CHANNEL_ID);
        // The viewer address ends in the channel id, so a missing CHANNEL_ID extra gives an
        // address ending in "null".
        shareURL = "http://watch-host.example/watch/" + mId;
        channelName = getIntent().getStringExtra(LiveActivity2.CHANNEL_NAME);
        Log.i(TAG, "pushUrl:" + pushUrl);
        // Compares the channel's mode in the global channel state with ChannelItem.MODE_VERTICAL;
        // any other mode keeps whatever orientation the screen has.
        boolean orientationIsPortrait = TextUtils.equals(Global.LiveChannel.getMode(), ChannelItem.MODE_VERTICAL);
        // Portrait channels on a landscape screen only request the orientation here and do not
        // inflate a layout; in that case the layout and pusher are built in onConfigurationChanged
        // once the orientation switches.
        if (orientationIsPortrait && !orientationIsPortrait()) {
            changeOrientation(Configuration.ORIENTATION_PORTRAIT);
        } else {
            setContentView(R.layout.activity_live2);
            initView();
        }
    }


    /**
     * Binds every view of the freshly inflated layout, wires the listeners, creates the pusher on
     * the first call and reapplies the camera, audio and beauty settings from the fields. It runs
     * again after each rotation that happens before the push, so everything set here must come
     * from fields and not from the old views.
     */
    @SuppressLint("CheckResult")
    private void initView() {
        channelNameTv = findViewById(R.id.tv_channel_name);
        channelNameTv.setText(channelName);
        redPoint = findViewById(R.id.iv_red_point);
        timerChron = findViewById(R.id.chro_timer);
        // The prefix is computed once, in minutes since the chronometer's base, and is not
        // refreshed later; with the base set at inflation it is 0, giving "00:%s", which the
        // Chronometer fills with its MM:SS text.
        int time = (int) ((SystemClock.elapsedRealtime() - timerChron.getBase()) / 1000 / 60);
        timerChron.setFormat("0" + String.valueOf(time) + ":%s");
        view_preview = findViewById(R.id.view_preview);
        view_live = findViewById(R.id.view_live);
        mic = findViewById(R.id.mic);
        img_mic = findViewById(R.id.img_mic);
        // Selected means the microphone is on, the inverse of isSilence; reInitViewData restores
        // it after a rebuild.
        img_mic.setSelected(true);
        flash = findViewById(R.id.flash);
        img_flash = findViewById(R.id.img_flash);
        img_flash.setSelected(false);
        beauty = findViewById(R.id.beauty);
        img_beauty = findViewById(R.id.img_beauty);
        share = findViewById(R.id.share);
        flip_camera = findViewById(R.id.flip_camera);
        img_comment_switch = findViewById(R.id.img_comment_switch);
        // Selected means comments are shown; showComment ignores comments while it is cleared.
        img_comment_switch.setSelected(true);
        finish = findViewById(R.id.finish);
        close = findViewById(R.id.close);
        setting = findViewById(R.id.setting);
        srl_refresh = findViewById(R.id.srl_refresh);
        list_comment = findViewById(R.id.list_comment);
        txt_notify = findViewById(R.id.txt_notify);
        txt_notify2 = findViewById(R.id.txt_notify2);
        edit_comment = findViewById(R.id.edit_comment);

        mic.setOnClickListener(this);
        flash.setOnClickListener(this);
        share.setOnClickListener(this);
        View share2 = findViewById(R.id.share_2);
        share2.setOnClickListener(this);

        flip_camera.setOnClickListener(this);
        View flip_camera2 = findViewById(R.id.flip_camera_2);
        flip_camera2.setOnClickListener(this);

        // Closes without confirmation; onDestroy then stops the camera, the microphone and any
        // running push.
        close.setOnClickListener((v) -> {
            finish();
        });
        finish.setOnClickListener(this);

        img_comment_switch.setOnClickListener(this);
        setting.setOnClickListener(this);
        View setting2 = findViewById(R.id.setting2);
        setting2.setOnClickListener(this);

        beauty.setOnClickListener(this);
        View beauty2 = findViewById(R.id.beauty_2);
        beauty2.setOnClickListener(this);
        View resolution = findViewById(R.id.resolution);
        resolution.setOnClickListener(view -> {
            showResolutionDialog();
        });

        mStartTV = findViewById(R.id.tv_start);
        mStartTV.setOnClickListener(this);
        push_tip = findViewById(R.id.push_tip);

        View bitrate = findViewById(R.id.bitrate);
        bitrate.setOnClickListener((v) -> showBitrateSetting());

        View fps = findViewById(R.id.framerate);
        fps.setOnClickListener((v) -> showFramerateSetting());

        View enter_notify_setting = findViewById(R.id.enter_notify);
        enter_notify_setting.setOnClickListener((v) -> showEnterNotifyDialog());

        // Only the IME send action posts a comment; other actions return false and keep their
        // default behaviour.
        edit_comment.setOnEditorActionListener((textView, id, present) -> {
            Log.i("comment", "actionId=" + id);
            if (id == EditorInfo.IME_ACTION_SEND) {
                sendComment();
                return true;
            }
            return false;
        });

        View viewTv = findViewById(R.id.btn_comment);
        // view_edit_comment is assigned a few lines further down, but the lambda reads the field
        // on click, by which point it is set.
        viewTv.setOnClickListener(v -> {
            view_edit_comment.setVisibility(View.VISIBLE);
            edit_comment.requestFocus();
            showKeyboard(edit_comment);
        });

        view_edit_comment = findViewById(R.id.view_edit_comment);
        View cancel = findViewById(R.id.cancel_edit_comment);
        cancel.setOnClickListener((v) -> {
            hideKeyboard(edit_comment);
            view_edit_comment.setVisibility(View.GONE);
        });

        cameraView = findViewById(R.id.glsurfaceview_camera);
        // The pusher survives layout rebuilds, so creation and observer registration happen only
        // on the first initView; later calls only rebind the render view and restart the camera.
        if (mLivePusher == null) {
            mLivePusher = new V2TXLivePusherImpl(this, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTMP);
            mLivePusher.setObserver(new V2TXLivePusherObserver() {

                @Override
                public void onError(int code, String s, Bundle extraInfo) {
                    super.onError(code, s, extraInfo);
                    Log.i("push", "onError code" + code);
                    Log.i("push", "onError msg" + s);
                    // Any SDK error stops the push through finishLive and then offers a dialog
                    // whose confirm button closes the activity.
                    toastLong("推流异常" + code + ":" + s);
                    finishLive();
                    showPushTipDialog();
                }

                @Override
                public void onWarning(int code, String s, Bundle extraInfo) {
                    super.onWarning(code, s, extraInfo);
                    // 1101: network busy
                    if (code == 1101) {
                        toastLong("网络状态不佳，请检查网络");
                    }
                    Log.i("push", "onWarning code" + code);
                    Log.i("push", "onWarning msg" + s);
                }

                @Override
                public void onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus status, String s, Bundle bundle) {
                    super.onPushStatusUpdate(status, s, bundle);
                    Log.i("push", "onPushStatusUpdate msg" + s);
                    Log.i("push", "onPushStatusUpdate status" + status);
                    // Reconnecting only shows a toast; a disconnect shows the same closing dialog
                    // as an error, but here the push is not stopped first.
                    if (status == V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusReconnecting) {
                        toastShort("正在重连服务器,请检查网络");
                    } else if (status == V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusDisconnected) {
                        showPushTipDialog();
                    }
                }

                @Override
                public void onStatisticsUpdate(V2TXLiveDef.V2TXLivePusherStatistics statistics) {
                    super.onStatisticsUpdate(statistics);
                    // Live figures from the SDK, read once a second by the bitrate and settings
                    // dialogs while they are open.
                    realFPS = statistics.fps;
                    realBitrate = statistics.videoBitrate;
                }
            });
        }
        // These run on every initView, so after a rotation the new render view shows the camera
        // with the user's current audio quality and beauty levels.
        mLivePusher.setAudioQuality(mAudioQuality);
        mLivePusher.setRenderView(cameraView);
        mLivePusher.startCamera(false);
        // Levels are stored on a 0-based slider scale and divided by 10 for the SDK, matching
        // onBeautyLevelChange and its siblings.
        mLivePusher.getBeautyManager().setBeautyStyle(1);
        mLivePusher.getBeautyManager().setBeautyLevel(beautyLevel / 10f);
        mLivePusher.getBeautyManager().setWhitenessLevel(whitenessLevel / 10f);
        mLivePusher.getBeautyManager().setRuddyLevel(ruddyLevel / 10f);

        // Pulling down asks for comments older than the first one shown, through
        // loadHistoryComment.
        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                loadHistoryComment();
            }
        });

        TextView commentType = findViewById(R.id.comment_type);
        // Switches the adapter between all comments and one type, and sets the label according to
        // isShowAll; with no adapter (comments off or nothing loaded yet) the tap does nothing.
        commentType.setOnClickListener(v -> {
            CommentAdapter commentAdapter = mCommentAdapter;
            if (commentAdapter != null) {
                commentAdapter.toggleCommentType();
                if (commentAdapter.isShowAll())
                    commentType.setText("问题");
                else
                    commentType.setText("全部");
            }
        });
    }

    /**
     * Bottom or side sheet offering three resolutions for each orientation; the current one is
     * highlighted in the current orientation's column, and a pick stores the resolution and
     * requests the matching orientation.
     */
    private void showResolutionDialog() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_resolution);
        TextView r360_v = dialog.findViewById(R.id.resolution_360_v);
        TextView r540_v = dialog.findViewById(R.id.resolution_540_v);
        TextView r720_v = dialog.findViewById(R.id.resolution_720_v);
        TextView r360_h = dialog.findViewById(R.id.resolution_360_h);
        TextView r540_h = dialog.findViewById(R.id.resolution_540_h);
        TextView r720_h = dialog.findViewById(R.id.resolution_720_h);
        // Only the column for the current orientation gets a highlight; the other column is all
        // white because the stored resolution does not say which orientation it was chosen for.
        if (orientationIsPortrait()) {
            r360_h.setTextColor(getResources().getColor(R.color.white));
            r540_h.setTextColor(getResources().getColor(R.color.white));
            r720_h.setTextColor(getResources().getColor(R.color.white));
            if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360) {
                r360_v.setTextColor(Color.parseColor("#1890FF"));
                r540_v.setTextColor(getResources().getColor(R.color.white));
                r720_v.setTextColor(getResources().getColor(R.color.white));
            } else if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540) {
                r360_v.setTextColor(getResources().getColor(R.color.white));
                r540_v.setTextColor(Color.parseColor("#1890FF"));
                r720_v.setTextColor(getResources().getColor(R.color.white));
            } else {
                r360_v.setTextColor(getResources().getColor(R.color.white));
                r540_v.setTextColor(getResources().getColor(R.color.white));
                r720_v.setTextColor(Color.parseColor("#1890FF"));
            }
        } else {
            r360_v.setTextColor(getResources().getColor(R.color.white));
            r540_v.setTextColor(getResources().getColor(R.color.white));
            r720_v.setTextColor(getResources().getColor(R.color.white));
            if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360) {
                r360_h.setTextColor(Color.parseColor("#1890FF"));
                r540_h.setTextColor(getResources().getColor(R.color.white));
                r720_h.setTextColor(getResources().getColor(R.color.white));
            } else if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540) {
                r360_h.setTextColor(getResources().getColor(R.color.white));
                r540_h.setTextColor(Color.parseColor("#1890FF"));
                r720_h.setTextColor(getResources().getColor(R.color.white));
            } else {
                r360_h.setTextColor(getResources().getColor(R.color.white));
                r540_h.setTextColor(getResources().getColor(R.color.white));
                r720_h.setTextColor(Color.parseColor("#1890FF"));
            }
        }
        // Each choice stores mResolution before requesting the orientation, so the rebuild in
        // onConfigurationChanged and the later updateVideoParams see the new value.
        r360_v.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360;
            changeOrientation(Configuration.ORIENTATION_PORTRAIT);
            dialog.dismiss();
        });
        r540_v.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540;
            changeOrientation(Configuration.ORIENTATION_PORTRAIT);
            dialog.dismiss();
        });
        r720_v.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720;
            changeOrientation(Configuration.ORIENTATION_PORTRAIT);
            dialog.dismiss();
        });
        r360_h.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360;
            changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            dialog.dismiss();
        });
        r540_h.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540;
            changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            dialog.dismiss();
        });
        r720_h.setOnClickListener(view -> {
            mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720;
            changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Requests a new orientation unless the current configuration's orientation already equals the
     * given value; an actual rotation then arrives in onConfigurationChanged.
     */
    private void changeOrientation(int orientation) {
        if (getResources().getConfiguration().orientation == orientation) {
            return;
        }
        Log.i(TAG, "changeOrientation =" + orientation);
        setRequestedOrientation(orientation);
    }

    /**
     * Rebuilds the whole screen on a rotation unless the push is running, in which case the
     * existing layout and pusher are kept as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, " -- onConfigurationChanged:" + newConfig.orientation);
        // While pushing, a rebuild would rebind the render view and restart the camera, so
        // rotations are ignored.
        if (isPushStart()) {
            return;
        }
        Log.i(TAG, " -- onConfigurationChanged resetContentView");
        setContentView(R.layout.activity_live2);
        initView();
        reInitViewData();
    }

    /**
     * initView resets the mic and torch icons; this puts the mic icon back in line with isSilence
     * and the torch flag in line with its now-off icon.
     */
    private void reInitViewData() {
        img_mic.setSelected(!isSilence);
        isFlash = false;
        img_flash.setSelected(false);
    }

    private boolean orientationIsPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Three sliders for beauty, whiteness and ruddiness; the labels follow each drag, but the
     * pusher is updated only when the finger lifts.
     */
    private void showBeautyDialog() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_beauty);
        TextView txt_beauty = dialog.findViewById(R.id.txt_beauty);
        // Percent text is progress * 100 / 90 with integer division, so a progress of 54 shows 60%
        // and 90 shows 100%.
        txt_beauty.setText(beautyLevel * 100 / 90 + "%");
        SeekBar beautySeekBar = dialog.findViewById(R.id.beauty_seekbar);
        beautySeekBar.setProgress(beautyLevel);
        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txt_beauty.setText(progress * 100 / 90 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txt_beauty.setText(seekBar.getProgress() * 100 / 90 + "%");
                // Applying on release keeps the SDK from being called for every step of a drag.
                onBeautyLevelChange(seekBar.getProgress());
            }
        });
        TextView txt_whiteness = dialog.findViewById(R.id.txt_whiteness);
        txt_whiteness.setText(whitenessLevel * 100 / 90 + "%");
        SeekBar whitenessSeekBar = dialog.findViewById(R.id.whiteness_seekbar);
        whitenessSeekBar.setProgress(whitenessLevel);
        whitenessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txt_whiteness.setText(progress * 100 / 90 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txt_whiteness.setText(seekBar.getProgress() * 100 / 90 + "%");
                onWhitenessLevelChange(seekBar.getProgress());
            }
        });
        TextView txt_ruddy = dialog.findViewById(R.id.txt_ruddy);
        txt_ruddy.setText(ruddyLevel * 100 / 90 + "%");
        SeekBar ruddySeekBar = dialog.findViewById(R.id.ruddy_seekbar);
        ruddySeekBar.setProgress(ruddyLevel);
        ruddySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txt_ruddy.setText(progress * 100 / 90 + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txt_ruddy.setText(seekBar.getProgress() * 100 / 90 + "%");
                onRuddyLevelChange(seekBar.getProgress());
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Stores the slider value so later rebuilds and dialogs reuse it, then passes value / 10 to
     * the pusher (for example 72 becomes 7.2).
     */
    private void onBeautyLevelChange(int progress) {
        Log.i("Beauty", "onBeautyLevelChange = " + progress);
        beautyLevel = progress;
        mLivePusher.getBeautyManager().setBeautyLevel(progress / 10f);
    }

    private void onWhitenessLevelChange(int progress) {
        Log.i("Beauty", "onWhitenessLevelChange = " + progress);
        whitenessLevel = progress;
        mLivePusher.getBeautyManager().setWhitenessLevel(progress / 10f);
    }

    private void onRuddyLevelChange(int progress) {
        Log.i("Beauty", "onRuddyLevelChange = " + progress);
        ruddyLevel = progress;
        mLivePusher.getBeautyManager().setRuddyLevel(progress / 10f);
    }

    /**
     * Latest video bitrate from onStatisticsUpdate, shown with a kbps suffix.
     */
    private int realBitrate;

    /**
     * Re-posts itself each second and refreshes the live figure while the dialog is showing; the
     * first run after dismissal stops the chain.
     */
    private void updateBitrate(TextView txt_bitrate_real, Dialog dialog) {
        txt_bitrate_real.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    txt_bitrate_real.setText(realBitrate + " kbps");
                    updateBitrate(txt_bitrate_real, dialog);
                }
            }
        }, 1000);
    }

    /**
     * Shows the target bitrate and, refreshed every second, the live one; releasing the slider
     * changes the target and pushes it to the encoder if streaming.
     */
    private void showBitrateSetting() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_bitrate);
        TextView txt_bitrate = dialog.findViewById(R.id.txt_bitrate);
        txt_bitrate.setText(BITRATE / 1000 + " kbps");
        TextView txt_bitrate_real = dialog.findViewById(R.id.txt_bitrate_real);
        txt_bitrate_real.setText(realBitrate + " kbps");
        updateBitrate(txt_bitrate_real, dialog);
        SeekBar bar = dialog.findViewById(R.id.bitrate_seekbar);
        // Slider steps are 100 kbps starting at 800: 1200000 / 1000 / 100 - 8 = 4, and progress 4
        // maps back to (4 + 8) * 100 = 1200 kbps.
        bar.setProgress(BITRATE / 1000 / 100 - 8);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txt_bitrate.setText((progress + 8) * 100 + " kbps");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts the slider position to kbps for the label and multiplies by 1000
                // because BITRATE is held in bits per second.
                int bitrate = (seekBar.getProgress() + 8) * 100;
                txt_bitrate.setText(bitrate + " kbps");
                onBitrateChange(bitrate * 1000);
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Unlike the frame rate and resolution dialogs, this applies at once, since updateVideoParams
     * runs here and takes effect when the push is active.
     */
    private void onBitrateChange(int bitrate) {
        this.BITRATE = bitrate;
        updateVideoParams();
    }

    /**
     * Picks 24, 25 or 30 fps, highlighting the current one; any stored value other than 30 or 25
     * highlights 24.
     */
    private void showFramerateSetting() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_fps);
        TextView fps_24 = dialog.findViewById(R.id.fps24);
        TextView fps_25 = dialog.findViewById(R.id.fps25);
        TextView fps_30 = dialog.findViewById(R.id.fps30);
        if (FPS == 30) {
            fps_30.setTextColor(Color.parseColor("#1890FF"));
            fps_25.setTextColor(getResources().getColor(R.color.white));
            fps_24.setTextColor(getResources().getColor(R.color.white));
        } else if (FPS == 25) {
            fps_30.setTextColor(getResources().getColor(R.color.white));
            fps_25.setTextColor(Color.parseColor("#1890FF"));
            fps_24.setTextColor(getResources().getColor(R.color.white));
        } else {
            fps_30.setTextColor(getResources().getColor(R.color.white));
            fps_25.setTextColor(getResources().getColor(R.color.white));
            fps_24.setTextColor(Color.parseColor("#1890FF"));
        }
        // Only the field changes here; the encoder gets the new rate at the next updateVideoParams
        // call, at push start or on a bitrate change.
        fps_24.setOnClickListener((view -> {
            FPS = 24;
            dialog.dismiss();
        }));
        fps_25.setOnClickListener((view -> {
            FPS = 25;
            dialog.dismiss();
        }));
        fps_30.setOnClickListener((view -> {
            FPS = 30;
            dialog.dismiss();
        }));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Looks up the account and, on success, starts the comment chain; on failure it tries again
     * after five seconds, repeating until a lookup succeeds.
     */
    private void initMineInfo() {
        mNotifyDisposable = Business.Instance.mineInfo().subscribe(new Consumer<Agent>() {
            @Override
            public void accept(Agent agent) throws Exception {
                initComment();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // Posted on view_live, so the retry runs on the main thread.
                view_live.postDelayed(() -> {
                    initMineInfo();
                }, 5000);
            }
        });
    }

    /**
     * Loads the latest comments into the list and then opens the notification stream; a failed
     * load still opens the stream so new comments keep arriving.
     */
    private void initComment() {
        Business.Instance.recentComment(mId, null).subscribe(new Consumer<List<Comment>>() {
            @Override
            public void accept(List<Comment> comments) throws Exception {
                recentComment(comments);
                initNotify();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                toastShort(getString(R.string.get_activity_recent_comment_fail));
                throwable.printStackTrace();
                initNotify();
            }
        });
    }

    /**
     * Subscribes to the channel's notification stream, whose items each carry a comment and an
     * entry event, either of which may be null and is then skipped.
     */
    private void initNotify() {
        mNotifyDisposable = Business.Instance.getActivityNotify(mId)
                .subscribe(new Consumer<Pair<Comment, EnterEvent>>() {
                    @Override
                    public void accept(Pair<Comment, EnterEvent> commentEnterEventPair) throws Exception {
                        showComment(commentEnterEventPair.first);
                        showEnterEvent(commentEnterEventPair.second);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastShort(getString(R.string.get_activity_comment_fail) + "：" + throwable.getMessage());
                        // On a stream error the switch icon is cleared, so showComment will ignore
                        // comments, and the field is emptied so onDestroy has nothing of it to
                        // dispose.
                        img_comment_switch.setSelected(false);
                        mNotifyDisposable = null;
                    }
                });
    }

    /**
     * Asks for comments before the first one in the adapter, or the latest ones when there is no
     * adapter, and ends the refresh animation on both success and failure.
     */
    private void loadHistoryComment() {
        Comment in = null;
        if (mCommentAdapter != null) {
            in = mCommentAdapter.firstComment();
        }
        Business.Instance.recentComment(mId, in).subscribe(new Consumer<List<Comment>>() {
            @Override
            public void accept(List<Comment> comments) throws Exception {
                srl_refresh.finishRefresh();
                recentComment(comments);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                srl_refresh.finishRefresh();
                toastShort(getString(R.string.get_activity_recent_comment_fail));
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Either creates the adapter and list from a first page of comments or hands an older page to
     * the adapter.
     */
    private void recentComment(List<Comment> comments) {
        // An empty page while the list already has rows means there is nothing older, so the user
        // is told and the adapter is left unchanged.
        if (mCommentAdapter != null && mCommentAdapter.getItemCount() > 0 && (comments == null || comments.size() == 0)) {
            toastShort("没有更多了");
            return;
        }

        if (mCommentAdapter == null) {
            List<Comment> commentList = new LinkedList<>(comments);
            mCommentAdapter = new CommentAdapter(this, commentList);
            mManager = new LinearLayoutManager(this);
            // Stacking from the end keeps the newest comments at the bottom, next to the input,
            // even when the list is short.
            mManager.setStackFromEnd(true);
            list_comment.setLayoutManager(mManager);
            list_comment.setAdapter(mCommentAdapter);
            list_comment.setVisibility(View.VISIBLE);
        } else {
            mCommentAdapter.addRecentComment(comments);
        }
    }

    /**
     * Turning comments off hides the list, drops the adapter and layout manager and stops the
     * flush timer; turning them on only sets the flag, and the list is rebuilt by the next
     * approved comment in showComment.
     */
    private void switchComment() {
        if (img_comment_switch.isSelected()) {
            img_comment_switch.setSelected(false);
            list_comment.setVisibility(View.GONE);
            mCommentAdapter = null;
            mManager = null;
            if (mCommentTimer != null && !mCommentTimer.isDisposed()) {
                mCommentTimer.dispose();
                mCommentTimer = null;
            }
        } else {
            img_comment_switch.setSelected(true);
        }
    }

    /**
     * Routes one comment from the notification stream: approved comments are queued for the next
     * flush (or start a new list), unapproved ones are withdrawn from the queue or the list.
     */
    private void showComment(Comment comment) {
        if (comment == null)
            return;
        if (img_comment_switch.isSelected()) {
            // Any non-null comment starts the flush timer while comments are on; startCommentTimer
            // ignores the call if the timer already runs.
            startCommentTimer();
        } else {
            return;
        }
        if (mCommentAdapter == null) {
            // With no list yet there is nothing to withdraw, so an unapproved comment is dropped
            // and only an approved one creates the list.
            if (!comment.isPassed()) {
                return;
            }
            List<Comment> comments = new LinkedList<>();
            comments.add(comment);
            mCommentAdapter = new CommentAdapter(this, comments);
            mManager = new LinearLayoutManager(this);
            mManager.setStackFromEnd(true);
            list_comment.setLayoutManager(mManager);
            list_comment.setAdapter(mCommentAdapter);
            list_comment.setVisibility(View.VISIBLE);
        } else {
            if (comment.isPassed()) {
                mCacheComments.add(comment);
            } else {

                // Ids are matched with equals and only when both are non-null; an unapproved
                // comment not found in the queue is removed from the adapter instead.
                boolean isremoved = false;
                for (Iterator<Comment> iterator = mCacheComments.iterator(); iterator.hasNext(); ) {
                    Comment c = iterator.next();
                    if (c.getId() != null && comment.getId() != null
                            && c.getId().equals(comment.getId())) {
                        iterator.remove();
                        isremoved = true;
                        break;
                    }
                }
                if (!isremoved) mCommentAdapter.removeComment(comment);
            }
        }
    }


    /**
     * Shows "nickname 来了" in a two-line banner: txt_notify2 holds the newest entry and txt_notify
     * the one before it, and each entry gets three seconds.
     */
    private void showEnterEvent(EnterEvent enterEvent) {
        if (enterEvent == null) {
            return;
        }

        if (txt_notify.isShown() && txt_notify2.isShown()) {
            // Queue length is capped: events are added while it holds at most 10000, so it stops
            // growing at 10001 and later events are dropped.
            if (mCacheEnterEvents.size() > 10000) {
                return;
            }
            mCacheEnterEvents.add(enterEvent);
            return;
        }

        // When the lower line is busy, its text moves up to the upper line so the new entry can
        // take the lower one.
        if (txt_notify2.isShown()) {
            txt_notify.setText(txt_notify2.getText());
            txt_notify.setVisibility(View.VISIBLE);
        }

        txt_notify2.setText(Html.fromHtml(String.format("<font color='#7DEEFE'>%s</font> <font color='#FFFFFF'>来了</font>", enterEvent.getNickname())));
        txt_notify2.setVisibility(View.VISIBLE);

        // After three seconds: with both lines showing, the older upper line is hidden and the
        // next queued event, if any, is shown; with only the lower one showing, it is hidden.
        txt_notify2.postDelayed(() -> {
            if (txt_notify.isShown() && txt_notify2.isShown()) {
                txt_notify.setVisibility(View.INVISIBLE);
                if (!mCacheEnterEvents.isEmpty()) {
                    showEnterEvent(mCacheEnterEvents.pollFirst());
                }
            } else if (txt_notify2.isShown()) {
                txt_notify2.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * Starts a one-second interval that calls refreshList on the main thread; the null check stops
     * a second interval from starting.
     */
    private void startCommentTimer() {
        if (mCommentTimer != null) {
            return;
        }
        // The ticks are produced on the computation scheduler but observed on the main thread,
        // which refreshList needs because it touches views.
        mCommentTimer = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long time) throws Exception {
                refreshList();
            }
        });
    }

    /**
     * Moves queued comments into the adapter, trims it to MAX_COMMENT_SIZE and redraws; nothing
     * happens while the list is hidden or the queue is empty.
     */
    private void refreshList() {
        if (list_comment.isShown() && !mCacheComments.isEmpty()) {
            // Checked before adding, so the list follows new comments only if the user was already
            // at the bottom and stays put if they scrolled up.
            boolean shouldScrollToBottom = mManager.findLastVisibleItemPosition() == mCommentAdapter.getItemCount() - 1;
            mCommentAdapter.addComment(mCacheComments);
            // Passes the excess over the cap: 95 rows plus 10 queued give 105, so 105 - 100 = 5 is
            // passed to removeComment.
            if (mCommentAdapter.getItemCount() > MAX_COMMENT_SIZE) {
                mCommentAdapter.removeComment(mCommentAdapter.getItemCount() - MAX_COMMENT_SIZE);
            }
            mCacheComments.clear();
            mCommentAdapter.notifyDataSetChanged();
            if (shouldScrollToBottom) {
                list_comment.scrollToPosition(mCommentAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Sends the text for this channel; a blank field only shows a toast, while whitespace-only
     * text is sent.
     */
    private void sendComment() {
        String content = edit_comment.getText().toString();
        if (TextUtils.isEmpty(content)) {
            toastShort(R.string.comment_cant_empty);
            return;
        }
        // The field is cleared before the request finishes, and the failure handler puts the text
        // back so it can be sent again.
        edit_comment.setText("");
        Business.Instance.sendComment(mId, content).subscribe(new Action() {
            @Override
            public void run() throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                toastShort(getString(R.string.comment_send_fail) + "：" + throwable.getMessage());
                edit_comment.setText(content);
            }
        });
        // The keyboard and editor close straight away, without waiting for the request to finish.
        hideKeyboard(edit_comment);
        view_edit_comment.setVisibility(View.GONE);
    }

    /**
     * Static so it needs only the EditText; it does nothing when the input method service is
     * unavailable.
     */
    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The keyboard is requested only if the field actually takes focus.
     */
    public static void showKeyboard(EditText editText) {
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        }
    }

    /**
     * Single dispatcher for the controls registered with this listener, including the buttons of
     * the share dialog and the duplicate ids used by the layout.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mic:
                toggleMic();
                break;
            case R.id.flash:
                toggleFlash();
                break;
            case R.id.flip_camera:
            case R.id.flip_camera_2:
                // Switches to whichever camera is not active now.
                mLivePusher.getDeviceManager().switchCamera(!mLivePusher.getDeviceManager().isFrontCamera());
                break;
            case R.id.img_comment_switch:
                switchComment();
                break;
            case R.id.share_2:
            case R.id.share:
                showShareDialog();
                break;
            case R.id.share_wx_friend:
                dismissShareDialog();
                sendToMM(SendMessageToWX.Req.WXSceneSession);
                break;
            case R.id.share_wx_timeline:
                dismissShareDialog();
                sendToMM(SendMessageToWX.Req.WXSceneTimeline);
                break;
            case R.id.setting:
            case R.id.setting2:
                showConfigDialog();
                break;
            case R.id.finish:
                showFinishLiveDialog();
                break;
            case R.id.beauty:
            case R.id.beauty_2:
                showBeautyDialog();
                break;
            case R.id.share_url_copy:
                dismissShareDialog();
                // Copies shareURL, built from the channel id, and not the link text shown in the
                // share dialog.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("label", shareURL));
                toastShort("分享地址已经复制至剪切板");
                break;
            case R.id.tv_start:
                // Starts at once when recording audio is allowed; otherwise it asks, and only a
                // grant starts the push, while a denial leaves the screen in preview.
                RxPermissions rxPermissions = new RxPermissions(this);
                if (rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
                    startPush();
                } else {
                    toastShort("请授予录音权限");
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe(grant -> {
                        if (grant) {
                            startPush();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Flips the torch flag, passes it to the camera and mirrors it on the icon.
     */
    private void toggleFlash() {
        isFlash = !isFlash;
        mLivePusher.getDeviceManager().enableCameraTorch(isFlash);
        if (isFlash) {
            img_flash.setSelected(true);
        } else {
            img_flash.setSelected(false);
        }
    }

    /**
     * Flips the mute flag and the icon, and switches the microphone only while the push is
     * running; before that the flag is read by startPush.
     */
    private void toggleMic() {
        isSilence = !isSilence;
        if (isSilence) {
            img_mic.setSelected(false);
        } else {
            img_mic.setSelected(true);
        }
        // isPushing returns an int, with 1 meaning a push is running.
        if (mLivePusher != null && mLivePusher.isPushing() == 1) {
            if (isSilence) {
                mLivePusher.stopMicrophone();
            } else {
                mLivePusher.startMicrophone();
            }
        }
    }

    /**
     * Fetches the account first and starts the push only if that succeeds; on success it applies
     * video settings, starts the blink and timer, opens the microphone unless muted and swaps
     * preview controls for live controls.
     */
    private void startPush() {
        mNotifyDisposable = Business.Instance.mineInfo().subscribe(new Consumer<Agent>() {
            @Override
            public void accept(Agent agent) throws Exception {
                // The account reply can arrive after the user has left, so nothing is started for
                // a finishing activity.
                if (isFinishing()) {
                    return;
                }
                try {
                    // A non-zero result is handled as a failure: each failing branch stops the
                    // push through finishLive and returns, and only the -5 branch also offers the
                    // closing dialog.
                    int result = mLivePusher.startPush(pushUrl);
                    Log.i("LiveActivity", "startPush return: " + result);
                    if (result == -5) {
                        Log.i("LiveActivity", "startRTMPPush: license 校验失败");
                        toastShort("license 校验失败");
                        finishLive();
                        showPushTipDialog();
                        return;
                    } else if (result == -6) {
                        toastShort("请求服务器超时,请检查网络");
                        finishLive();
                        return;
                    } else if (result == 1101) {
                        toastShort("网络质量不佳,请检查网络");
                        finishLive();
                        return;
                    } else if (result != 0) {
                        toastShort("推流失败,请重试");
                        finishLive();
                        return;
                    }

                    // Must follow a successful startPush, because updateVideoParams only acts
                    // while isPushing() is 1.
                    updateVideoParams();
                    // The runnable is queued on the main thread, so by the time it runs pushStart
                    // has been set below and the blinking continues.
                    redPoint.post(runnable);
                    timerChron.setBase(SystemClock.elapsedRealtime());
                    timerChron.start();
                    pushStart = true;

                    // The microphone is started only after the push is up, and only if the user
                    // has not muted it.
                    if (!isSilence) {
                        mLivePusher.startMicrophone();
                    }
                    view_preview.setVisibility(View.GONE);
                    view_live.setVisibility(View.VISIBLE);
                    // Comments and the notification stream load once the push runs, so a failed
                    // start, which the user may try again, subscribes to nothing.
                    initComment();
                } catch (Exception e) {
                    // An exception while starting leaves no retry: the push is stopped and the
                    // activity closes.
                    toastShort("推流出现异常,请重试！");
                    finishLive();
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An account lookup failure only reports the error, so the user stays in preview
                // and can press start again.
                throwable.printStackTrace();
                toastShort("网络错误，请重试");
            }
        });
    }

    /**
     * Sends the stored resolution, orientation, bitrate, frame rate and mirror settings to the
     * encoder; it does nothing before a push is running.
     */
    private void updateVideoParams() {
        if (mLivePusher.isPushing() == 1) {
            // The constructor's resolution is replaced two lines below by mResolution.
            V2TXLiveDef.V2TXLiveVideoEncoderParam param =
                    new V2TXLiveDef.V2TXLiveVideoEncoderParam(V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540);
            // The resolution mode follows the screen's current orientation, so a landscape screen
            // sends a landscape frame.
            param.videoResolutionMode = isLandscape()
                    ? V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape
                    : V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait;
            // BITRATE is in bits per second and the encoder parameter takes kbps, so 1200000 is
            // sent as 1200.
            param.videoBitrate = BITRATE / 1000;
            param.videoResolution = mResolution;
            param.videoFps = FPS;
            mLivePusher.setVideoQuality(param);
            mLivePusher.setRenderMirror(mMirrorFlag);
            // Encoder mirroring is switched on for the front camera only and follows whichever
            // camera is active when this runs.
            mLivePusher.setEncoderMirror(mLivePusher.getDeviceManager().isFrontCamera());
        }
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Error dialog whose confirm button stops the push and closes the screen; it is shown with
     * plain show, without the orientation-based sizing of showDialog.
     */
    private void showPushTipDialog() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_push_tip);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.confirm).setOnClickListener(view -> {
            dialog.dismiss();
            finishLive();
            finish();
        });
        dialog.show();
    }

    private boolean isPushStart() {
        return pushStart;
    }

    /**
     * Settings sheet for microphone, torch, viewer-entry notices, resolution, bitrate and frame
     * rate; during a push resolution is read-only and the frame rate row shows the live rate
     * refreshed each second.
     */
    private void showConfigDialog() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_settings_more);
        SwitchButton mic_switch = dialog.findViewById(R.id.mic_switch);
        mic_switch.setChecked(!isSilence);
        mic_switch.setOnClickListener((v) -> toggleMic());
        SwitchButton flash_switch = dialog.findViewById(R.id.flash_switch);
        flash_switch.setChecked(isFlash);
        flash_switch.setOnClickListener((v) -> toggleFlash());
        SwitchButton enter_notify_switch = dialog.findViewById(R.id.enter_notify_switch);
        enter_notify_switch.setChecked(Global.LiveChannel.getTemplate().isAPPEnterSignalEnabled());
        // The global template is updated only after the server accepts the change; a failure shows
        // a toast.
        enter_notify_switch.setOnClickListener((v) -> {
            boolean checked = enter_notify_switch.isChecked();
            Business.Instance.setAppEnterSignalEnabled(mId, checked).subscribe(() -> {
                Global.LiveChannel.getTemplate().setAPPEnterSignalEnabled(checked);
            }, throwable -> {
                toastShort("进场提示请求失败");
            });
        });
        View resolution_more = dialog.findViewById(R.id.resolution_more);
        View view_resolution = dialog.findViewById(R.id.view_resolution);
        // During a push the resolution row shows only the current value and does not open the
        // resolution dialog, and the mic row is made visible.
        if (isPushStart()) {
            resolution_more.setVisibility(View.GONE);
            View view_mic = dialog.findViewById(R.id.view_mic);
            view_mic.setVisibility(View.VISIBLE);
        } else {
            view_resolution.setOnClickListener((v) -> {
                dialog.dismiss();
                showResolutionDialog();
            });
        }
        TextView resolution = dialog.findViewById(R.id.resolution);
        // Width and height are listed in the order of the current orientation, so 960x540 reads
        // "540*960" in portrait and "960*540" in landscape.
        if (orientationIsPortrait()) {
            if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360) {
                resolution.setText("360*640");
            } else if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540) {
                resolution.setText("540*960");
            } else {
                resolution.setText("720*1280");
            }
        } else {
            if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360) {
                resolution.setText("640*360");
            } else if (mResolution == V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540) {
                resolution.setText("960*540");
            } else {
                resolution.setText("1280*720");
            }
        }
        View view_bitrate = dialog.findViewById(R.id.view_bitrate);
        // The bitrate row stays available during a push, where onBitrateChange applies the new
        // rate at once.
        view_bitrate.setOnClickListener((v) -> {
            dialog.dismiss();
            showBitrateSetting();
        });
        TextView bitrate = dialog.findViewById(R.id.bitrate);
        bitrate.setText(BITRATE / 1000 + " kbps");
        View view_fps = dialog.findViewById(R.id.view_fps);
        View fps_more = dialog.findViewById(R.id.framerate_more);
        TextView fph_label = dialog.findViewById(R.id.framerate_label);
        TextView framerate = dialog.findViewById(R.id.framerate);
        // While pushing, the frame-rate row shows the measured rate and cannot be changed; before
        // the push it shows the chosen rate and opens the frame-rate dialog.
        if (isPushStart()) {
            fph_label.setText("实时帧率");
            fps_more.setVisibility(View.GONE);
            framerate.setText(realFPS + " fps");
            updateFPS(framerate, dialog);
        } else {
            fph_label.setText("帧率");
            framerate.setText(FPS + " fps");
            view_fps.setOnClickListener((v) -> {
                dialog.dismiss();
                showFramerateSetting();
            });
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Standalone sheet with only the viewer-entry switch, which updates the server and then the
     * global template in the same way as the settings sheet.
     */
    private void showEnterNotifyDialog() {
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_enter_notify);
        SwitchButton enter_notify_switch = dialog.findViewById(R.id.enter_notify_switch);
        enter_notify_switch.setChecked(Global.LiveChannel.getTemplate().isAPPEnterSignalEnabled());
        enter_notify_switch.setOnClickListener((v) -> {
            boolean checked = enter_notify_switch.isChecked();
            Business.Instance.setAppEnterSignalEnabled(mId, checked).subscribe(() -> {
                Global.LiveChannel.getTemplate().setAPPEnterSignalEnabled(checked);
            }, throwable -> {
                toastShort("进场提示请求失败");
            });
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        showDialog(dialog);
    }

    /**
     * Latest frame rate from onStatisticsUpdate, shown in the settings sheet while pushing.
     */
    private int realFPS;

    /**
     * Refreshes the frame-rate text every second while the dialog is showing; the chain stops at
     * the first run after dismissal.
     */
    private void updateFPS(TextView framerate, Dialog dialog) {
        framerate.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    framerate.setText(realFPS + " fps");
                    updateFPS(framerate, dialog);
                }
            }
        }, 1000);
    }

    /**
     * Sizes and places a sheet by orientation: full width at the bottom in portrait, full height
     * and 300 dp wide at the end edge in landscape.
     */
    private void showDialog(Dialog dialog) {
        int mOrientation = getResources().getConfiguration().orientation;
        Display d = getWindowManager().getDefaultDisplay();// 获取屏幕宽、高用
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            p.width = d.getWidth();
            dialog.getWindow().setAttributes(p);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.Dialog_Anim_Bottom);
        } else {
            // In landscape the system bars are also hidden on the dialog's window so opening it
            // does not bring the bars back over the stream.
            p.height = d.getHeight();
            p.width = UIUtils.dp2Px(this, 300);
            dialog.getWindow().setAttributes(p);
            dialog.getWindow().setGravity(Gravity.END);
            dialog.getWindow().setWindowAnimations(R.style.Dialog_Anim_End);
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            dialog.getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
        dialog.show();
    }

    /**
     * Safe to call with no share dialog open; the field is cleared so a later call does nothing.
     */
    private void dismissShareDialog() {
        if (mShareDialog != null) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * Builds the share sheet with the same orientation-based placement as showDialog and routes
     * its three buttons through onClick, which closes it through mShareDialog.
     */
    private void showShareDialog() {
        mShareDialog = new Dialog(this, R.style.BottomDialog);
        mShareDialog.setContentView(R.layout.share);
        int mOrientation = getResources().getConfiguration().orientation;
        Display d = getWindowManager().getDefaultDisplay();// 获取屏幕宽、高用
        android.view.WindowManager.LayoutParams p = mShareDialog.getWindow().getAttributes();
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            p.width = d.getWidth();
            mShareDialog.getWindow().setAttributes(p);
            mShareDialog.getWindow().setGravity(Gravity.BOTTOM);
            mShareDialog.getWindow().setWindowAnimations(R.style.Dialog_Anim_Bottom);
        } else {
            p.height = d.getHeight();
            p.width = UIUtils.dp2Px(this, 300);
            mShareDialog.getWindow().setAttributes(p);
            mShareDialog.getWindow().setGravity(Gravity.END);
            mShareDialog.getWindow().setWindowAnimations(R.style.Dialog_Anim_End);
            int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            mShareDialog.getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
        ((TextView) mShareDialog.findViewById(R.id.share_url)).setText(Global.LiveChannel.getLink());
        // The address shown above comes from the channel's link, while both share actions and the
        // copy button use shareURL.
        mShareDialog.findViewById(R.id.share_wx_friend).setOnClickListener(this);
        mShareDialog.findViewById(R.id.share_wx_timeline).setOnClickListener(this);
        mShareDialog.findViewById(R.id.share_url_copy).setOnClickListener(this);
        mShareDialog.setCancelable(true);
        mShareDialog.setCanceledOnTouchOutside(true);
        mShareDialog.show();
    }

    /**
     * Confirmation dialog for ending the broadcast: cancel only closes it, confirm stops the push
     * and closes the screen.
     */
    private void showFinishLiveDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // show comes before setContentView on the window because AlertDialog installs its own
        // layout when first shown, which would replace a view set earlier.
        dialog.show();
        View view = getLayoutInflater().inflate(R.layout.dialog_finish_live, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener((v) -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.tv_confirm).setOnClickListener((v) -> {
            dialog.dismiss();
            finishLive();
            finish();
        });

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        window.setContentView(view);
    }

    /**
     * Builds and sends a webpage share request for the given scene (chat or timeline) on a new
     * thread, so fetching and scaling the thumbnail stays off the main thread.
     */
    private void sendToMM(int scene) {
        Thread thread = new Thread() {
            public void run() {
                Share share = Global.LiveChannel.getTemplate().getShare();
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareURL;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = channelName;
                msg.description = share.getWechat().getText();
                // The thumbnail is scaled to 150 by 150 before it is converted to the byte array
                // in thumbData.
                Bitmap image = Util.getURLimage(share.getWechat().getImage());
                Bitmap bitmap = Bitmap.createScaledBitmap(image, 150, 150, true);
                // createScaledBitmap may hand back the source itself
                if (bitmap != image) {
                    image.recycle();
                }
                msg.thumbData = Util.bmpToByteArray(bitmap, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // A timestamp suffix makes each transaction string distinct, so replies can be
                // told apart.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = scene;
                AppContext appContext = (AppContext) getApplication();
                appContext.getApi().sendReq(req);
            }
        };
        thread.start();
    }

    /**
     * Back first closes the comment editor, then during a push asks for confirmation, and only
     * otherwise leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (view_edit_comment.isShown()) {
            view_edit_comment.setVisibility(View.GONE);
            return;
        }

        if (isPushStart()) {
            showFinishLiveDialog();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stops the timer, camera and microphone, stops the push if it is running and disposes the two
     * stored subscriptions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerChron != null) {
            timerChron.stop();
        }
        if (mLivePusher != null) {
            mLivePusher.stopCamera();
            mLivePusher.stopMicrophone();
            if (mLivePusher.isPushing() == 1) {
                mLivePusher.stopPush();
            }
        }
        if (mNotifyDisposable != null && !mNotifyDisposable.isDisposed()) {
            mNotifyDisposable.dispose();
            mNotifyDisposable = null;
        }
        if (mCommentTimer != null && !mCommentTimer.isDisposed()) {
            mCommentTimer.dispose();
            mCommentTimer = null;
        }
    }

    /**
     * Clearing pushStart stops the blinking and lets rotations rebuild the layout again; the
     * microphone and push are stopped only if a push is running.
     */
    private void finishLive() {
        pushStart = false;
        mCacheEnterEvents.clear();
        if (timerChron != null) {
            timerChron.stop();
        }
        if (mLivePusher != null && mLivePusher.isPushing() == 1) {
            mLivePusher.stopMicrophone();
            mLivePusher.stopPush();
        }
    }

    /**
     * Returns the type followed by the current time in milliseconds, or the time alone when type
     * is null.
     */
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Adapts by width when the screen is taller than it is wide and by height otherwise, so the
     * 375 dp design size is applied to the shorter side.
     */
    @Override
    public boolean isBaseOnWidth() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.heightPixels > displayMetrics.widthPixels;

    }

    @Override
    public float getSizeInDp() {
        return 375;
    }
}
