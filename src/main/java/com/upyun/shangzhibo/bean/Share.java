/*
 * Gson-mapped description of share content for three targets, keyed "wechat", "qq" and "weibo",
 * each held as an inner Data object with a text and an image string. The @Expose marks only matter
 * for a Gson built to exclude unannotated fields. Getters and setters give plain access, and
 * toString nests each Data's own rendering.
 */
package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Share implements Serializable {
    @Expose
    @SerializedName("wechat")
    private Data wechat;

    @Expose
    @SerializedName("qq")
    private Data qq;

    @Expose
    @SerializedName("weibo")
    private Data weibo;

    @Override
    public String toString() {
        return "Share{" +
                "wechat=" + wechat +
                ", qq=" + qq +
                ", weibo=" + weibo +
                '}';
    }

    /**
     * Data is a non-static inner class, so each instance keeps a hidden reference to an enclosing
     * Share, and Java serialization of a Data also writes that Share.
     */
    public class Data implements Serializable {


        @Expose
        @SerializedName("text")
        private String text;

        @Override
        public String toString() {
            return "Data{" +
                    "text='" + text + '\'' +
                    ", image='" + image + '\'' +
                    '}';
        }

        @Expose

        @SerializedName("image")
        private String image;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    public Data getWechat() {
        return wechat;
    }

    public void setWechat(Data wechat) {
        this.wechat = wechat;
    }

    public Data getQq() {
        return qq;
    }

    public void setQq(Data qq) {
        this.qq = qq;
    }

    public Data getWeibo() {
        return weibo;
    }

    public void setWeibo(Data weibo) {
        this.weibo = weibo;
    }




}
