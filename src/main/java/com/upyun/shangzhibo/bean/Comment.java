package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * type is "question" or "normal". A comment withdrawn by the host arrives with isPassed false.
 */
public class Comment {
    @Expose
    @SerializedName("id")
    private Long id;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("isPassed")
    private boolean isPassed;

    @Expose
    @SerializedName("user")
    private User user;

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public boolean isPassed() {
        return isPassed;
    }

    public User getUser() {
        return user;
    }
}
