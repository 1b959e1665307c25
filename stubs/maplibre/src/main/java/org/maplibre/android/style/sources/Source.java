package org.maplibre.android.style.sources;

/** Stand-in for MapLibre's style source (native in the real map): its id and settings. */
public abstract class Source {
    private final String id;
    private Integer prefetchZoomDelta;
    String attribution;

    Source(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String getAttribution() { return attribution; }
    public Integer getPrefetchZoomDelta() { return prefetchZoomDelta; }
    public void setPrefetchZoomDelta(Integer delta) { prefetchZoomDelta = delta; }
    public long getNativePtr() { return 0; }
}
