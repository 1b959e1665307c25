package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.internal.MapPalette;
import cn.zalleno.mapsdk.internal.NavigationCardText;
import cn.zalleno.mapsdk.internal.NavigationCompassIcon;
import cn.zalleno.mapsdk.internal.NavigationHudLayout;
import cn.zalleno.mapsdk.internal.NavigationMapControls;
import cn.zalleno.mapsdk.internal.NavigationOverviewIcon;
import cn.zalleno.mapsdk.internal.NavigationTurnSymbol;
import cn.zalleno.mapsdk.internal.NavigationTurnView;
import cn.zalleno.mapsdk.maps.internal.HostTheme;
import cn.zalleno.mapsdk.maps.internal.MapCopyrightView;
import cn.zalleno.mapsdk.navi.NavigationSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Rich delivery HUD reusing the SDK navigation HUD lifecycle. */
final class DeliveryNavigationHud extends NavigationHudLayout {
    /**
     * Night-palette colors used while the views are built; applyTheme then overwrites the panel,
     * text and button colors with its own day or night values.
     */
    private static final int PANEL = 0xfa112030, INK = 0xffe7eff7, MUTED = 0xffa9bbce, BLUE = 0xff1268e5;

    private final LinearLayout top;
    private final LinearLayout bottom;
    private final LinearLayout speedCard;
    private final LinearLayout values;
    private final TextView headline;
    private final TextView duration;
    private final TextView remaining;
    private final TextView eta;
    private final MapCopyrightView copyright;
    private final NavigationTurnView turn;
    private final FrameLayout progressTrack;
    private final View progressFill;
    /**
     * These fields are package-private, so other classes in this package can reach them directly.
     */
    final TextView instruction;
    final TextView speed;
    final Button retry;
    final Button follow;
    final Button overview;
    final Button exit;
    final Button compass;
    final NavigationMapControls mapControls;
    /**
     * Starts true; following() stores it, and showStatus and render pass it back to following() on
     * each refresh.
     */
    private boolean isFollowing = true;
    private final String language;
    /**
     * The 24-hour pattern and Chinese locale are fixed whatever the language. SimpleDateFormat is
     * not thread-safe, so render should be called from one thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    /**
     * Every literal goes through SdkLanguage.instruction with the normalized language, so the
     * Chinese strings in this class are the source text that gets localized.
     */
    private String tr(String text) { return SdkLanguage.instruction(language, text); }

    DeliveryNavigationHud(Context context, String destinationName) {
        // Defaults the language to zh-CN.
        this(context, destinationName, "zh-CN");
    }

    DeliveryNavigationHud(Context context, String destinationName, String language) {
        this(context, destinationName, language, new MapCopyrightView(context, language));
    }

