package cn.zalleno.mapsdk.services.core;

import androidx.annotation.NonNull;

/** Optional error sink; only the operation, error code and request id are passed on. */
public final class SdkLogger {
  private static volatile ErrorLogger logger;

  private SdkLogger() {}

  public interface ErrorLogger {
    void onError(@NonNull String operation, @NonNull String code, @NonNull String requestId);
  }

  public static void setErrorLogger(ErrorLogger value) {
    logger = value;
  }

  public static void report(String operation, SdkException error) {
    // The volatile field is read once, so a concurrent setErrorLogger(null) cannot clear it
    // between the null check and the call.
    ErrorLogger current = logger;
    if (current != null && error != null) {
      // A logger that throws must not disturb the failing operation, so its RuntimeException is
      // dropped.
      try {
        current.onError(operation, error.getCode(), error.getRequestId());
      } catch (RuntimeException ignored) {}
    }
  }
}
