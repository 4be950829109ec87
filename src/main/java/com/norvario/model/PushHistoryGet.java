/*
 * Wraps a status block and a history data block, both null until set, with plain accessors.
 */
package com.norvario.model;

/**
 * Response of pushHistoryGet: the pushes sent on the channels the token is registered on.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushHistoryGet {
    private PushHistoryGetResponse response = null;
    /**
     * Reaching one pushed item takes getData().getPushHistory().get(i), and any of these links may
     * be null.
     */
    private PushHistoryGetData data = null;

    public PushHistoryGetResponse getResponse() {
        return response;
    }

    public void setResponse(PushHistoryGetResponse response) {
        this.response = response;
    }

    public PushHistoryGetData getData() {
        return data;
    }

    public void setData(PushHistoryGetData data) {
        this.data = data;
    }
}
