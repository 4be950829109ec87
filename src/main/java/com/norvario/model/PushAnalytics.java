package com.norvario.model;

/**
 * Request body of pushAnalyticsPost: records that a push was opened.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushAnalytics {
    private String appID = null;
    private PushAnalyticsData data = null;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public PushAnalyticsData getData() {
        return data;
    }

    public void setData(PushAnalyticsData data) {
        this.data = data;
    }
}
