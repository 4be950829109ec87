// Stand-in for the library "com.savvyapps:togglebuttonlayout" (Toggle), which no registry serves.
// Only what the app calls: one button of a ToggleButtonLayout, with its title, its view and
// whether it is selected.
package com.savvyapps.togglebuttonlayout;

import android.view.View;

public class Toggle {

    private final int id;
    private final CharSequence title;
    private View toggleView;
    private boolean selected;

    public Toggle(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    /** The view that shows this toggle in its layout (null until the layout has added it). */
    public View getToggleView() {
        return toggleView;
    }

    void setToggleView(View toggleView) {
        this.toggleView = toggleView;
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }
}
