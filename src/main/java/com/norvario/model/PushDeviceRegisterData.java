/*
 * Holds the device's os and token as two nullable strings with plain accessors.
 */
package com.norvario.model;

/**
 * The device part of PushDeviceRegister.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushDeviceRegisterData {
    private String os = null;
    /**
     * This key is deviceToken, while PushChannelsRegisterData calls the same kind of value token.
     */
    private String deviceToken = null;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
