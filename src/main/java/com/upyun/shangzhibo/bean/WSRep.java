package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A message pushed over the comment socket.
 */
public class WSRep<T> {
    @Expose
    @SerializedName("status")
    private Integer status;

    @Expose
    @SerializedName("body")
    private T body;

    @Expose
    @SerializedName("statusMessage")
    private String statusMessage;

    public Integer getStatus() {
        return status;
    }

    public T getBody() {
        return body;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
