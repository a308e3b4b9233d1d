/*
 * Supplies the client's user-agent string, which is a fixed constant.
 */
package com.upyun.shangzhibo.net;

import com.upyun.shangzhibo.AppContext;

public class ApiClientHelper {
    public static String getUserAgent(AppContext appContext) {
        String ua = "OneliveClient";
        return ua;
    }
}
