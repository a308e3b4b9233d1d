package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Page settings of an activity: its share texts and whether enter notices go to the app.
 */
public class Template implements Serializable {
    @Expose
    @SerializedName("isAPPEnterSignalEnabled")
    private boolean isAPPEnterSignalEnabled;

    @Expose
    @SerializedName("share")
    private Share share;

    public boolean isAPPEnterSignalEnabled() {
        return isAPPEnterSignalEnabled;
    }

    public void setAPPEnterSignalEnabled(boolean enabled) {
        isAPPEnterSignalEnabled = enabled;
    }

    public Share getShare() {
        return share;
    }
}
