/*
 * Names one channel and carries its pin and the wanted registration state, all three null until
 * set.
 */
package com.norvario.model;

/**
 * One channel of PushChannelsRegisterData: isRegistered true registers, false deregisters; pin is the channel's PIN for protected channels.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegisterDataChannelsItem {
    private String channelName = null;
    /**
     * Left null for channels that need no pin.
     */
    private String pin = null;
    /**
     * Boxed Boolean read through getIsRegistered: null is a state of its own, distinct from false,
     * and unboxing it throws.
     */
    private Boolean isRegistered = null;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }
}
