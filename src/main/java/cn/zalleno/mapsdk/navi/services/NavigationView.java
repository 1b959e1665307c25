/*
 * Shows the current navigation instruction and a stop button bound to a
 * NavigationForegroundService, and recolours itself for day or night. An observer re-renders the
 * text and button when the service reports status. The observer is registered only while a service
 * is set and the view is attached to a window. The theme is recomputed on render, configuration
 * change, attach and visibility change, but colours are repainted only when the resolved day/night
 * value changes.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.services.internal.HostAppearance;

import java.util.Arrays;

public final class NavigationView extends LinearLayout implements AutoCloseable {
    private final TextView instruction;
    private final Button stop;

    private NavigationForegroundService service;
    private String language="zh-CN";

    private String themeMode="auto";
    private String resolvedTheme; // 上次套用的主题；变化才重绘，避免每次 tick 都动背景。
    private boolean themeClosed;
    private final Runnable themeTick=new Runnable(){public void run(){
        if(themeClosed)return;   // close() 之后不再套用主题。
        applyTheme();
    }};

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Padding is 16 dp converted to pixels; at a density of 3.0 that is 48 px on each side.
        int p=(int)(16*getResources().getDisplayMetrics().density);setPadding(p,p,p,p);
        setBackgroundColor(0xFFF5F8FC);
        instruction=new TextView(context);instruction.setTextSize(18);instruction.setTextColor(0xFF23354B);
        instruction.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(instruction,new LayoutParams(-1,-2));
        // The click does nothing until a service is set, and render also keeps the button disabled
        // in that case.
        stop=new Button(context);stop.setText("结束导航");stop.setOnClickListener(v->{if(service!=null)service.stopNavi();});
        addView(stop,new LayoutParams(-1,-2));render();}
    /**
     * Setting a non-null service lifts the closed flag again after close; setting null leaves it
     * closed.
     */
    public void setNavigationService(NavigationForegroundService value){ if(value!=null)themeClosed=false;
        // The old service is detached first so it stops calling render on this view. The new one
        // is observed here only if the view is already attached; otherwise onAttachedToWindow
        // registers it.
        if(service!=null)service.detach(observer);service=value;if(service!=null&&isAttachedToWindow())service.observe(observer);render();}
    /** 导航 HUD 的文案语言。默认简体中文。 */
    public void setLanguage(String language){this.language=SdkLanguage.normalize(language);render();}
    /** 主题：auto 跟随系统暗色；日夜各有一套前景/背景色，集中在此一处切换。 */
    public void setTheme(String value){if(!Arrays.asList("auto","day","night").contains(value))
            throw new IllegalArgumentException("Theme must be auto, day or night");themeMode=value;resolvedTheme=null;applyTheme();}
    public String getTheme(){return themeMode;}
    /** 当前实际生效的主题（auto 已解析）：day/night。 */
    public String getResolvedTheme(){applyTheme();return resolvedTheme;}
    /**
     * In auto mode the host's night state decides, so a system dark-mode change is picked up on
     * the next call.
     */
    private void applyTheme(){String next="auto".equals(themeMode)?(HostAppearance.isNight(getContext())?"night":"day"):themeMode;
        // setTheme clears resolvedTheme so that an explicit change always repaints, even when it
        // maps to the same value.
        if(next.equals(resolvedTheme))return;
        resolvedTheme=next;boolean night="night".equals(next);
        setBackgroundColor(night?0xFF112030:0xFFF5F8FC);instruction.setTextColor(night?0xFFE7EFF7:0xFF243C50);
        stop.setTextColor(night?0xFFFFB6A8:0xFFB63C29);stop.setBackgroundTintList(ColorStateList.valueOf(night?0xFF293A4C:0xFFEAF0F5));}
    @Override protected void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);applyTheme();}
    private final NavigationForegroundService.Observer observer=status->render();
    /**
     * Without a service a waiting placeholder is shown. The instruction and the button label both
     * pass through SdkLanguage for the chosen language.
     */
    private void render(){applyTheme();instruction.setText(SdkLanguage.instruction(language,service==null?"等待导航连接":service.getStatus()));stop.setText(SdkLanguage.text(language,"结束导航"));
        stop.setEnabled(service!=null&&service.isNavigating());}
    /**
     * A pending tick is removed and one runs at once, so the theme is rechecked before the service
     * starts calling render.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow();removeCallbacks(themeTick);themeTick.run();if(service!=null)service.observe(observer);}
    @Override protected void onDetachedFromWindow(){removeCallbacks(themeTick);if(service!=null)service.detach(observer);super.onDetachedFromWindow();}
    /** 窗口重新可见时立即重判一次主题。 */
    @Override protected void onWindowVisibilityChanged(int visibility){super.onWindowVisibilityChanged(visibility);
        // Pending ticks are dropped on every visibility change; an immediate recheck follows only
        // when the view is visible and attached.
        removeCallbacks(themeTick);
        if(visibility==View.VISIBLE&&isAttachedToWindow()&&instruction!=null)themeTick.run();}
    /** 关闭：终止主题 tick，并 detach 服务、清掉引用。 */
    @Override public void close(){themeClosed=true;removeCallbacks(themeTick);setNavigationService(null);}
}
