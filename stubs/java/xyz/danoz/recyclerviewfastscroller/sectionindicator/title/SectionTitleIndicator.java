// Stand-in for the library xyz.danoz:recyclerviewfastscroller, whose published build is pre-AndroidX and
// is not in this build. Only what the app calls: a text bubble that shows the title of the current
// section (its toString) next to the fast scroller's handle, hidden until the handle is dragged.
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public class SectionTitleIndicator<T> extends AppCompatTextView implements SectionIndicator<T> {

    public SectionTitleIndicator(Context context) {
        this(context, null);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(28);
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);
        if (getBackground() == null) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(Color.argb(200, 60, 60, 60));
            bubble.setCornerRadius(8 * density);
            setBackground(bubble);
        }
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void setSection(T section) {
        setText(section == null ? "" : section.toString());
    }

    @Override
    public void setProgress(float progress) {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        // Centred on the handle's position, kept inside the parent
        float travel = parent.getHeight() - getHeight();
        float y = progress * parent.getHeight() - getHeight() / 2f;
        setY(Math.max(0f, Math.min(travel, y)));
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
