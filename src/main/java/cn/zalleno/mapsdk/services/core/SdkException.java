/*
 * Carries a numeric error category together with a string code and a request id, and, through the
 * longer constructor, an HTTP status and a retry delay. The two predicates classify
 * dataset-publication failures and authorization failures from those fields.
 */
package cn.zalleno.mapsdk.services.core;

import androidx.annotation.NonNull;

/** Public SDK error contract. */
public final class SdkException extends Exception {
  /**
   * Listeners receive this as the result code when no error occurred. GeocodeSearch passes the
   * literal 1000, which equals this value.
   */
  public static final int SUCCESS = 1000;
  public static final int NETWORK_ERROR = 2001;
  public static final int AUTH_ERROR = 2002;
  public static final int INVALID_ARGUMENT = 2003;
  public static final int NO_ROUTE = 2004;
  public static final int SERVER_ERROR = 2005;
  public static final int CANCELLED = 2006;

  private final int errorCode;
  private final String code;
  private final String requestId;
  private final int httpStatus;
  private final long retryAfterMillis;

  public SdkException(
      int errorCode,
      @NonNull String code,
      @NonNull String publicMessage,
      @NonNull String requestId) {
    // The short form records httpStatus 0 and retryAfterMillis -1 as its "not given" values.
    this(errorCode, code, publicMessage, requestId, 0, -1L);
  }

  public SdkException(
      int errorCode,
      @NonNull String code,
      @NonNull String publicMessage,
      @NonNull String requestId,
      int httpStatus,
      long retryAfterMillis) {
    super(publicMessage);
    this.errorCode = errorCode;
    this.code = code;
    this.requestId = requestId;
    this.httpStatus = httpStatus;
    this.retryAfterMillis = retryAfterMillis;
  }

  public int getErrorCode() {
    return errorCode;
  }

  @NonNull
  public String getCode() {
    return code;
  }

  @NonNull
  public String getRequestId() {
    return requestId;
  }

  public boolean isPublicationUnavailable() {
    return "DATASET_VERSION_DENIED".equals(code)
        || "DATASET_VERSION_NOT_FOUND".equals(code);
  }

  public boolean isAuthorizationFailure() {
    // An AUTH_ERROR whose code names a denied or missing dataset version is not counted here. For
    // example, errorCode 2002 with code DATASET_VERSION_DENIED returns false.
    return errorCode == AUTH_ERROR && !isPublicationUnavailable();
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  public long getRetryAfterMillis() {
    return retryAfterMillis;
  }
}
