package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The {"data": ...} envelope.
 */
public class Data<T> {
    @Expose
    @SerializedName("data")
    private T data;

    public T getData() {
        return data;
    }
}
