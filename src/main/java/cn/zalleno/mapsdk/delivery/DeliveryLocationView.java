/*
 * Card that shows the phone's current location, or its straight-line distance to a bound
 * destination, from a bound DeliveryLocationClient. locate cancels any earlier request, then
 * starts a new one whose callback is tagged with the current generation, so results from cancelled
 * requests are dropped. The fields locating, errorText, lastLocation and lastDistance hold all
 * display state, and render turns them into one of four states with labels translated through
 * SdkLanguage. applyTheme resolves the day or night palette and runs from render, configuration
 * changes and window callbacks. bind must be called before locate, and detaching cancels any
 * running request.
 */
package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.maps.MapTheme;
import cn.zalleno.mapsdk.maps.internal.HostTheme;

import java.util.Locale;
import java.util.Objects;

/**
 * Compact view for displaying the current phone location and straight-line
 * distance from the receiving entrance. It is not a navigation route view.
 */
public final class DeliveryLocationView extends LinearLayout {
    private final TextView title;
    private final TextView detail;
    private final TextView precision;
    private final Button refresh;
    private DeliveryLocationClient client;
    private DeliveryPoint target;
    private DeliveryRequest request;
    private DeliveryLocationClient.Callback listener;
    /**
     * Each cancel increments this value; a callback applies its result only while its captured
     * value still matches.
     */
    private long generation;
    private ZallenoLocation lastLocation;
    private Double lastDistance;
    private String errorText;
    private boolean locating;

    /**
     * When set, the refresh button runs this instead of locate.
     */
    private Runnable permissionAction;
    private String language = "zh-CN";

