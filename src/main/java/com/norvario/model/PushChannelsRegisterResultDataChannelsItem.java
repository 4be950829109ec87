/*
 * Pairs a channel name with its registration state; both start null and pass through plain
 * accessors.
 */
package com.norvario.model;

/**
 * One channel of PushChannelsRegisterResultData.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegisterResultDataChannelsItem {
    private String channelName = null;
    /**
     * Boxed Boolean: null is neither registered nor not, and unboxing it throws a
     * NullPointerException.
     */
    private Boolean isRegistered = null;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }
}
