/*
 * Holds one message channel as six fields that start null and pass through plain accessors
 * unchanged. Its shape matches PushChannelsListDataMassItem field for field, but it is a distinct
 * type, so the two lists do not mix.
 */
package com.norvario.model;

/**
 * A message channel of PushChannelsList.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsListDataMessagesItem {
    private String channelID = null;
    private String title = null;
    /**
     * Boxed Boolean: null until set, so test it against null (or compare with Boolean.TRUE) before
     * unboxing, or a NullPointerException follows.
     */
    private Boolean register = null;
    private Boolean hidden = null;
    private String protection = null;
    private String sound = null;

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getRegister() {
        return register;
    }

    public void setRegister(Boolean register) {
        this.register = register;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public String getProtection() {
        return protection;
    }

    public void setProtection(String protection) {
        this.protection = protection;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