    /** Language for every built-in label rendered by this view. */
    public void setLanguage(String tag) {
        // Re-rendering is needed because every label is translated through tr at render time.
        language = SdkLanguage.normalize(tag);
        render();
    }
    public String getLanguage() { return language; }
    private String tr(String source) { return SdkLanguage.text(language, source); }
    private String format(String source, Object... args) {
        return SdkLanguage.format(language, source, args);
    }
    private MapTheme themeMode = MapTheme.AUTO;
    private MapTheme resolvedTheme;
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            applyTheme();
        }
    };

    /** Switches between automatic day/night, or fixes the panel palette. */
    public void setTheme(MapTheme theme) {
        themeMode = Objects.requireNonNull(theme);
        // Clearing the resolved theme forces applyTheme to repaint even if the resolved palette is
        // unchanged, for example when switching from AUTO to DAY during daytime.
        resolvedTheme = null;
        applyTheme();
    }

    public MapTheme getTheme() {
        return themeMode;
    }

    private void applyTheme() {
        // AUTO follows HostTheme.isNight, and other modes are used as they are. The early return
        // makes repeated calls from render cheap when the palette is unchanged.
        MapTheme next = themeMode == MapTheme.AUTO
                ? (HostTheme.isNight(getContext()) ? MapTheme.NIGHT : MapTheme.DAY) : themeMode;
        if (next == resolvedTheme) return;
        resolvedTheme = next;
        boolean night = next == MapTheme.NIGHT;
        int primary = night ? 0xFFE7EFF7 : 0xFF243C50;
        int secondary = night ? 0xFFA9BBCE : 0xFF617487;
        int accent = night ? 0xFF64E4B3 : 0xFF087D65;
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(night ? 0xFF112030 : 0xFFF0F6F1);
        panel.setCornerRadius(dp(20));
        setBackground(panel);
        title.setTextColor(primary);
        detail.setTextColor(secondary);
        precision.setTextColor(secondary);
        refresh.setTextColor(accent);
        DeliveryIcon.beside(title, DeliveryIcon.Kind.PIN, accent, 19);
        DeliveryIcon.beside(refresh, DeliveryIcon.Kind.REFRESH, accent, 20);
        GradientDrawable action = new GradientDrawable();
        action.setColor(night ? 0xFF293A4C : 0xFFFFFFFF);
        action.setCornerRadius(dp(12));
        refresh.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2264E4B3), action, null));
    }

    public DeliveryLocationView(Context context) { this(context, null); }

    public DeliveryLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(18), dp(20), dp(18));
        // This background and the colours set below are replaced by applyTheme on the first render
        // at the end of the constructor, because resolvedTheme starts out null.
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFF0F6F1);
        background.setCornerRadius(dp(20));
        setBackground(background);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        addView(top, new LayoutParams(-1, -2));
        title = text("当前位置", 16, 0xFF254B3A, true);
        DeliveryIcon.beside(title, DeliveryIcon.Kind.PIN, 0xFF2C654A, 19);
        // Zero width with weight 1 lets the title take the remaining width, which pushes the
        // precision label to the end of the row.
        top.addView(title, new LayoutParams(0, -2, 1));
        precision = text("等待定位", 12, 0xFF708578, false);
        top.addView(precision);

        detail = text("点击刷新，获取真实位置与定位精度", 13, 0xFF6B8173, false);
        detail.setPadding(0, dp(10), 0, dp(12));
        addView(detail);

        refresh = new DeliveryActionButton(context);
        refresh.setText("刷新位置");
        refresh.setTextSize(14);
        refresh.setTextColor(0xFF2C654A);
        refresh.setAllCaps(false);
        DeliveryIcon.beside(refresh, DeliveryIcon.Kind.REFRESH, 0xFF2C654A, 20);
        refresh.setContentDescription("刷新当前位置与定位精度");
        refresh.setMinHeight(0);
        refresh.setMinimumHeight(0);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xFFFFFFFF);
        button.setCornerRadius(dp(12));
        refresh.setBackground(new RippleDrawable(ColorStateList.valueOf(0x222C654A), button, null));
        addView(refresh, new LayoutParams(-1, dp(48)));
        refresh.setOnClickListener(view -> {
            if (permissionAction != null) permissionAction.run();
            else locate();
        });
        // render comes last because it and applyTheme touch every view field.
        render();
    }

    /** A card owns only one client callback; rebinding cancels any old request. */
    public void bind(DeliveryLocationClient source, DeliveryPoint destination) {
        // Cancelling first closes the old client's request and makes its late callback stale. A
        // null destination means no distance is measured.
        cancel();
        client = Objects.requireNonNull(source);
        target = destination;
        lastLocation = null; lastDistance = null; errorText = null;
        render();
    }

    /** Revokes the current callback; newer generations also discard old results. */
    public void cancel() {
        // The generation is incremented before the request is closed, so a callback fired during
        // close is already stale.
        generation++;
        if (request != null) { request.close(); request = null; }
        locating = false; render();
    }

    public void setResultListener(DeliveryLocationClient.Callback callback) { listener = callback; }

    /** Supplies an action run on refresh instead of starting a location request. */
    public void setLocationAction(Runnable action) { permissionAction = action; }

    /** Safe explicit refresh: cancels any older request before starting. */
    public void locate() {
        if (client == null) throw new IllegalStateException("Bind DeliveryLocationClient first");
        cancel();
        // The value is captured after cancel's increment and identifies this request only.
        long expected = generation;
        locating = true; errorText = null; render();
        DeliveryLocationClient.Callback callback = (result, error) -> {
            // A stale callback returns without touching state or the listener.
            if (expected != generation) return;
            request = null; locating = false;
            // On error lastLocation is kept, but render shows the error state in preference to it.
            if (error != null) errorText = error.message;
            else { lastLocation = result.location; lastDistance = result.straightLineDistanceMeters; errorText = null; }
            render();
            if (listener != null) listener.onResult(result, error);
        };
        try {
            // With no target a plain location is requested; otherwise the result carries
            // straightLineDistanceMeters.
            request = target == null ? client.getCurrentLocation(callback) : client.measureDistanceTo(target, callback);
        } catch (RuntimeException failure) {
            locating = false;
            errorText = failure.getMessage() == null ? "定位暂不可用" : failure.getMessage();
            render();
            if (listener != null) listener.onResult(null, new DeliveryError("LOCATION_START", errorText));
        }
    }

    /** Displays a location supplied by the host, cancelling any running request. */
    public void showLocation(ZallenoLocation location) {
        if (location == null) return;
        cancel();
        lastLocation = location;
        lastDistance = null;
        // A non-zero error code shows the error state, even though the location is still stored.
        errorText = location.getErrorCode() == 0
                ? null : location.getErrorInfo();
        render();
    }

    private void render() {
        refresh.setText(tr("刷新位置"));
        refresh.setContentDescription(tr("刷新当前位置与定位精度"));
        refresh.setEnabled(!locating);
        applyTheme();
        // Priority order is locating, then error, then no location yet, then the location itself.
        if (locating) {
            title.setText(tr("正在定位…"));
            detail.setText(tr("正在获取新鲜、准确的位置信息"));
            precision.setText(tr("等待定位"));
        } else if (errorText != null) {
            title.setText(tr("暂时无法定位"));
            detail.setText(tr(errorText));
            precision.setText(tr("可重试"));
        } else if (lastLocation == null) {
            title.setText(tr("当前位置"));
            detail.setText(tr("点击刷新，获取真实位置与定位精度"));
            precision.setText(tr("等待定位"));
        } else {
            // Age is clamped at 0 for fix times in the future. For a fix 12,400 ms old with no
            // distance, the title is the stale label and the freshness reads 12 seconds, because
            // 12400 / 1000 truncates to 12.
            long age = Math.max(0L, System.currentTimeMillis() - lastLocation.getTime());
            title.setText(lastDistance != null
                    ? format("距收货入口 %s 米 · 直线", Math.round(lastDistance))
                    : tr(age > 5_000 ? "位置待更新" : "当前位置已更新"));
            precision.setText(format("精度 ±%s 米", Math.round(lastLocation.getAccuracy())));
            String freshness = age > 5_000
                    ? format("最后更新 %s 秒前", age / 1_000)
                    : tr("刚刚更新");
            // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
            detail.setText(String.format(Locale.ROOT,
                    "%.6f, %.6f\n%s · WGS84",
                    lastLocation.getLatitude(), lastLocation.getLongitude(), freshness));
        }
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private int dp(int value) {
        // For example, 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change, such as switching night mode, can change what AUTO resolves to.
        applyTheme();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(themeTick);
        themeTick.run();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        removeCallbacks(themeTick);
        // The theme is re-resolved when the window becomes visible again while attached.
        if (visibility == VISIBLE && isAttachedToWindow() && title != null) themeTick.run();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(themeTick);
        // Cancelling closes the request, and any callback arriving after detach is ignored.
        cancel();
        super.onDetachedFromWindow();
    }
}
