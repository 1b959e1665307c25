/*
 * Runs at most one request at a time per service through client.execute. Each submit cancels the
 * previous request and advances a generation counter. The wrapped callback runs under the service
 * lock and delivers only if the service is not destroyed and the generation still matches; before
 * delivering, it records lastError and reports it.
 */
package cn.zalleno.mapsdk.services.core;

import java.util.Objects;

/** 智能服务共享的异步生命周期：最新结果闸门、统一错误上报、页面销毁后不交付旧回调。 */
@SuppressWarnings({"PMD.AbstractNaming", "PMD.GuardLogStatement"})
public abstract class AsyncService {
    protected final SdkClient client;
    private SdkClient.Request pending;
    private long generation;
    private boolean destroyed;
    private volatile SdkException lastError;

    protected AsyncService(SdkClient client) {
        this.client = Objects.requireNonNull(client);
    }

    protected synchronized <T> void submit(
            SdkClient.Operation<T> operation, SdkClient.Callback<T> callback) {
        if (destroyed) {
            throw new IllegalStateException("Service destroyed");
        }
        cancel();
        // Captured after cancel has advanced the counter. If it is 4 here, a later cancel or
        // submit makes it 5, and this request's late result is dropped.
        long current = generation;
        pending =
                client.execute(
                        operation,
                        (result, error) -> {
                            synchronized (this) {
                                if (destroyed || current != generation) {
                                    return;
                                }
                                lastError = error;
                                SdkLogger.report(getClass().getSimpleName(), error);
                                if (destroyed || current != generation) {
                                    return;
                                }
                                callback.onResult(result, error);
                            }
                        });
    }

    /** 取消当前请求并使其局部回调失效，但保留 Service 供后续再次使用。 */
    public synchronized void cancel() {
        generation++;
        if (pending != null) {
            pending.cancel();
        }
        pending = null;
    }

    /** 最近一次交付请求的错误，成功时为 null。 */
    public SdkException getLastError() {
        return lastError;
    }

    /** 销毁生命周期并取消未完成请求；之后 submit 会抛出 IllegalStateException。 */
    public synchronized void destroy() {
        // destroyed is never reset, so a destroyed service cannot be reused.
        destroyed = true;
        cancel();
    }
}
