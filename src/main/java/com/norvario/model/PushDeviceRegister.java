/*
 * Pairs an app id with a nested device object, both null until set and passed through without
 * checks.
 */
package com.norvario.model;

/**
 * Request body of pushRegisterDevicePost: registers a device token for an app.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushDeviceRegister {
    private String appID = null;
    /**
     * The device details sit one level down, so the body is complete only when both this field and
     * its contents are set.
     */
    private PushDeviceRegisterData data = null;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public PushDeviceRegisterData getData() {
        return data;
    }

    public void setData(PushDeviceRegisterData data) {
        this.data = data;
    }
}
