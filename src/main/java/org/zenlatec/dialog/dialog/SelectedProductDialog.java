/*
 * A dialog tied to a dependent view, using the light base style and the dialog_selected_product
 * layout. It sets a width scale of 1.0f, registers tv_submit for clicks and reports a tap on it to
 * the click listener as "SUBMIT".
 */
package org.zenlatec.dialog.dialog;

import android.content.Context;
import android.view.View;

import org.zenlatec.dialog.R;
import org.zenlatec.dialog.dialog.base.TaoBaoDialog;

public class SelectedProductDialog extends TaoBaoDialog<SelectedProductDialog> {

    public SelectedProductDialog(Context context, View dependentView) {
        super(context, dependentView, R.style.alex_dialog_base_light_style);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_selected_product;
    }

    @Override
    public void onCreateData() {
        setScaleWidth(1.0f);
        setOnCilckListener(R.id.tv_submit);
    }

    @Override
    public void onClick(View view, int id) {
        if (R.id.tv_submit == view.getId()) {
            // If no listener is set, the tap is ignored here.
            if (onDialogClickListener != null) {
                onDialogClickListener.onDialogClick(this, "SUBMIT");
            }
        }
    }
}
