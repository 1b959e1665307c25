package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.res.Configuration;

import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import java.util.Locale;

/** Localizes SDK-authored Chinese UI text into the language of the SDK client or the host. */
final class SdkUiText {
    private SdkUiText() {}

    static String text(Context context, String source) {
        return SdkLanguage.text(language(context), source);
    }

    /** The error's message localized, or null when it has none. */
    static String error(Context context, Throwable error) {
        String message = error == null ? null : error.getMessage();
        return message == null ? null : text(context, message);
    }

    /** The SDK client's language once it is initialized, else the host's first locale. */
    static String language(Context context) {
        if (MapsInitializer.isInitialized()) {
            return SdkLanguage.normalize(MapsInitializer.getClient(context).getLanguage());
        }
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
        return SdkLanguage.normalize(locale == null ? null : locale.toLanguageTag());
    }
}
