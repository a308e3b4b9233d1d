// Stands in for com.githang.statusbar's StatusBarCompat (not served by any registry): switches the
// window's translucent status bar.
package com.githang.statusbar;

import android.view.Window;
import android.view.WindowManager;

public class StatusBarCompat {

    public static void setTranslucent(Window window, boolean translucent) {
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
