package cn.zalleno.mapsdk.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import cn.zalleno.mapsdk.maps.internal.HostTheme;

import java.util.Objects;

/**
 * 配送导航页面管理类。
 * 负责创建导航 Intent，并把导航页错误回传给启动方。
 */
public final class ZallenoNaviPage {
    /** 启动导航页面 Intent 中的 Parcelable 参数键。 */
    static final String PARAMS = "cn.zalleno.delivery.PARAMS";
    /** 启动导航页面 Intent 的宿主地图模式键。 */
    static final String HOST_MODE = "cn.zalleno.delivery.HOST_MODE";
    /** 导航页错误回调使用的 ResultReceiver 参数键。 */
    static final String ERROR_RECEIVER = "cn.zalleno.delivery.ERROR_RECEIVER";
    /** 结果中的任务单 ID 键。 */
    public static final String RESULT_TASK_ID = "taskId";
    /** 结果中的修订号键。 */
    public static final String RESULT_REVISION = "revision";
    /** 结果中的结束原因键。 */
    public static final String RESULT_REASON = "reason";
    /** ResultReceiver 错误码字段。 */
    private static final String ERROR_CODE = "code";
    /** ResultReceiver 错误文本字段。 */
    private static final String ERROR_MESSAGE = "message";
    /** 单例实例。 */
    private static final ZallenoNaviPage INSTANCE = new ZallenoNaviPage();

    /**
     * 仅供单例使用的私有构造方法。
     */
    private ZallenoNaviPage() {}

    /**
     * 读取配送导航页的唯一入口实例。
     *
     * @return 当前进程共享的导航页实例
     */
    public static ZallenoNaviPage getInstance() {
        return INSTANCE;
    }

    /**
     * 判断是否支持指定的配送工具。
     *
     * @param type 外部传入的配送工具
     * @return true 表示该工具已被当前 SDK 放行，目前仅 CAR 返回 true
     */
    public static boolean supportsVehicle(DeliveryVehicleType type) {
        return type == DeliveryVehicleType.CAR;
    }

    /**
     * 创建导航页面 Intent。
     * 本方法不启动页面、不保存状态。
     *
     * @param context 当前所在的上下文对象，用于组装 Intent 并推导宿主地图模式
     * @param params 导航参数对象
     * @return 用于启动导航页的 Intent
     * @throws NullPointerException 当 params 为空时抛出
     * @throws IllegalArgumentException 当 vehicleType 尚未被 SDK 放行时抛出
     */
    public Intent createIntent(Context context, DeliveryNaviParams params) {
        Objects.requireNonNull(params);
        // A null vehicleType is not CAR, so it is rejected here with IllegalArgumentException, not
        // NullPointerException.
        if (!supportsVehicle(params.vehicleType)) {
            throw new IllegalArgumentException("UNSUPPORTED_VEHICLE: 当前数据服务尚未开放该车型导航："
                    + params.vehicleType);
        }
        // HOST_MODE is taken from the context when the Intent is built, not when the page starts.
        return new Intent(context, DeliveryNavigationActivity.class)
                // 若导航页已在栈中，清除其上层的 Activity
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(PARAMS, params)
                .putExtra(HOST_MODE, HostTheme.navigationMode(context));
    }

    /**
     * 启动配送导航页。
     *
     * @param context 当前所在的 Activity 上下文对象，用于组装 Intent 并启动页面
     * @param params 导航参数对象，不支持为空
     * @throws NullPointerException 当 params 为空时抛出
     * @throws IllegalArgumentException 当 vehicleType 尚未被 SDK 放行时抛出
     * @throws android.content.ActivityNotFoundException 当当前上下文无法启动导航 Activity 时抛出
     */
    public void showRouteActivity(Activity context, DeliveryNaviParams params) {
        // This runs before the Intent is built, so it runs even when createIntent then throws.
        DeliveryLocationHub.main();
        context.startActivity(createIntent(context, params));
    }

    /**
     * 创建带错误接收器的导航页面 Intent。
     * 当 errorListener 为空时等同于 {@link #createIntent(Context, DeliveryNaviParams)}。
     *
     * @param context 当前所在的上下文对象，用于组装 Intent 并推导宿主地图模式
     * @param params 导航参数对象
     * @param errorListener 导航页错误回调；传入后用于向启动方返回错误
     * @return 用于启动导航页的 Intent
     * @throws NullPointerException 当 params 为空时抛出
     * @throws IllegalArgumentException 当 vehicleType 尚未被 SDK 放行时抛出
     */
    public Intent createIntent(Context context, DeliveryNaviParams params, ErrorListener errorListener) {
        // Validation runs first, so a bad params value throws before any receiver is created. A
        // null listener returns this Intent unchanged.
        Intent intent = createIntent(context, params);
        if (errorListener == null) {
            return intent;
        }
        // The Handler on the main looper makes onReceiveResult, and so the listener, run on the
        // main thread. The receiver goes into the Intent as a Parcelable, so errors sent by the
        // navigation page reach this listener.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A RuntimeException from the listener is only logged, so a faulty callback cannot
                // crash the main thread. The resultCode is ignored.
                try {
                    errorListener.onError(resultData.getString(ERROR_CODE), resultData.getString(ERROR_MESSAGE));
                } catch (RuntimeException error) {
                    Log.w("ZallenoDelivery", "Navigation error listener failed", error);
                }
            }
        };
        return intent.putExtra(ERROR_RECEIVER, receiver);
    }

    /**
     * 启动带错误回调的配送导航页。
     *
     * @param context 当前所在的 Activity 上下文对象，用于组装 Intent 并启动页面
     * @param params 导航参数对象，不支持为空
     * @param errorListener 导航页错误回调，可传入空值
     * @throws NullPointerException 当 params 为空时抛出
     * @throws IllegalArgumentException 当 vehicleType 尚未被 SDK 放行时抛出
     * @throws android.content.ActivityNotFoundException 当当前上下文无法启动导航 Activity 时抛出
     */
    public void showRouteActivity(Activity context, DeliveryNaviParams params, ErrorListener errorListener) {
        // This runs before the Intent is built, so it runs even when createIntent then throws.
        DeliveryLocationHub.main();
        context.startActivity(createIntent(context, params, errorListener));
    }

    /**
     * 接收配送导航页错误码和错误信息。
     */
    @FunctionalInterface
    public interface ErrorListener {
        /** 导航页发生错误时回调，通知调用方错误码和错误信息。 */
        void onError(String errorCode, String message);
    }

    /**
     * 发送导航页错误结果。
     * ResultReceiver 为空时直接返回。
     *
     * @param receiver 调用方传入的结果回调
     * @param errorCode 错误码
     * @param message 错误信息
     */
    static void sendError(ResultReceiver receiver, String errorCode, String message) {
        // Intents built without a listener carry no ERROR_RECEIVER extra, so this check turns
        // sendError into a no-op for them.
        if (receiver == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString(ERROR_CODE, errorCode);
        data.putString(ERROR_MESSAGE, message);
        // The result code is always RESULT_CANCELED. Only the Bundle fields carry the error.
        receiver.send(Activity.RESULT_CANCELED, data);
    }
}
