/*
 * One row of a choice list: the label shown, the Delegate run when the row is tapped, and an
 * optional drawable drawn left of the label.
 */
package com.norvario.core.dialog;

import android.graphics.drawable.Drawable;

import com.norvario.core.transactions.Delegate;

/**
 * One choice of a list dialog (OCVDialog.createDialog with items): its label, what it runs when
 * chosen, and an optional icon shown before the label.
 */
public class DialogItem {
    public final String text;
    public final Delegate delegate;
    /**
     * May be null, as the two-argument constructor leaves it; the row then shows no image.
     */
    public final Drawable icon;

    public DialogItem(String text, Delegate delegate) {
        this(text, delegate, null);
    }

    public DialogItem(String text, Delegate delegate, Drawable icon) {
        this.text = text;
        this.delegate = delegate;
        this.icon = icon;
    }
}
