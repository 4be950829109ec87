/*
 * Holds a device's os, its token and the list of channel items to change, all null until set and
 * passed through without checks.
 */
package com.norvario.model;

import java.util.List;

/**
 * The device and channels part of PushChannelsRegister.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegisterData {
    private String os = null;
    private String token = null;
    /**
     * The getter returns this same list object, not a copy, so a change a caller makes to it after
     * setChannels shows in this object too; the list is null until set.
     */
    private List<PushChannelsRegisterDataChannelsItem> channels = null;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<PushChannelsRegisterDataChannelsItem> getChannels() {
        return channels;
    }

    public void setChannels(List<PushChannelsRegisterDataChannelsItem> channels) {
        this.channels = channels;
    }
}