    DeliveryNavigationHud(
            Context context, String destinationName, String language, MapCopyrightView copyright) {
        super(context);
        // Normalized once; all later lookups and formatting use this field.
        this.language = SdkLanguage.normalize(language);
        this.copyright = copyright;
        copyright.setLanguage(language);
        if (copyright.getParent() instanceof ViewGroup) {
            ((ViewGroup) copyright.getParent()).removeView(copyright);
        }

        top = row();
        top.setPadding(dp(10), dp(6), dp(14), dp(6));
        top.setElevation(dp(10));
        turn = new NavigationTurnView(context);
        // Placeholder until render or showStatus supplies a turn symbol.
        turn.setText("…");
        turn.setTextColor(BLUE);
        turn.setGravity(Gravity.CENTER);
        // Hidden from accessibility; the instruction text next to it describes the maneuver.
        turn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(turn, new LinearLayout.LayoutParams(dp(56), dp(72)));
        LinearLayout words = column();
        words.setGravity(Gravity.CENTER_VERTICAL);
        headline = text("准备出发", 28, INK, true);
        // One line, autosized between 20 and 30 sp on API 26 and above.
        single(headline, 20, 30);
        instruction = text("正在准备导航…", 15, INK, false);
        instruction.setLineSpacing(dp(2), 1f);
        NavigationCardText.configure(headline, instruction);
        words.addView(headline, new LinearLayout.LayoutParams(-1, -2));
        words.addView(instruction, new LinearLayout.LayoutParams(-1, -2));
        // Width 0 with weight 1 gives the text column all the space left between the 56 dp turn
        // view and the 48 dp compass.
        top.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
        compass = new Button(context);
        // TextView and View keep separate minimum sizes, so both are cleared; otherwise the
        // default button minimum would overflow the 48 dp slot.
        compass.setMinWidth(0);
        compass.setMinimumWidth(0);
        compass.setMinHeight(0);
        compass.setMinimumHeight(0);
        compass.setTextSize(14);
        NavigationCompassIcon.attach(compass);
        compass.setContentDescription(tr("指南针，点击朝北跟随"));
        top.addView(compass, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(top);

        speedCard = column();
        speedCard.setGravity(Gravity.CENTER);
        speedCard.setElevation(dp(8));
        speed = text("—", 29, INK, true);
        speed.setGravity(Gravity.CENTER);
        single(speed, 20, 30);
        speedCard.addView(speed, new LinearLayout.LayoutParams(-1, dp(36)));
        TextView unit = text("km/h", 11, MUTED, false);
        unit.setGravity(Gravity.CENTER);
        speedCard.addView(unit);
        // Initial description until render reports a speed.
        speedCard.setContentDescription(tr("当前速度未知"));
        addView(speedCard);

        bottom = row();
        bottom.setPadding(dp(6), dp(10), dp(6), dp(10));
        bottom.setElevation(dp(12));
        bottom.setContentDescription(SdkLanguage.format(this.language, "前往%s的行程信息", destinationName));
        // Icon-only; applyTheme attaches the close icon.
        exit = button("", false);
        exit.setContentDescription(tr("退出导航"));
        bottom.addView(exit, new LinearLayout.LayoutParams(dp(48), dp(48)));
        values = row();
        duration = metric(values, "剩余时间");
        remaining = metric(values, "剩余距离");
        eta = metric(values, "预计到达");
        bottom.addView(values, new LinearLayout.LayoutParams(0, -1, 1f));
        overview = button("", false);
        overview.setContentDescription(tr("查看整条路线"));
        // Disabled and dimmed to 0.4 until render receives a non-null route.
        overview.setEnabled(false);
        overview.setAlpha(0.4f);
        bottom.addView(overview, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(bottom);

        follow = button("回到位置", false);
        follow.setContentDescription(tr("回到当前位置并恢复地图跟随"));
        // Starts hidden; following() keeps it hidden.
        follow.setVisibility(GONE);
        mapControls = new NavigationMapControls(context, language);
        addView(mapControls);
        retry = button("重新尝试", true);
        DeliveryIcon.beside(retry, DeliveryIcon.Kind.REFRESH, Color.WHITE, 18);
        retry.setElevation(dp(6));
        retry.setVisibility(GONE);
        addView(retry);

        progressTrack = new FrameLayout(context);
        progressTrack.setContentDescription(tr("行程进度"));
        progressFill = new View(context);
        // Scale 0 leaves the strip empty until render has a route.
        progressFill.setScaleY(0f);
        // The pivot is placed at the bottom edge (height), so scaling shrinks the fill toward the
        // bottom. It is reset on every layout because the height can change.
        progressFill.addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> v.setPivotY(b - t));
        progressTrack.addView(progressFill, new FrameLayout.LayoutParams(-1, -1));
        addView(progressTrack);

        addView(copyright);

        // All panels are already children through addView before being handed to the inherited
        // bind.
        bind(top, bottom, speedCard, mapControls, progressTrack, retry, copyright);
        // The first theme comes from the host's current night mode.
        applyTheme(HostTheme.isNight(context));
    }

    void applyTheme(boolean night) {
        // Day and night values; the night ones equal the class constants.
        int panel = night ? 0xfa112030 : 0xfaffffff;
        int ink = night ? 0xffe7eff7 : 0xff243c50;
        int muted = night ? 0xffa9bbce : 0xff617487;
        int accent = MapPalette.navigationAccent(night);
        top.setBackground(shape(panel, 24));
        bottom.setBackground(shape(panel, 24));
        speedCard.setBackground(shape(panel, 42));
        // Recolors every TextView below this layout by text size; see tintText.
        tintText(this, ink, muted);
        copyright.applyTheme(night);
        turn.setTextColor(accent);
        mapControls.setNight(night);
        // The icon buttons get a transparent rounded ripple, so only the press highlight shows.
        for (Button b : new Button[] {overview, exit, compass})
            b.setBackground(ripple(Color.TRANSPARENT, 18));
        compass.setTextColor(accent);
        follow.setTextColor(accent);
        follow.setBackground(ripple(panel, 18));
        // Icons are reattached with the current accent on every theme change.
        DeliveryIcon.beside(follow, DeliveryIcon.Kind.LOCATION, accent, 18);
        NavigationOverviewIcon.attach(overview, accent);
        DeliveryIcon.beside(exit, DeliveryIcon.Kind.CLOSE, accent, 22);
        // Exit has no text, so the icon needs no gap.
        exit.setCompoundDrawablePadding(0);
        retry.setBackground(ripple(accent, 18));
        retry.setTextColor(Color.WHITE);
        progressTrack.setBackground(shape(night ? 0xff344559 : 0xffdce8ed, 4));
        progressFill.setBackground(shape(accent, 4));
    }

    private void tintText(View view, int ink, int muted) {
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            // Converts the pixel size to sp by dividing by scaledDensity. Text of 12 sp or less
            // (captions at 10, the unit at 11) gets the muted color; anything larger gets ink.
            float textDp = label.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            label.setTextColor(textDp <= 12 ? muted : ink);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tintText(((ViewGroup) view).getChildAt(i), ink, muted);
        }
    }

