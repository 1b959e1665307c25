package cn.zalleno.mapsdk.delivery;

/** An error with a machine-readable code such as LOCATION_TIMEOUT and a message for people. */
public final class DeliveryError {
    public final String code;
    public final String message;

    DeliveryError(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
