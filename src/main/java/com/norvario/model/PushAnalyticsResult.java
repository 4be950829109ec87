package com.norvario.model;

/**
 * Response of pushAnalyticsPost.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushAnalyticsResult {
    private PushAnalyticsResultResponse response = null;

    public PushAnalyticsResultResponse getResponse() {
        return response;
    }

    public void setResponse(PushAnalyticsResultResponse response) {
        this.response = response;
    }
}
