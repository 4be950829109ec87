package com.norvario.core.base;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports only the new text: {@link #onTextUpdated(String)} runs on every
 * change with the field's whole text.
 */
public abstract class QuickTextWatcher implements TextWatcher {

    public abstract void onTextUpdated(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextUpdated(s == null ? "" : s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
