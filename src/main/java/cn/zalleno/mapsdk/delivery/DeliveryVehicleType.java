package cn.zalleno.mapsdk.delivery;

/** 配送工具。目前仅 CAR 已开放导航，其余车型由 ZallenoNaviPage 拒绝。 */
public enum DeliveryVehicleType {
    CAR,
    MOTORCYCLE
}
