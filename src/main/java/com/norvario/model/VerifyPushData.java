/*
 * Holds the channel names as one nullable list of strings, returned as the same object that was
 * stored.
 */
package com.norvario.model;

import java.util.List;

/**
 * The registration part of VerifyPush: the names of the channels the token is registered on.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class VerifyPushData {
    /**
     * A plain list of names, so a check for one channel is registeredChannels.contains(name),
     * after a null check.
     */
    private List<String> registeredChannels = null;

    public List<String> getRegisteredChannels() {
        return registeredChannels;
    }

    public void setRegisteredChannels(List<String> registeredChannels) {
        this.registeredChannels = registeredChannels;
    }
}
