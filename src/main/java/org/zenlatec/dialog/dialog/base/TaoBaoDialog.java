package org.zenlatec.dialog.dialog.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import org.zenlatec.dialog.R;
import org.zenlatec.dialog.base.BaseDialog;

/**
 * Description: 从底部弹出的对话框，显示时把后面的dependentView缩小，关闭时还原
 */

public abstract class TaoBaoDialog<D extends TaoBaoDialog> extends BaseDialog<D> {

    private static final float SCALE = 0.9f;
    private final View dependentView;

    public TaoBaoDialog(Context context, View dependentView, int themeResId) {
        super(context, themeResId);
        this.dependentView = dependentView;
        setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.alex_dialog_anim_bottom2top);
    }

    @Override
    public void show() {
        super.show();
        dependentView.animate().scaleX(SCALE).scaleY(SCALE).start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dependentView.animate().scaleX(1f).scaleY(1f).start();
    }
}
