/*
 * Loading dialog that shows a line of text under the spinner, using the dialog_loading_notice
 * layout. show(resId) sets the text from a string resource before showing. The back button can
 * cancel the dialog, but a touch outside it cannot.
 */
package com.upyun.shangzhibo.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.upyun.shangzhibo.R;

import org.zenlatec.dialog.dialog.base.SimpleDialog;

/**
 * 带文字的loadingDialog
 */

public class LoadingNoticeDialog extends SimpleDialog<LoadingNoticeDialog> {

    private TextView txt_notice;

    public LoadingNoticeDialog(Context context) {
        super(context);
    }

    public LoadingNoticeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onClick(View v, int id) {

    }

    @Override
    public void onCreateData() {
        txt_notice = findViewById(R.id.txt_notice);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show(int resId) {
        txt_notice.setText(resId);
        show();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_loading_notice;
    }

}
