package com.upyun.shangzhibo.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * startedAt and endedAt are UTC strings in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
public class ChannelItem implements Serializable {
    public static final String MODE_HORIZONTAL = "horizontal";
    public static final String MODE_VERTICAL = "vertical";

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("startedAt")
    private String startedAt;

    @Expose
    @SerializedName("endedAt")
    private String endedAt;

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("pushDomain")
    private String pushDomain;

    @Expose
    @SerializedName("app")
    private String app;

    @Expose
    @SerializedName("stream")
    private String stream;

    @Expose
    @SerializedName("mode")
    private String mode;

    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("imgCover")
    private String imgCover;

    @Expose
    @SerializedName("template")
    private Template template;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public String getEndedAt() {
        return endedAt;
    }

    public String getStatus() {
        return status;
    }

    public String getPushDomain() {
        return pushDomain;
    }

    public String getApp() {
        return app;
    }

    public String getStream() {
        return stream;
    }

    public String getMode() {
        return mode;
    }

    public String getLink() {
        return link;
    }

    public String getImgCover() {
        return imgCover;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
