// Stand-in for the library net.steamcrafted:materialiconlib, which no registry serves. The real library
// draws Material Design icons from an icon font; no icon font is available here, so every icon is a plain
// placeholder: a solid circle in the icon's colour (a ShapeDrawable, 24dp by default).
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class MaterialDrawableBuilder {

    /** The icons the app names. Each one is drawn as the same placeholder shape. */
    public enum IconValue {
        CHECK,
        CLOSE,
        CONTENT_SAVE,
        DOTS_HORIZONTAL,
        EMAIL,
        GOOGLE_MAPS,
        IMAGE,
        MAP,
        MENU,
        MESSAGE,
        PHONE_CLASSIC,
        SHARE_VARIANT,
        TABLE_SEARCH,
        WEB
    }

    private static final int DEFAULT_SIZE_DP = 24;

    private final Context context;
    private IconValue icon;
    private int color = Color.BLACK;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    /** The placeholder for the chosen icon, in the chosen colour. */
    public Drawable build() {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        int size = Math.round(DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
