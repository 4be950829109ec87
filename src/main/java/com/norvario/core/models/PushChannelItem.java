/*
 * Holds a channel's display and registration state. The name, id, type and protection are fixed at
 * construction, while registration, PIN and sound can change.
 */
package com.norvario.core.models;

import java.io.Serializable;

/**
 * A push channel as the user sees it: title (name), channel id, type (0 message, 1 content,
 * 2 mass), whether the user is registered, the channel's protection (PIN requirement; empty when
 * unprotected), the PIN the user registered with and the notification sound.
 */
public class PushChannelItem implements Serializable {
    private final String name;
    private final String id;
    private final int type;
    private boolean registered;
    private final String protection;
    private String pin;
    private String sound;

    public PushChannelItem(String name, String id, int type, Boolean registered, String pin, String sound) {
        this.name = name;
        this.id = id;
        this.type = type;
        // A null registered flag counts as not registered.
        this.registered = registered != null && registered;
        // protection takes the constructor's pin once and setPin changes only pin, so after
        // constructing with "1234" and calling setPin("9999"), getProtection() still returns
        // "1234".
        this.protection = pin;
        this.pin = pin;
        this.sound = sound;
    }

    public String getName() { return name; }

    public String getId() { return id; }

    public int getType() { return type; }

    public boolean isRegistered() { return registered; }

    public void setRegistered(boolean registered) { this.registered = registered; }

    public String getProtection() { return protection; }

    public String getPin() { return pin; }

    public void setPin(String pin) { this.pin = pin; }

    public String getSound() { return sound; }

    public void setSound(String sound) { this.sound = sound; }
}
