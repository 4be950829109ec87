/*
 * Holds the list of channel results, which stays null until set and passes through unchanged.
 */
package com.norvario.model;

import java.util.List;

/**
 * The channels of PushChannelsRegisterResult, with their state after the call.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsRegisterResultData {
    /**
     * The getter hands back the stored list itself; it is null, not empty, when never set.
     */
    private List<PushChannelsRegisterResultDataChannelsItem> channels = null;

    public List<PushChannelsRegisterResultDataChannelsItem> getChannels() {
        return channels;
    }

    public void setChannels(List<PushChannelsRegisterResultDataChannelsItem> channels) {
        this.channels = channels;
    }
}
