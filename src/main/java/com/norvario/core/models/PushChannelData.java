/*
 * Holds one push channel registration and converts it to and from the generated register-request
 * entry. Equality and hash use the same three fields, so an object built from convert()'s result
 * compares equal to its source.
 */
package com.norvario.core.models;

import com.norvario.model.PushChannelsRegisterDataChannelsItem;

import java.io.Serializable;
import java.util.Objects;

/**
 * A push channel registration as kept in the cache ("Push"/"RegisteredChannel"): the channel,
 * whether it is registered and the PIN it was registered with. Two registrations are equal when
 * all three match.
 */
public class PushChannelData implements Serializable {
    public String channelName;
    /**
     * Boxed, so it can be null; a null registration and a false one are not equal.
     */
    public Boolean isRegistered;
    public String pin;

    public PushChannelData(String channelName, Boolean isRegistered, String pin) {
        this.channelName = channelName;
        this.isRegistered = isRegistered;
        this.pin = pin;
    }

    public PushChannelData(PushChannelsRegisterDataChannelsItem item) {
        this(item.getChannelName(), item.getIsRegistered(), item.getPin());
    }

    /**
     * The registration as a channel entry of a register request.
     */
    public PushChannelsRegisterDataChannelsItem convert() {
        PushChannelsRegisterDataChannelsItem item = new PushChannelsRegisterDataChannelsItem();
        item.setChannelName(channelName);
        item.setIsRegistered(isRegistered);
        item.setPin(pin);
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PushChannelData)) return false;
        PushChannelData that = (PushChannelData) o;
        return Objects.equals(channelName, that.channelName)
                && Objects.equals(isRegistered, that.isRegistered)
                && Objects.equals(pin, that.pin);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so changing a field of an instance already stored in a
        // HashSet or used as a HashMap key leaves it in the wrong bucket.
        return Objects.hash(channelName, isRegistered, pin);
    }
}
