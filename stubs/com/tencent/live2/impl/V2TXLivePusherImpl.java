// Stands in for the Tencent live SDK's V2TXLivePusherImpl (native SDK, can't load on the JVM): keeps
// the state the live screen sets (camera, microphone, torch, beauty, video params, push URL) and,
// while pushing, reports the connection and once a second the statistics on the main looper.
package com.tencent.live2.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class V2TXLivePusherImpl implements V2TXLivePusher, V2TXLivePusher.BeautyManager, V2TXLivePusher.DeviceManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private V2TXLivePusherObserver mObserver;
    private TXCloudVideoView mRenderView;
    private boolean mCameraOn;
    private boolean mFrontCamera;
    private boolean mTorchOn;
    private boolean mMicrophoneOn;
    private String mUrl;
    private float mBeautyLevel;
    private float mWhitenessLevel;
    private float mRuddyLevel;
    private V2TXLiveDef.V2TXLiveVideoEncoderParam mVideoParam;
    private boolean mEncoderMirror;

    /**
     * Echoes the fps and bitrate last given to setVideoQuality, 0 without one, where the SDK
     * reports measured values; it reposts itself each second until stopPush clears the handler.
     */
    private final Runnable mStatistics = new Runnable() {
        @Override
        public void run() {
            V2TXLiveDef.V2TXLivePusherStatistics statistics = new V2TXLiveDef.V2TXLivePusherStatistics();
            if (mVideoParam != null) {
                statistics.fps = mVideoParam.videoFps;
                statistics.videoBitrate = mVideoParam.videoBitrate;
            }
            if (mObserver != null) {
                mObserver.onStatisticsUpdate(statistics);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Context and mode are ignored; nothing native is set up.
     */
    public V2TXLivePusherImpl(Context context, V2TXLiveDef.V2TXLiveMode mode) {
    }

    @Override
    public void setObserver(V2TXLivePusherObserver observer) {
        mObserver = observer;
    }

    /**
     * Ignored in this stub.
     */
    @Override
    public void setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality quality) {
    }

    @Override
    public void setRenderView(TXCloudVideoView view) {
        mRenderView = view;
    }

    @Override
    public void startCamera(boolean frontCamera) {
        mCameraOn = true;
        mFrontCamera = frontCamera;
    }

    @Override
    public void stopCamera() {
        mCameraOn = false;
    }

    @Override
    public BeautyManager getBeautyManager() {
        return this;
    }

    @Override
    public DeviceManager getDeviceManager() {
        return this;
    }

    /**
     * Checks only the URL's shape (rtmp scheme, a host, two or more path segments) and opens no
     * connection, so the connected status is posted whether or not any server listens.
     */
    @Override
    public int startPush(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!"rtmp".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost()) || uri.getPathSegments().size() < 2) {
            return -2;
        }
        mUrl = url;
        mHandler.post(() -> {
            if (mObserver != null) {
                mObserver.onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess, "connected", new Bundle());
            }
        });
        mHandler.postDelayed(mStatistics, 1000);
        return 0;
    }

    @Override
    public void stopPush() {
        mUrl = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int isPushing() {
        return mUrl != null ? 1 : 0;
    }

    @Override
    public void startMicrophone() {
        mMicrophoneOn = true;
    }

    @Override
    public void stopMicrophone() {
        mMicrophoneOn = false;
    }

    @Override
    public void setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param) {
        mVideoParam = param;
    }

    @Override
    public void setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType type) {
    }

    @Override
    public void setEncoderMirror(boolean mirror) {
        mEncoderMirror = mirror;
    }

    @Override
    public void setBeautyStyle(int style) {
    }

    @Override
    public void setBeautyLevel(float level) {
        mBeautyLevel = level;
    }

    @Override
    public void setWhitenessLevel(float level) {
        mWhitenessLevel = level;
    }

    @Override
    public void setRuddyLevel(float level) {
        mRuddyLevel = level;
    }

    @Override
    public void switchCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
    }

    @Override
    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    @Override
    public void enableCameraTorch(boolean enable) {
        mTorchOn = enable;
    }
}
