/*
 * A centered, scaling dialog with one submit button, built from the dialog_one_button layout. It
 * registers tv_submit for clicks and reports a tap on it to the dialog click listener with the tag
 * "SUBMIT".
 */
package org.zenlatec.dialog.dialog;

import android.content.Context;
import android.view.View;

import org.zenlatec.dialog.R;
import org.zenlatec.dialog.dialog.base.CenterScaleDialog;

/**
 * 描述：只有确定按钮的对话框
 */

public class OneButtonDialog extends CenterScaleDialog<OneButtonDialog> {

    public OneButtonDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_one_button;
    }

    @Override
    public void onCreateData() {
        setOnCilckListener(R.id.tv_submit);
    }

    @Override
    public void onClick(View view, int id) {
        if (R.id.tv_submit == view.getId()) {
            // If no listener is set, the submit tap is ignored here.
            if (onDialogClickListener != null) {
                onDialogClickListener.onDialogClick(this, "SUBMIT");
            }
        }
    }
}
