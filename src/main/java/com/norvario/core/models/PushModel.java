/*
 * Maps a push history entry from the service into a serializable model, with a no-argument
 * constructor for subclasses such as headers.
 */
package com.norvario.core.models;

import com.norvario.model.PushHistoryGetDataPushHistoryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One push of the push history: its id, channel, title (push), text (summary), time in epoch
 * seconds, whether it is still active (1) or not (0), its images and its title and text per
 * language code.
 */
public class PushModel implements Serializable {
    public String id;
    public String channel;
    public String push;
    public String summary;
    public long date;
    public int active;
    public List<String> imageUrls = new ArrayList<>();
    private HashMap<String, String> lang_title = new HashMap<>();
    private HashMap<String, String> lang_content = new HashMap<>();

    public PushModel() {
    }

    public PushModel(PushHistoryGetDataPushHistoryItem item) {
        id = item.getId();
        channel = item.getChannel();
        push = item.getPush();
        summary = item.getSummary();
        // A missing date becomes 0 and a missing active flag becomes 0, so such a push reads as
        // inactive.
        date = item.getDate() != null ? item.getDate() : 0L;
        active = item.getActive() != null ? item.getActive() : 0;
        // Collections are copied into new ones, and a null list or map keeps the empty default, so
        // the two language getters never return null.
        if (item.getImageUrls() != null) imageUrls = new ArrayList<>(item.getImageUrls());
        if (item.getLang_title() != null) lang_title = new HashMap<>(item.getLang_title());
        if (item.getLang_content() != null) lang_content = new HashMap<>(item.getLang_content());
    }

    public String getTitle() {
        return push;
    }

    public String getDescription() {
        return summary;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this model.
     */
    public HashMap<String, String> getLang_title() {
        return lang_title;
    }

    public HashMap<String, String> getLang_content() {
        return lang_content;
    }
}
