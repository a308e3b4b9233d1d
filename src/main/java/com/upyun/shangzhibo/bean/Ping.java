package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * concurrent is the number of viewers in the room now.
 */
public class Ping {
    @Expose
    @SerializedName("concurrent")
    private Long concurrent;

    public Long getConcurrent() {
        return concurrent;
    }
}
