/*
 * Shows the user agreement screen by inflating its layout when the activity is created, and holds
 * no other state or logic.
 */
package com.upyun.shangzhibo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.upyun.shangzhibo.R;

/**
 * 用户协议
 */

public class AgreementActivity extends Activity {
    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
    }
}
