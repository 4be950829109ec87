// Stand-in for the library net.steamcrafted:materialiconlib, which no registry serves. Inflates a menu
// resource like MenuInflater; every <item> that carries a materialIcon attribute gets that icon as its
// icon, in the default colour (or the item's materialIconColor). No icon font is available here, so each
// icon is a plain placeholder shape of MaterialDrawableBuilder in that colour.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.app.Activity;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;

public class MaterialMenuInflater {

    private final Context context;
    private int defaultColor = Color.BLACK;

    private MaterialMenuInflater(Context context) {
        this.context = context;
    }

    public static MaterialMenuInflater with(Context context) {
        return new MaterialMenuInflater(context);
    }

    public MaterialMenuInflater setDefaultColor(int color) {
        this.defaultColor = color;
        return this;
    }

    public void inflate(int menuRes, Menu menu) {
        // an activity's own inflater (AppCompat's reads app:showAsAction)
        (context instanceof Activity ? ((Activity) context).getMenuInflater() : new MenuInflater(context)).inflate(menuRes, menu);
        try (XmlResourceParser parser = context.getResources().getXml(menuRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) continue;
                int id = 0;
                boolean hasIcon = false;
                int color = defaultColor;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    if ("id".equals(name)) {
                        id = parser.getAttributeResourceValue(i, 0);
                    } else if ("materialIcon".equals(name)) {
                        hasIcon = true;
                    } else if ("materialIconColor".equals(name)) {
                        int resId = parser.getAttributeResourceValue(i, 0);
                        color = resId != 0 ? context.getColor(resId) : Color.parseColor(parser.getAttributeValue(i));
                    }
                }
                MenuItem item = id != 0 ? menu.findItem(id) : null;
                if (hasIcon && item != null) {
                    item.setIcon(MaterialDrawableBuilder.with(context).setColor(color).build());
                }
            }
        } catch (Exception e) {
            Log.e("MaterialMenuInflater", "Could not read the icons of menu " + menuRes + ": " + e);
        }
    }
}
