/*
 * Turns a raw numeric location error code into a public error with a category, a fixed English
 * message and the caller's detail. from maps codes 1 to 7 onto the named categories in order and
 * returns null for 0 as no error. Any other value, including negatives, becomes UNKNOWN with the
 * raw code kept.
 */
package cn.zalleno.mapsdk.location;

/** Public location error for SDK consumers. */
public final class LocationError {
    public enum Code {
        PERMISSION_DENIED, PROVIDER_DISABLED, TIMEOUT, SOURCE_FAILURE,
        STOPPED, PRIVACY_DENIED, ACCURACY_INSUFFICIENT, UNKNOWN
    }

    public final Code code;
    public final int rawCode;
    public final String message;
    public final String detail;

    private LocationError(Code code, int rawCode, String message, String detail) {
        this.code = code;
        this.rawCode = rawCode;
        this.message = message;
        // A null detail becomes an empty string, so consumers never read a null detail.
        this.detail = detail == null ? "" : detail;
    }

    public static LocationError from(int code, String detail) {
        switch (code) {
            // Zero means success, so callers must handle a null result.
            case 0: return null;
            case 1:
                return new LocationError(Code.PERMISSION_DENIED, code,
                        "Location permission is required", detail);
            case 2:
                return new LocationError(Code.PROVIDER_DISABLED, code,
                        "Location services are disabled", detail);
            case 3:
                return new LocationError(Code.TIMEOUT, code,
                        "Location request timed out", detail);
            case 4:
                return new LocationError(Code.SOURCE_FAILURE, code,
                        "Location provider failed", detail);
            case 5:
                return new LocationError(Code.STOPPED, code,
                        "Location service stopped", detail);
            case 6:
                return new LocationError(Code.PRIVACY_DENIED, code,
                        "Location consent has not been granted", detail);
            case 7:
                return new LocationError(Code.ACCURACY_INSUFFICIENT, code,
                        "No location met the requested accuracy", detail);
            default:
                // Unrecognised codes keep their value in rawCode, so from(42, null) yields UNKNOWN
                // with rawCode 42.
                return new LocationError(Code.UNKNOWN, code,
                        "Unknown location error", detail);
        }
    }
}
