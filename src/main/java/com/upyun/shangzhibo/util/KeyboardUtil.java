/*
 * Shows or hides the soft keyboard, either for one EditText or for whatever view currently has
 * focus in an Activity. Each method gets the InputMethodManager from a context and passes it the
 * view or its window token.
 */
package com.upyun.shangzhibo.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Description: 键盘相关工具类
 */

public class KeyboardUtil {

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The manager lookup can return null, and in that case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(EditText editText) {
        // The keyboard is shown only if the field actually takes focus; if requestFocus returns
        // false, nothing happens.
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) editText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        }
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the method returns without
        // hiding anything.
        if (focus == null) {
            return;
        }
        imm.hideSoftInputFromWindow(focus.getWindowToken(),
                0);
    }
}
