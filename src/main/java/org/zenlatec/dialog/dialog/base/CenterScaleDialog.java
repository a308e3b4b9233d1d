package org.zenlatec.dialog.dialog.base;

import android.content.Context;
import android.view.Gravity;

/**
 * Description: 居中显示、缩放动画的对话框
 */

public abstract class CenterScaleDialog<D extends CenterScaleDialog> extends SimpleDialog<D> {

    public CenterScaleDialog(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        animType = 1;
    }
}
