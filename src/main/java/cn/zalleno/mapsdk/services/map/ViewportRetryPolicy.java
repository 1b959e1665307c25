/*
 * Classifies a failed viewport request. split decides whether to retry with finer tiles, delay
 * gives a retry wait in milliseconds or -1 for none, and nextWake picks the next time to act.
 */
package cn.zalleno.mapsdk.services.map;

import cn.zalleno.mapsdk.services.core.SdkException;

final class ViewportRetryPolicy {
    private ViewportRetryPolicy() {}

    /**
     * Splitting only happens below tile zoom 22, and only for a 413 status or one of the two
     * viewport size codes.
     */
    static boolean split(SdkException error, int tileZoom) {
        return tileZoom < 22
                && error != null
                && (error.getHttpStatus() == 413
                || "VIEWPORT_TOO_LARGE".equals(error.getCode())
                || "VIEWPORT_TOO_DENSE".equals(error.getCode()));
    }

    static long delay(SdkException error) {
        int status = error.getHttpStatus();
        if (status == 429) {
            // A negative Retry-After falls back to 60 s, and any hint is raised to at least 1 s;
            // for example, 300 becomes 1000.
            return Math.max(1000L, error.getRetryAfterMillis() < 0L
                    ? 60000L : error.getRetryAfterMillis());
        }
        if (error.getErrorCode() == 2001
                || "CLIENT_BUSY".equals(error.getCode())
                || status == 408
                || (status >= 500 && status <= 599)) {
            return 2500L;
        }
        return -1L;
    }

    static long nextWake(long now, long backoff, Iterable<Long> deadlines) {
        // While now is before backoff, the backoff time wins even over earlier deadlines. With no
        // future deadline the result is Long.MAX_VALUE.
        if (now < backoff) return backoff;
        long next = Long.MAX_VALUE;
        for (long deadline : deadlines) if (deadline > now) next = Math.min(next, deadline);
        return next;
    }
}
