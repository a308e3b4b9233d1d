package org.zenlatec.dialog.dialog;

import android.content.Context;
import android.view.View;

import org.zenlatec.dialog.R;
import org.zenlatec.dialog.dialog.base.SimpleDialog;

/**
 * 描述：加载中对话框，只显示一个转圈的进度条，点击外部不关闭
 */

public class LoadingDialog extends SimpleDialog<LoadingDialog> {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_loading;
    }

    @Override
    public void onCreateData() {
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View view, int id) {
    }
}
