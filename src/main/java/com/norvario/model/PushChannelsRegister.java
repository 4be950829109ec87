/*
 * Pairs an app id with a nested data object, both null until set, through plain accessors. The
 * object is built by the caller before the request is sent.
 */
package com.norvario.model;

/**
 * Request body of pushRegisterChannelsPost: registers or deregisters a device token on channels.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegister {
    private String appID = null;
    /**
     * The nested device and channel details live in their own object, so both levels must be
     * filled for a complete body.
     */
    private PushChannelsRegisterData data = null;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public PushChannelsRegisterData getData() {
        return data;
    }

    public void setData(PushChannelsRegisterData data) {
        this.data = data;
    }
}
