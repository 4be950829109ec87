/*
 * Marks a section break in the push history list, carrying its label in push and leaving every
 * other field at its default.
 */
package com.norvario.core.models;

/**
 * A section header row of the push history ("Active", "Inactive"); it has no title of its own, so
 * it is never taken for a push.
 */
public class PushHeader extends PushModel {
    public PushHeader(String text) {
        super();
        push = text;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
