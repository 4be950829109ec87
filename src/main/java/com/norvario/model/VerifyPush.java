/*
 * Wraps a status block and a registration data block, both null until set, with plain accessors.
 */
package com.norvario.model;

/**
 * Response of pushVerifyGet: whether the device token is registered, and on which channels.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class VerifyPush {
    private VerifyPushResponse response = null;
    /**
     * Holds the channel list one level down, so a reader must null-check both this block and its
     * list.
     */
    private VerifyPushData data = null;

    public VerifyPushResponse getResponse() {
        return response;
    }

    public void setResponse(VerifyPushResponse response) {
        this.response = response;
    }

    public VerifyPushData getData() {
        return data;
    }

    public void setData(VerifyPushData data) {
        this.data = data;
    }
}
