/*
 * Extends the generated register entry with display fields, so one object serves both the channel
 * list and a register request.
 */
package com.norvario.core.models;

import com.norvario.model.PushChannelsRegisterDataChannelsItem;

import java.io.Serializable;

/**
 * A push channel from the channel list, as a register-request entry (channel name, PIN, registered)
 * plus its title, notification sound and type (0 message, 1 content, 2 mass).
 */
public class RegisterDataItem extends PushChannelsRegisterDataChannelsItem implements Serializable {
    private String title;
    private String sound;
    /**
     * Stays 0 (message) until setType is called; title and sound stay null until set.
     */
    private int type;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSound() { return sound; }

    public void setSound(String sound) { this.sound = sound; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }
}
