/*
 * Supplies UI icons from the styled set in UiIconStyle and falls back to platform drawables.
 * resource maps a drawable resource's entry name to a style icon key and creates it at size 24.
 * set puts that result on an ImageView, and tint recolours whatever drawable the view already
 * shows. bitmap renders a style icon at size 28 into a square bitmap scaled for the screen
 * density, and returns null when the style has no such icon.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.zalleno.mapsdk.maps.UiIconStyle;

/**
 * 统一提供界面使用的图标。
 */
public final class UiIcons {
    private UiIcons() { }

    public static int color(Context c, String key, int light) {
        return UiIconStyle.primaryColor(c, key, light);
    }

    public static Drawable resource(Context c, int id) {
        String name = c.getResources().getResourceEntryName(id);
        // Several entries share one key; for example, the plan, survey and preview entries all
        // become the route icon. Unmatched names pass through unchanged as the key.
        switch (name) {
            case "ic_menu_plan": name = "route"; break;
            case "ic_menu_survey": name = "route"; break;
            case "ic_collection_back": name = "back"; break;
            case "ic_collection_account_outline":
            case "ic_collection_account_filled": name = "user"; break;
            case "ic_menu_building": name = "poi:building"; break;
            case "ic_menu_place": name = "pin"; break;
            case "ic_nav_close": name = "close"; break;
            case "ic_nav_start": name = "navigation"; break;
            case "ic_nav_plan": name = "route"; break;
            case "ic_record_walk": name = "walk"; break;
            case "ic_record_drive": name = "drive"; break;
            case "ic_search_clear": name = "close"; break;
            case "ic_route_preview": name = "route"; break;
            case "ic_route_time": name = "clock"; break;
            case "ic_map_zoom_in": name = "plus"; break;
            case "ic_map_zoom_out": name = "minus"; break;
            case "ic_map_locate": name = "locate"; break;
            case "ic_map_voice_on": name = "voice-on"; break;
            case "ic_map_voice_off": name = "voice-off"; break;
            case "ic_map_upload": name = "upload"; break;
            default: break;
        }
        Drawable d = UiIconStyle.create(c, name, 24);
        // mutate gives the fallback drawable its own state, so a later tint doesn't recolour other
        // users of the same resource.
        return d == null ? c.getDrawable(id).mutate() : d;
    }

    public static void set(ImageView view, int id) {
        view.setImageDrawable(resource(view.getContext(), id));
    }

    public static void tint(ImageView view, int color) {
        // The view's tint list is cleared first so it cannot override the colour set directly on
        // the drawable.
        view.setImageTintList(null);
        if (view.getDrawable() != null) {
            view.getDrawable().setTint(color);
        }
    }

    public static Bitmap bitmap(Context c, String name, float density) {
        Drawable source = UiIconStyle.create(c, name, 28);
        if (source == null) {
            return null;
        }
        // The side is 28 density-independent units; density 2 gives 56 px and a bitmap density of
        // 320 dpi. Math.max keeps the bitmap at least 1 px.
        int px = Math.max(1, Math.round(28 * density));
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        out.setDensity(Math.round(160 * density));
        source.setBounds(0, 0, px, px);
        source.draw(new Canvas(out));
        return out;
    }
}
