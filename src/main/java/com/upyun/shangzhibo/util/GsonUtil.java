package com.upyun.shangzhibo.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtil {
    /**
     * Returns null when json is not valid for clazz.
     */
    public static <T> T parseJsonObj(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
