package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Agent {
    @Expose
    @SerializedName("accessToken")
    private String accessToken;

    @Expose
    @SerializedName("subAgent")
    private Boolean subAgent;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    public String getAccessToken() {
        return accessToken;
    }

    public Boolean getSubAgent() {
        return subAgent;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }
}
