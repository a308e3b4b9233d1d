package org.zenlatec.dialog.callback;

import org.zenlatec.dialog.base.BaseDialog;

/**
 * Description: 对话框按钮点击回调，tag 标明被点击的按钮，例如 "SUBMIT"
 */

public interface OnDialogClickListener {
    void onDialogClick(BaseDialog dialog, String tag);
}
