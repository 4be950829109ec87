/*
 * Holds one sent push as nine fields that all start null and pass through plain accessors
 * unchanged. The text fields carry the default-language strings, and the two maps carry
 * per-language versions of them. Nothing here picks a language or converts the date; readers do
 * that from the raw values.
 */
package com.norvario.model;

import java.util.List;
import java.util.Map;

/**
 * One sent push: id, channel title, push (title), summary (text), date (epoch seconds), active (1 while the push is current, else 0), imageUrls, and translations of the title and text by language code (lang_title, lang_content).
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushHistoryGetDataPushHistoryItem {
    private String id = null;
    private String channel = null;
    private String push = null;
    private String summary = null;
    /**
     * Epoch seconds, not milliseconds: java.util.Date and Instant.ofEpochMilli need the value
     * times 1000, so 60 becomes 60000 ms.
     */
    private Long date = null;
    /**
     * An Integer flag, not a Boolean, so it is tested with a comparison such as active == 1, after
     * a null check, because unboxing null throws.
     */
    private Integer active = null;
    /**
     * Null when never set, which is not the same as an empty list; the getter returns the stored
     * list itself.
     */
    private List<String> imageUrls = null;
    /**
     * The underscore in the key shows in the accessor names getLang_title and setLang_title.
     * Map.get for a language code the map lacks returns null, and the whole map is null until set.
     */
    private Map<String, String> lang_title = null;
    /**
     * Same keying and null cases as lang_title, for the summary's translations.
     */
    private Map<String, String> lang_content = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPush() {
        return push;
    }

    public void setPush(String push) {
        this.push = push;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public Map<String, String> getLang_title() {
        return lang_title;
    }

    public void setLang_title(Map<String, String> lang_title) {
        this.lang_title = lang_title;
    }

    public Map<String, String> getLang_content() {
        return lang_content;
    }

    public void setLang_content(Map<String, String> lang_content) {
        this.lang_content = lang_content;
    }
}
