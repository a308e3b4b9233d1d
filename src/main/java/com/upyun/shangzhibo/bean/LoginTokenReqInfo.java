package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginTokenReqInfo {
    @Expose
    @SerializedName("token")
    private String token;

    public LoginTokenReqInfo(String token) {
        this.token = token;
    }
}
