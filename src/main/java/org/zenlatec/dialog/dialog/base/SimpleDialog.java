/*
 * A base class for dialogs that choose a screen position and a window animation together. show()
 * maps the current gravity to an animation type, and show(int) sets the matching gravity and
 * window animation before calling the base show.
 */
package org.zenlatec.dialog.dialog.base;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;

import org.zenlatec.dialog.R;
import org.zenlatec.dialog.base.BaseDialog;

/**
 * Description: 简单对话框，封装了几个关于在一般位置显示Dialog的方法
 *
 */

public abstract class SimpleDialog<D extends SimpleDialog> extends BaseDialog<D> {

    public SimpleDialog(Context context) {
        super(context, R.style.alex_dialog_base_light_style);
    }

    public SimpleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    public void show() {
        // Bottom and top gravity always get the slide animations, and center uses the stored
        // animType. Any other gravity shows with whatever window animation is already set.
        if (Gravity.BOTTOM == gravity) {
            show(2);
        } else if (Gravity.TOP == gravity) {
            show(3);
        } else if (Gravity.CENTER == gravity) {
            // If animType is not 0 to 3, show(int) changes neither gravity nor animation and only
            // shows the dialog.
            show(animType);
        } else {
            super.show();
        }
    }

    /**
     * 显示
     *
     * @param animType 对话框显示动画类型：2 从下往上，3 从上往下，1 缩放，0 渐变
     */
    public void show(int animType) {
        Window window = getWindow();
        // Example: show(2) sets Gravity.BOTTOM and the bottom-to-top animation, while show(0)
        // keeps the dialog centered but fades it in instead of scaling.
        if (2 == animType) {
            setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.alex_dialog_anim_bottom2top);
        } else if (3 == animType) {
            setGravity(Gravity.TOP);
            window.setWindowAnimations(R.style.alex_dialog_anim_top2bottom);
        } else if (1 == animType) {
            setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.alex_dialog_anim_scale);
        } else if (0 == animType) {
            setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.alex_dialog_anim_alpha);
        }
        // Gravity and animation are set before the base show, so they apply when the window
        // appears.
        super.show();
    }
}
