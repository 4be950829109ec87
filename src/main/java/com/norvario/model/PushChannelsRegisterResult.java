/*
 * Wraps a status block and a data block, both null until set, with plain accessors.
 */
package com.norvario.model;

/**
 * Response of pushRegisterChannelsPost.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegisterResult {
    private PushChannelsRegisterResultResponse response = null;
    /**
     * The data block sits beside the status block, so a reader that checks the status first still
     * has to null-check data before reading channels.
     */
    private PushChannelsRegisterResultData data = null;

    public PushChannelsRegisterResultResponse getResponse() {
        return response;
    }

    public void setResponse(PushChannelsRegisterResultResponse response) {
        this.response = response;
    }

    public PushChannelsRegisterResultData getData() {
        return data;
    }

    public void setData(PushChannelsRegisterResultData data) {
        this.data = data;
    }
}
