// Stand-in for the library "com.savvyapps:togglebuttonlayout" (ToggleButtonLayout), which no
// registry serves. Only what the app calls: a row of single-choice toggle buttons. The toggles are
// declared in the layout with android:entries (a string array: one toggle per title); tapping one
// (or callOnClick on its view) selects it, deselects the others and tells the onToggled listener
// (layout, toggle, selected).
package com.savvyapps.togglebuttonlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class ToggleButtonLayout extends LinearLayout {

    private final List<Toggle> toggles = new ArrayList<>();
    private Function3<ToggleButtonLayout, Toggle, Boolean, Unit> onToggledListener;

    public ToggleButtonLayout(Context context) {
        this(context, null);
    }

    public ToggleButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            CharSequence[] titles = a.getTextArray(0);
            a.recycle();
            if (titles != null) {
                for (int i = 0; i < titles.length; i++) {
                    addToggle(new Toggle(i, titles[i]));
                }
            }
        }
    }

    /** Adds a toggle at the end of the row. */
    public void addToggle(final Toggle toggle) {
        TextView view = new TextView(getContext());
        view.setText(toggle.getTitle());
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(10 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(v -> select(toggle));
        toggle.setToggleView(view);
        toggles.add(toggle);
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        refresh();
    }

    /** The toggles in their order in the row. */
    public List<Toggle> getToggles() {
        return Collections.unmodifiableList(toggles);
    }

    public void setOnToggledListener(Function3<ToggleButtonLayout, Toggle, Boolean, Unit> listener) {
        this.onToggledListener = listener;
    }

    private void select(Toggle toggle) {
        for (Toggle t : toggles) {
            t.setSelected(t == toggle);
        }
        refresh();
        if (onToggledListener != null) {
            onToggledListener.invoke(this, toggle, true);
        }
    }

    private void refresh() {
        for (Toggle t : toggles) {
            TextView view = (TextView) t.getToggleView();
            view.setSelected(t.isSelected());
            view.setBackgroundColor(t.isSelected() ? Color.argb(60, 0, 0, 0) : Color.TRANSPARENT);
            view.setTypeface(null, t.isSelected() ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }
}
