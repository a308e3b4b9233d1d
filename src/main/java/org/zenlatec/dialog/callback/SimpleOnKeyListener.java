/*
 * Handles key presses on a dialog but acts only on the back key, based on a mode fixed at
 * construction: dismiss and finish the activity, dismiss only, or do nothing. Three factory
 * methods build one listener for each mode code.
 */
package org.zenlatec.dialog.callback;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Description: 默认的OnKeyListener实现，点击物理按键KEYCODE_BACK时的操作  dismiss or  dimiss & killself.
 *
 */

public class SimpleOnKeyListener implements DialogInterface.OnKeyListener {

    /**
     * 0：隐藏对话框并杀死当前Activity；1：只隐藏对话框；2：不隐藏对话框
     */
    private int onKeyType;
    private Activity activity;

    /**
     * closeType is stored as given; any value other than 0 or 1 behaves like 2 and leaves the
     * dialog open.
     */
    public SimpleOnKeyListener(Activity activity, int closeType) {
        this.onKeyType = closeType;
        this.activity = activity;
    }

    /**
     * 隐藏对话框，不杀死当前Activity
     */
    public static SimpleOnKeyListener dismissNotKillActivity(Activity activity) {
        return new SimpleOnKeyListener(activity, 1);
    }

    /**
     * 隐藏对话框，杀死当前Activity
     */
    public static SimpleOnKeyListener dismissKillActivity(Activity activity) {
        return new SimpleOnKeyListener(activity, 0);
    }

    /**
     * 不隐藏对话框，不杀死当前Activity
     */
    public static SimpleOnKeyListener notDismissNotKillActivity(Activity activity) {
        return new SimpleOnKeyListener(activity, 2);
    }


    /**
     * Returns true for every key, not just back, so each key event is consumed here; with type 2
     * the back key does nothing at all.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (0 == onKeyType) {
                dialog.dismiss();
                // The activity is used only in type 0, so only that mode needs a non-null
                // activity.
                activity.finish();
            } else if (1 == onKeyType) {
                dialog.dismiss();
            }
        }
        return true;
    }
}
