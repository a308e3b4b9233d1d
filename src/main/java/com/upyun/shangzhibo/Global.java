package com.upyun.shangzhibo;

import com.upyun.shangzhibo.bean.ChannelItem;

/**
 * The channel that the live screen broadcasts; set before LiveActivity2 starts.
 */
public class Global {
    public static ChannelItem LiveChannel;
}
