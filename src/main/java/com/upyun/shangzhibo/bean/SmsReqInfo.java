package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsReqInfo {
    @Expose
    @SerializedName("mobile")
    private String phone;

    public SmsReqInfo(String phone) {
        this.phone = phone;
    }
}
