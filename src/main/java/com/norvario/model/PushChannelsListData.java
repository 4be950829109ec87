package com.norvario.model;

import java.util.List;

/**
 * The channel lists of PushChannelsList.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushChannelsListData {
    private List<PushChannelsListDataMessagesItem> messages = null;
    private List<PushChannelsListDataContentItem> content = null;
    private List<PushChannelsListDataMassItem> mass = null;

    public List<PushChannelsListDataMessagesItem> getMessages() {
        return messages;
    }

    public void setMessages(List<PushChannelsListDataMessagesItem> messages) {
        this.messages = messages;
    }

    public List<PushChannelsListDataContentItem> getContent() {
        return content;
    }

    public void setContent(List<PushChannelsListDataContentItem> content) {
        this.content = content;
    }

    public List<PushChannelsListDataMassItem> getMass() {
        return mass;
    }

    public void setMass(List<PushChannelsListDataMassItem> mass) {
        this.mass = mass;
    }
}
