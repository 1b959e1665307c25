/*
 * Caps upload batches at eight images and a byte limit that drops to half the smaller of the limit
 * and the batch size after a batch slower than 2 ms, and grows by 16 KiB after one under 0.5 ms,
 * within 16 to 128 KiB.
 */
package cn.zalleno.mapsdk.internal;

/** Adapts image batch sizes to the measured upload time. */
final class ImageUploadBudget {
    private static final long TARGET_NANOS = 2_000_000L;
    private static final long MIN_BYTES = 16 * 1024L;
    private static final long MAX_BYTES = 128 * 1024L;
    private static final int MAX_IMAGES = 8;

    private long limit = MAX_BYTES;

    boolean allows(long batchBytes, int batchImages, long nextBytes, int nextImages) {
        // An empty batch always accepts its first image, even one larger than the limit.
        return batchImages == 0
                || batchImages + nextImages <= MAX_IMAGES && batchBytes + nextBytes <= limit;
    }

    void record(long bytes, long nanos) {
        if (bytes <= 0) return;
        if (nanos > TARGET_NANOS) limit = Math.max(MIN_BYTES, Math.min(limit / 2, bytes / 2));
        else if (nanos < TARGET_NANOS / 4) limit = Math.min(MAX_BYTES, limit + MIN_BYTES);
    }
}
