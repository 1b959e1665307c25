package cn.zalleno.mapsdk.services;

/**
 * 供jar消费者在运行期识别SDK坐标版本。
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "cn.zalleno.mapsdk.services";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "0.1.0-alpha.39";
}
