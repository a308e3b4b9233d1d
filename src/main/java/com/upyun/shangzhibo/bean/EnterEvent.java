package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A viewer entered the room. scope lists where the notice is shown ("app", "web").
 */
public class EnterEvent {
    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("scope")
    private List<String> scope;

    public String getNickname() {
        return nickname;
    }

    public List<String> getScope() {
        return scope;
    }
}