    void showStatus(String value, boolean canRetry) {
        set(headline, canRetry ? "需要处理" : "准备出发");
        // A null status shows "请稍候". NaN tells the banner there is no distance to include.
        setBanner(value == null ? "请稍候" : value, Double.NaN);
        turn.setText("…");
        retry.setVisibility(canRetry ? VISIBLE : GONE);
        // Re-applies the follow state so the follow button stays hidden.
        following(isFollowing);
    }

    void render(
            NavigationSession.Info info,
            ZallenoRoute route,
            boolean active,
            String serviceStatus) {
        long now = System.currentTimeMillis();
        // Age of the last fix. A negative age (timestamp ahead of the clock) counts as stale.
        long age = now - info.getLocationTime();
        // Fresh needs a fix at most 5,000 ms old, a reliable flag and an active session. For
        // example, a 6,000 ms old fix shows "—" as the speed.
        boolean fresh = age >= 0 && age <= 5_000 && info.locationReliable && active;
        set(speed, fresh ? info.getDisplaySpeedText() : "—");
        speedCard.setContentDescription(SdkLanguage.format(language, "当前速度 %s 公里每小时", speed.getText()));

        ZallenoNavigationProgress progress = info.progress;
        boolean arrived = progress.hasArrived();
        String cue = progress.getInstruction();
        // Branch order matters: arrival wins over an inactive session, which wins over a stale
        // position, then over unconfirmed direction (unless approaching the start). Only the last
        // branch shows a maneuver distance.
        if (arrived) {
            set(headline, "已到达");
            setBanner("已抵达目的地，请留意实际道路", Double.NaN);
            turn.setText("◎");
        } else if (!active) {
            // An inactive session shows the service status with the retry button visible.
            showStatus(serviceStatus, true);
        } else if (!fresh) {
            set(headline, "等待定位");
            setBanner("位置暂未更新，请留意实际道路", Double.NaN);
            turn.setText("…");
        } else if (!info.directionConfirmed && !progress.isApproachingStart()) {
            set(headline, "确认方向");
            setBanner(cue, Double.NaN);
            turn.setText("…");
        } else {
            set(headline, SdkLanguage.format(
                    language,
                    "%s后",
                    distance(progress.getDistanceToManeuverMeters())));
            // The same distance shown in the headline is passed to the banner builder.
            setBanner(cue, progress.getDistanceToManeuverMeters());
            turn.setText(NavigationTurnSymbol.of(cue));
        }
        // The retry button is hidden only when the session is active or arrived; otherwise it
        // keeps the visibility showStatus gave it.
        if (active || arrived) {
            retry.setVisibility(GONE);
            following(isFollowing);
        }
        // Unknown GPS must never display a frozen "0 minutes remaining".
        set(duration, !fresh && !arrived ? "—" : SdkLanguage.format(
                language,
                "%s 分钟",
                Math.max(0L, (progress.getRemainingSeconds() + 59) / 60)));
        set(remaining, !fresh && !arrived ? "—" : distance(progress.getRemainingMeters()));
        set(eta, !fresh && !arrived
                ? "—"
                : timeFormat.format(new Date(now + Math.max(0L, progress.getRemainingSeconds()) * 1_000L)));
        // The progress strip follows the completed share of the route distance.
        double fraction = route != null && route.getDistanceMeters() > 0
                ? 1 - progress.getRemainingMeters() / route.getDistanceMeters()
                : 0;
        // The fraction is clamped to [0, 1]. Remaining distance above the route length would
        // otherwise go negative; arrival forces 1.
        float next = (float) Math.max(0, Math.min(1, arrived ? 1 : fraction));
        // The fill shows the remaining share. For a 10,000 m route with 2,500 m left, next is 0.75
        // and scaleY is 0.25; without a route it stays empty.
        progressFill.setScaleY(route == null ? 0f : 1f - next);
        progressTrack.setContentDescription(
                SdkLanguage.format(language, "行程已完成 %s%%", Math.round(next * 100)));
        overview.setEnabled(route != null);
        overview.setAlpha(route != null ? 1f : 0.4f);
        // Follow can be pressed only while the session is active.
        follow.setEnabled(active);
    }

