package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * role is "agent", "subagent" or "user".
 */
public class User {
    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("role")
    private String role;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    public String getAvatar() {
        return avatar;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }
}
