package com.norvario.model;

/**
 * Response of pushChannelsPushListGet: the app's push channels, by kind.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsList {
    private PushChannelsListResponse response = null;
    private PushChannelsListData data = null;

    public PushChannelsListResponse getResponse() {
        return response;
    }

    public void setResponse(PushChannelsListResponse response) {
        this.response = response;
    }

    public PushChannelsListData getData() {
        return data;
    }

    public void setData(PushChannelsListData data) {
        this.data = data;
    }
}
