// Stand-in for the library net.steamcrafted:materialiconlib, which no registry serves. An image view that
// shows one icon of MaterialDrawableBuilder in a colour. No icon font is available here, so the icon is a
// plain placeholder shape in that colour. In layouts the attributes materialIcon (an icon name, e.g.
// "check") and materialIconColor (a colour) set the initial icon and colour.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Locale;

public class MaterialIconView extends AppCompatImageView {

    private MaterialDrawableBuilder.IconValue icon;
    private int color = Color.BLACK;

    public MaterialIconView(Context context) {
        super(context);
        refresh();
    }

    public MaterialIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("materialIcon".equals(name)) {
                    String value = attrs.getAttributeValue(i);
                    try {
                        icon = MaterialDrawableBuilder.IconValue.valueOf(value.toUpperCase(Locale.US).replace('-', '_'));
                    } catch (RuntimeException ignored) {
                        // An icon this stand-in does not list is drawn as the same placeholder.
                    }
                } else if ("materialIconColor".equals(name)) {
                    int resId = attrs.getAttributeResourceValue(i, 0);
                    if (resId != 0) {
                        color = context.getColor(resId);
                    } else {
                        color = Color.parseColor(attrs.getAttributeValue(i));
                    }
                }
            }
        }
        refresh();
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        refresh();
    }

    public void setColor(int color) {
        this.color = color;
        refresh();
    }

    private void refresh() {
        setImageDrawable(MaterialDrawableBuilder.with(getContext()).setIcon(icon).setColor(color).build());
    }
}
