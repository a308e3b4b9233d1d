package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of channels.
 */
public class ChannelItems {
    @Expose
    @SerializedName("items")
    private List<ChannelItem> items;

    public List<ChannelItem> getItems() {
        return items;
    }
}
