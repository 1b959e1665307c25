/*
 * Builds a one-line, readable summary of the live navigation surfaces on a device. It joins three
 * clauses: a system notification tier chosen by SDK level, an overlay clause chosen by the overlay
 * permission, and a vendor clause chosen by substring matches on the manufacturer name.
 */
package cn.zalleno.mapsdk.navi.services;

import java.util.Locale;

public final class NavigationLiveSurfaces {
    private NavigationLiveSurfaces() {
    }

    public static String active(String manufacturer, int sdk, boolean overlayPermitted) {
        // A null manufacturer becomes empty and falls through to the generic clause. Locale.ROOT
        // keeps the substring checks independent of the device locale.
        String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        String oem;
        if (maker.contains("huawei") || maker.contains("honor")) {
            oem = "华为/荣耀实况窗未接（仓库无实况窗凭据，不引入闭源 SDK）";
        } else if (maker.contains("xiaomi") || maker.contains("redmi")) {
            oem = "小米焦点通知未接（无厂商授权）";
        } else if (maker.contains("oppo") || maker.contains("realme") || maker.contains("oneplus")) {
            oem = "OPPO/realme 流体云未接";
        } else if (maker.contains("vivo") || maker.contains("iqoo")) {
            oem = "vivo 原子通知未接";
        } else {
            oem = "无厂商胶囊接口";
        }
        // Thresholds are checked from highest down; for example, sdk 35 gets the middle clause and
        // 36 or above gets the first.
        String system = sdk >= 36
                ? "Android 16+ 已请求 promoted ongoing"
                : sdk >= 34 ? "Android 14+ 自定义 ongoing，锁屏公开" : "自定义 ongoing 通知";
        String overlay = overlayPermitted
                ? "已允许悬浮窗时在桌面显示导航卡"
                : "未授权悬浮窗，桌面靠通知栏/锁屏卡片";
        return system + "；" + overlay + "；" + oem;
    }
}