    void following(boolean value) {
        isFollowing = value;
        // Only records the flag; the follow button is kept hidden, and setVisibility is skipped
        // when it is already GONE.
        if (follow.getVisibility() != GONE) follow.setVisibility(GONE);
    }

    boolean isFollowing() {
        return isFollowing;
    }

    private String distance(double meters) {
        // 1,000 m and above show one decimal kilometre (2,340 m gives "2.3 公里"). Below that the
        // value is rounded metres clamped at 0 (487.6 gives "488 米").
        return meters >= 1_000
                ? SdkLanguage.format(language, "%.1f 公里", meters / 1_000)
                : SdkLanguage.format(language, "%s 米", Math.max(0, Math.round(meters)));
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(getContext());
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private LinearLayout row() {
        LinearLayout v = new LinearLayout(getContext());
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    /**
     * Builds a value-over-caption column with weight 1, so the three metrics share the bar width
     * equally. Returns the value view for render to update.
     */
    private TextView metric(LinearLayout parent, String caption) {
        LinearLayout col = column();
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(2), 0, dp(2), 0);
        TextView v = text("—", 18, INK, true);
        v.setGravity(Gravity.CENTER);
        single(v, 12, 19);
        col.addView(v, new LinearLayout.LayoutParams(-1, dp(30)));
        TextView label = text(caption, 10, MUTED, false);
        label.setGravity(Gravity.CENTER);
        single(label, 8, 10);
        col.addView(label, new LinearLayout.LayoutParams(-1, dp(20)));
        parent.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        return v;
    }

    private TextView text(String s, int size, int color, boolean bold) {
        TextView v = new TextView(getContext());
        // The text is localized here, and the size is in sp.
        v.setText(tr(s));
        v.setTextSize(size);
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    private Button button(String value, boolean primary) {
        // Shared style for all HUD buttons: bold 13 sp single line with ellipsis, no minimum size,
        // a rounded ripple background.
        Button b = new DeliveryActionButton(getContext());
        b.setText(tr(value));
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setTextColor(primary ? Color.WHITE : INK);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(6), 0, dp(6), 0);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setBackground(ripple(primary ? BLUE : 0xff293a4c, 13));
        return b;
    }

    private void single(TextView v, int min, int max) {
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        // Autosizing exists only from API 26; older devices get the minimum size as a fixed size.
        if (Build.VERSION.SDK_INT >= 26)
            v.setAutoSizeTextTypeUniformWithConfiguration(min, max, 1, TypedValue.COMPLEX_UNIT_SP);
        else v.setTextSize(min);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private RippleDrawable ripple(int color, int radius) {
        // A fixed translucent blue press highlight over a rounded fill of the given color. The
        // white rounded mask keeps the ripple inside the corners.
        return new RippleDrawable(ColorStateList.valueOf(0x221268e5),
                shape(color, radius), shape(Color.WHITE, radius));
    }

    private int dp(int value) {
        // Density-independent pixels to physical pixels, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void setBanner(String value, double distanceShownMeters) {
        String localized = SdkLanguage.bannerInstruction(
                language,
                value,
                distanceShownMeters);
        // Skips setText when the localized banner is unchanged, avoiding needless relayout on
        // every update.
        if (!TextUtils.equals(instruction.getText(), localized)) {
            instruction.setText(localized);
        }
    }

    private void set(TextView v, CharSequence value) {
        // Localizes before comparing, so the check runs against the text actually shown.
        value = tr(value.toString());
        if (!TextUtils.equals(v.getText(), value)) v.setText(value);
    }
}
