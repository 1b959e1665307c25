/*
 * from picks a title and a text for one of three states: starting, arrived or under way. Each
 * fixed source string goes through SdkLanguage. The constructor joins title and text into the
 * signature that NavigationLivePresenter remembers.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.util.Locale;

/**
 * What the ongoing navigation notification and the overlay card show, localized. The signature
 * holds every shown value, so an unchanged card is not posted again.
 */
final class NavigationLiveCard {
    final String title;
    final String text;
    final String signature;

    private NavigationLiveCard(String title, String text) {
        this.title = title;
        this.text = text;
        // The separator keeps a change that only moves words between title and text from matching
        // the old signature.
        this.signature = title + "\n" + text;
    }

    /** progress may be null before the first fix. */
    static NavigationLiveCard from(String language, ZallenoNavigationProgress progress, String status,
                                   boolean voicePaused) {
        String title;
        String text;
        if (progress == null) {
            // Before the first fix, the status, when given, becomes the title.
            title = SdkLanguage.text(language, status == null ? "正在启动导航" : status);
            text = "";
        } else if (progress.hasArrived()) {
            title = SdkLanguage.text(language, "已到达目的地");
            text = "";
        } else {
            // Off route, the replanning text replaces the maneuver. Otherwise the distance rounds
            // to whole metres, so 123.6 shows as 124, followed by the localized instruction.
            title = progress.isOffRoute() ? SdkLanguage.text(language, "正在重新规划线路…")
                    : SdkLanguage.format(language, "%s米后", Math.round(progress.getDistanceToManeuverMeters()))
                    + " " + SdkLanguage.instruction(language, progress.getInstruction());
            // Locale.ROOT keeps a dot as the decimal mark, so 12345 m shows as 12.3. Minutes never
            // go below 1, so 20 s shows as 1 rather than 0.
            text = SdkLanguage.format(language, "剩余%s公里，约%s分钟",
                    String.format(Locale.ROOT, "%.1f", progress.getRemainingMeters() / 1000.0),
                    Math.max(1, Math.round(progress.getRemainingSeconds() / 60.0)));
            if (status != null && !status.isEmpty()) text = SdkLanguage.text(language, status) + " · " + text;
        }
        // The separator is added only when text is non-empty, so a paused arrival card shows just
        // the voice note.
        if (voicePaused) text = (text.isEmpty() ? "" : text + " · ") + SdkLanguage.text(language, "语音已关闭");
        return new NavigationLiveCard(title, text);
    }
}
