/*
 * Base for the app's activities, setting up an immersive, translucent window in onCreate.
 * Subclasses opt into local broadcasts by returning a filter from createIntentFilter; the receiver
 * built in initReceiver forwards each intent to onReceiveBroadcast. onDestroy unregisters it. The
 * toast helpers keep a single toast, cancelling the previous one so rapid messages replace each
 * other instead of queueing. The loading and notice dialogs are created lazily and dropped on
 * dismiss, so each show after a dismiss builds a fresh dialog.
 */
package com.upyun.shangzhibo.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.ui.view.LoadingNoticeDialog;

import org.zenlatec.dialog.dialog.LoadingDialog;

public class BaseActivity extends AppCompatActivity {

    private LoadingDialog mDialog;
    private LoadingNoticeDialog mNoticeDialog;
    private BroadcastReceiver mReceiver;
    private Toast mToast;

    /**
     * Lays content out behind the status and navigation bars and hides the navigation bar; with
     * immersive-sticky, a swipe only reveals the bars briefly.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * All four toast helpers share one pattern: inflate the custom toast layout, centre it and
     * remember it in mToast so the next call can cancel it. They differ only in text source and
     * duration.
     */
    public void toastShort(String msg) {
        if (mToast != null)
            mToast.cancel();
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.toast, null);
        TextView tv = view.findViewById(R.id.tip);
        tv.setText(msg);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        mToast = toast;
        toast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toastShort(int resId) {
        if (mToast != null)
            mToast.cancel();
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.toast, null);
        TextView tv = view.findViewById(R.id.tip);
        tv.setText(resId);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        mToast = toast;
        toast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void toastLong(String msg) {
        if (mToast != null)
            mToast.cancel();
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.toast, null);
        TextView tv = view.findViewById(R.id.tip);
        tv.setText(msg);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        mToast = toast;
        toast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }

    public void toastLong(int resId) {
        if (mToast != null)
            mToast.cancel();
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.toast, null);
        TextView tv = view.findViewById(R.id.tip);
        tv.setText(resId);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        mToast = toast;
        toast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window settings are applied before super.onCreate.
        StatusBarCompat.setTranslucent(getWindow(), true);
        hideSystemUI();
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unInitReceiver();
        if (mDialog != null) {
            mDialog.destody();
            mDialog = null;
        }
        if (mNoticeDialog != null) {
            mNoticeDialog.destody();
            mNoticeDialog = null;
        }
    }

    /**
     * With the default null filter no receiver is created, and unInitReceiver then has nothing to
     * unregister.
     */
    private void initReceiver() {
        IntentFilter filter = createIntentFilter();
        if (filter != null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BaseActivity.this.onReceiveBroadcast(intent);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        }
    }

    private void unInitReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Reuses an open dialog if there is one; dismissLoading nulls the field, so the next call
     * creates a new LoadingDialog.
     */
    protected void showLoading() {
        if (mDialog == null) {
            mDialog = new LoadingDialog(this);
        }
        mDialog.show();
    }

    protected void showNotice(int resId) {
        if (mNoticeDialog == null) {
            mNoticeDialog = new LoadingNoticeDialog(this);
        }
        mNoticeDialog.show(resId);
    }

    public void dismissLoading() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    protected void dismissNotice() {
        if (mNoticeDialog != null) {
            mNoticeDialog.dismiss();
            mNoticeDialog = null;
        }
    }

    /**
     * Subclasses return a filter here to receive local broadcasts in onReceiveBroadcast; returning
     * null disables them.
     */
    protected IntentFilter createIntentFilter() {
        return null;
    }

    protected void onReceiveBroadcast(Intent intent) {
    }

}
