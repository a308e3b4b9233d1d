package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsLoginInfo {
    @Expose
    @SerializedName("mobile")
    private String phone;

    @Expose
    @SerializedName("code")
    private String code;

    public SmsLoginInfo(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }
}
