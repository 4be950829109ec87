/*
 * Carries a status code and message as two nullable fields with plain accessors.
 */
package com.norvario.model;

/**
 * Status block of PushHistoryGet.
 * A model of the push API client OcvappsClient; its fields are the JSON keys.
 */
public class PushHistoryGetResponse {
    /**
     * Boxed Integer, null until set, so a numeric comparison needs a null check first.
     */
    private Integer statusCode = null;
    private String message = null;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
