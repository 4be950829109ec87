package com.norvario.model;

/**
 * The push part of PushAnalytics.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushAnalyticsData {
    private String id = null;
    private Boolean onCreate = null;
    private String os = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getOnCreate() {
        return onCreate;
    }

    public void setOnCreate(Boolean onCreate) {
        this.onCreate = onCreate;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }
}
