package org.zenlatec.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.zenlatec.dialog.callback.OnDialogClickListener;

/**
 * Description: 对话框基类，构造时加载布局并调用onCreateData，点击事件统一转到onClick(View, int)
 */

public abstract class BaseDialog<D extends BaseDialog> extends Dialog implements View.OnClickListener {

    /**
     * 对话框位置；默认不指定，show()时不改变动画
     */
    protected int gravity;
    /**
     * 居中显示时的动画类型：1 缩放，0 渐变
     */
    protected int animType = 1;
    /**
     * 宽度占屏幕宽度的比例，0 表示使用布局自身的宽度
     */
    protected float scaleWidth;
    protected OnDialogClickListener onDialogClickListener;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(getLayoutRes());
        onCreateData();
    }

    public abstract int getLayoutRes();

    public abstract void onCreateData();

    public abstract void onClick(View view, int id);

    @Override
    public void onClick(View v) {
        onClick(v, v.getId());
    }

    protected void setOnCilckListener(int... ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @SuppressWarnings("unchecked")
    public D setGravity(int gravity) {
        this.gravity = gravity;
        getWindow().setGravity(gravity);
        return (D) this;
    }

    @SuppressWarnings("unchecked")
    public D setScaleWidth(float scaleWidth) {
        this.scaleWidth = scaleWidth;
        return (D) this;
    }

    @SuppressWarnings("unchecked")
    public D setOnDialogClickListener(OnDialogClickListener listener) {
        onDialogClickListener = listener;
        return (D) this;
    }

    @Override
    public void show() {
        if (scaleWidth > 0) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * scaleWidth);
            window.setAttributes(lp);
        }
        super.show();
    }

    /**
     * 关闭并释放监听，Activity销毁时调用
     */
    public void destody() {
        if (isShowing()) {
            dismiss();
        }
        onDialogClickListener = null;
    }
}
