/*
 * Wraps only a status block, null until set; this result carries no data part.
 */
package com.norvario.model;

/**
 * Response of pushRegisterDevicePost.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushDeviceRegisterResult {
    private PushDeviceRegisterResultResponse response = null;

    public PushDeviceRegisterResultResponse getResponse() {
        return response;
    }

    public void setResponse(PushDeviceRegisterResultResponse response) {
        this.response = response;
    }
}
