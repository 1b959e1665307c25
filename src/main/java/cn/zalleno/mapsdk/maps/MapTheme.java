package cn.zalleno.mapsdk.maps;

/** AUTO follows the host's UI theme; DAY and NIGHT are fixed. */
public enum MapTheme {
    AUTO,
    DAY,
    NIGHT
}
