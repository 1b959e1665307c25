/*
 * Caches one prepared value and re-runs the supplier only when the dependency arguments differ
 * element-wise, by equals, from those of the previous successful call.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Arrays;
import java.util.function.Supplier;

public final class PreparedLayer<T> {

    private Object[] dependencies;
    private T value;

    public T get(Supplier<T> prepare, Object... next) {
        if (dependencies != null && Arrays.equals(dependencies, next)) {
            return value;
        }

        T prepared = prepare.get();
        value = prepared;
        dependencies = next.clone();
        return prepared;
    }
}
