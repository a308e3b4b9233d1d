// Stands in for the Tencent live SDK's V2TXLivePusher (native SDK, can't load on the JVM): the
// camera, encoder and RTMP sender as the live screen drives it.
package com.tencent.live2;

import com.tencent.rtmp.ui.TXCloudVideoView;

public interface V2TXLivePusher {

    void setObserver(V2TXLivePusherObserver observer);

    void setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality quality);

    void setRenderView(TXCloudVideoView view);

    void startCamera(boolean frontCamera);

    void stopCamera();

    BeautyManager getBeautyManager();

    DeviceManager getDeviceManager();

    /** Returns 0 once pushing to the rtmp:// URL, or a negative code for a malformed URL. */
    int startPush(String url);

    void stopPush();

    /** 1 while pushing, 0 otherwise. */
    int isPushing();

    void startMicrophone();

    void stopMicrophone();

    void setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param);

    void setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType type);

    void setEncoderMirror(boolean mirror);

    interface BeautyManager {
        void setBeautyStyle(int style);

        void setBeautyLevel(float level);

        void setWhitenessLevel(float level);

        void setRuddyLevel(float level);
    }

    interface DeviceManager {
        void switchCamera(boolean frontCamera);

        boolean isFrontCamera();

        void enableCameraTorch(boolean enable);
    }
}
