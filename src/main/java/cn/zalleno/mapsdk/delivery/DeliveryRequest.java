package cn.zalleno.mapsdk.delivery;

/** A running measurement, subscription or service lease; close() ends it and may be repeated. */
public interface DeliveryRequest extends AutoCloseable {
    @Override
    void close();
}
