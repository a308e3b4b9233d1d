/*
 * Shows a camera preview that looks for a QR code and hands the first non-empty decoded text back
 * to the caller as the "QR" extra with RESULT_OK. Camera permission is requested each time the
 * screen starts, and the camera runs only once that permission is granted. The camera is stopped
 * in onStop and released in onDestroy. Leaving by the back icon or after a camera error returns no
 * result.
 */
package com.upyun.shangzhibo.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.ui.base.BaseActivity;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {
    /**
     * LoginActivity uses this code to match the scanner's result.
     */
    public static final int REQ_SCAN = 1000;
    ZXingView zXingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        findViewById(R.id.img_back).setOnClickListener(v -> {
            finish();
        });

        zXingView = findViewById(R.id.zxingview);
        init();
    }

    private void init() {
        zXingView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //权限申请
        new RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe(aBoolean -> {
                    // If permission is denied, the camera and the scanning are never started.
                    if (!aBoolean) {
                        return;
                    }
                    //扫码
                    zXingView.setVisibility(View.VISIBLE);
                    zXingView.startCamera();
                    zXingView.startSpotAndShowRect();
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        zXingView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        zXingView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // An empty decode is ignored and the screen stays open.
        if (TextUtils.isEmpty(result)) return;
        Intent data = new Intent();
        data.putExtra("QR", result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        toastLong("相机打开失败");
        // Finishing here sets no result, so the caller does not receive RESULT_OK.
        finish();
    }
}
