package cn.zalleno.mapsdk.maps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Optional host hook that supplies icons for map controls. When unset, no icon
 * is created.
 */
public final class UiIconStyle {
    private UiIconStyle() {}

    @FunctionalInterface
    public interface Provider {
        /**
         * Returns a drawable for the named icon, or {@code null} if none. The SDK
         * ignores any tint applied to the returned value.
         */
        Drawable createIcon(Context context, String iconName, int sizeDp);

        /**
         * Returns the icon's primary color, or {@code null} to use the caller's
         * fallback color.
         */
        default Integer primaryColor(Context context, String iconName) {
            return null;
        }
    }
    /**
     * Keyed by application context, so every context of one app shares a provider. Weak keys do
     * not keep the context alive.
     */
    private static final Map<Context, Provider> providers = new WeakHashMap<>();

    /** Installs a provider for this context's application. Pass {@code null} to remove it. */
    public static synchronized void setProvider(Context context, Provider provider) {
        // Falls back to the given context when it reports no application context. The same rule is
        // applied in `create` and `primaryColor`.
        Context application = context.getApplicationContext();
        if (application == null) application = context;
        if (provider == null) providers.remove(application);
        else providers.put(application, provider);
    }

    /** Creates the provider's icon with tinting disabled, or {@code null} when none is available. */
    public static Drawable create(Context context, String iconName, int sizeDp) {
        Context application = context.getApplicationContext();
        if (application == null) application = context;
        Provider provider;
        // The lock is held only for the lookup. The provider runs outside it, so a slow provider
        // never blocks `setProvider`.
        synchronized (UiIconStyle.class) {
            provider = providers.get(application);
        }
        if (provider == null) {
            return null;
        }
        Drawable source = provider.createIcon(context, iconName, sizeDp);
        if (source == null) {
            return null;
        }
        // The wrapper drops tint and color-filter calls, so map controls cannot recolor provider
        // icons.
        return new DrawableWrapper(source) {
            @Override public void setTint(int tintColor) {}
            @Override public void setTintList(ColorStateList tint) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
        };
    }

    /** Resolves the optional icon's primary color, otherwise using {@code fallback}. */
    public static int primaryColor(Context context, String iconName, int fallback) {
        Context application = context.getApplicationContext();
        if (application == null) application = context;
        Provider provider;
        synchronized (UiIconStyle.class) {
            provider = providers.get(application);
        }
        // With no provider, or a null color from the provider, `fallback` is returned.
        Integer color = provider == null ? null : provider.primaryColor(context, iconName);
        return color == null ? fallback : color;
    }
}
