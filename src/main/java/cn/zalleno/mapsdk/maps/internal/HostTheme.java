/*
 * Works out what the map should treat as night mode from the host app. isNight defers to
 * HostAppearance. navigationMode first checks whether the host's theme resolves to dark under a
 * forced-night configuration; if it does not, the answer is MODE_NIGHT_NO. Otherwise it honours
 * the activity's AppCompat local mode, then the global default. It falls back to comparing the
 * resolved appearance with the configuration's night bits.
 */
package cn.zalleno.mapsdk.maps.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import cn.zalleno.mapsdk.services.internal.HostAppearance;

public final class HostTheme {
    private HostTheme() {
    }

    public static boolean isNight(Context context) {
        return HostAppearance.isNight(context);
    }

    /**
     * Unwraps the ContextWrapper chain until it finds an Activity. It returns null when the chain
     * ends or a wrapper reports itself as its own base, which would otherwise loop forever.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /** Chooses a night mode from the host theme's dark support and the AppCompat night settings. */
    public static int navigationMode(Context context) {
        boolean resolved = isNight(context);
        // Defaults to the current appearance, so a host that is dark now still counts as
        // dark-capable when its theme cannot be probed: no theme resource, or a failed activity
        // lookup.
        boolean darkCapable = resolved;
        Activity activity = activity(context);
        try {
            // Without an activity, the application's theme is probed instead.
            int themeResource = activity == null
                    ? context.getApplicationInfo().theme
                    : context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            if (themeResource != 0) {
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                // Clears the night bits and sets NIGHT_YES so the theme resolves as it would in
                // dark mode.
                configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | Configuration.UI_MODE_NIGHT_YES;
                Context darkProbe = new ContextThemeWrapper(
                        context.createConfigurationContext(configuration), themeResource);
                darkCapable = isNight(darkProbe);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (!darkCapable) return AppCompatDelegate.MODE_NIGHT_NO;
        int localNight = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getDelegate().getLocalNightMode()
                : AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
        boolean localInherited = localNight == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
        // With no local mode, a fixed global YES or NO yields UNSPECIFIED, so the global default
        // decides; other global values are examined below.
        if (localNight == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
            int global = AppCompatDelegate.getDefaultNightMode();
            if (global == AppCompatDelegate.MODE_NIGHT_NO
                    || global == AppCompatDelegate.MODE_NIGHT_YES) return AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
            localNight = global;
        }
        // An explicit local YES or NO, or one inherited from above, is returned unchanged.
        if (localNight == AppCompatDelegate.MODE_NIGHT_YES || localNight == AppCompatDelegate.MODE_NIGHT_NO) {
            return localNight;
        }
        boolean configurationDark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // When the appearance disagrees with the configuration, the appearance wins. For example,
        // dark resolved under a light configuration gives MODE_NIGHT_YES.
        if (resolved != configurationDark) return resolved ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
        // UNSPECIFIED when the activity had no local mode and the global mode is unspecified or
        // follow-system. Every other remaining mode, such as a local follow-system or an auto
        // mode, becomes FOLLOW_SYSTEM.
        return localInherited && (localNight == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
                || localNight == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                ? AppCompatDelegate.MODE_NIGHT_UNSPECIFIED : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
