/*
 * Caches one access token per binding in a process-wide registry of at most 16 leases, evicting
 * the least recently used binding when the registry is full. A lease refreshes through its
 * exchange when it has no token or fewer than 30 seconds remain. invalidate clears only the exact
 * token instance that was rejected.
 */
package cn.zalleno.mapsdk.services.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以不可转义的 Android 绑定信息隔离 token 缓存。 缓存同时按 endpoint、数据集、Key、包名、签名摘要与构建类型隔离。
 */
final class AndroidTokenLease implements SdkClient.TokenProvider {
    private static final int MAX_CACHED_BINDINGS = 16;

    /**
     * Access order makes get refresh an entry, so the first key in iteration is the least recently
     * used.
     */
    private static final Map<List<String>, AndroidTokenLease> leases =
            new LinkedHashMap<>(16, 0.75f, true);

    private final SdkClient.TokenProvider exchange;
    private volatile SdkClient.AccessToken current;

    private AndroidTokenLease(SdkClient.TokenProvider exchange) {
        this.exchange = exchange;
    }

    static synchronized AndroidTokenLease forBinding(
            SdkClient.TokenProvider exchange, String... fields) {
        List<String> key = Arrays.asList(fields.clone());
        AndroidTokenLease lease = leases.get(key);
        // An existing lease keeps its first exchange; the one passed in now is dropped.
        if (lease == null) {
            if (leases.size() >= MAX_CACHED_BINDINGS) {
                leases.remove(leases.keySet().iterator().next());
            }
            lease = new AndroidTokenLease(exchange);
            leases.put(key, lease);
        }
        return lease;
    }

    @Override
    public synchronized SdkClient.AccessToken getToken() throws Exception {
        if (current == null
                || current.expiresAtMillis - System.currentTimeMillis() < 30_000L) {
            current = exchange.getToken();
        }
        return current;
    }

    synchronized void invalidate(SdkClient.AccessToken rejected) {
        if (current == rejected) {
            current = null;
        }
    }

    boolean recognizes(SdkClient.AccessToken token) {
        return current == token;
    }
}
