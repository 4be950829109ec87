/*
 * Holds the list of sent pushes, null until set, and hands back the same list object it stores.
 */
package com.norvario.model;

import java.util.List;

/**
 * The history part of PushHistoryGet.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushHistoryGetData {
    /**
     * Null, not empty, when never set, so iterating it needs a null check.
     */
    private List<PushHistoryGetDataPushHistoryItem> pushHistory = null;

    public List<PushHistoryGetDataPushHistoryItem> getPushHistory() {
        return pushHistory;
    }

    public void setPushHistory(List<PushHistoryGetDataPushHistoryItem> pushHistory) {
        this.pushHistory = pushHistory;
    }
}
