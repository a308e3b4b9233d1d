package com.upyun.shangzhibo.util;

import android.content.Context;

public class UIUtils {
    public static int dp2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
