/*
 * parse tries delta-seconds first and then one strict HTTP date format, measured against the
 * caller's clock.
 */
package cn.zalleno.mapsdk.services.core;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a Retry-After header: delta-seconds or an HTTP date. The delay is in milliseconds, or -1
 * when the header is absent or unusable.
 */
final class RetryAfter {
    private RetryAfter() {}

    static long parse(String value, long nowMillis) {
        if (value == null) return -1;
        String text = value.trim();
        if (text.isEmpty()) return -1;
        // Only plain digits count as seconds, so "120" gives 120000, while "-5" falls through to
        // the date parse and returns -1.
        if (text.chars().allMatch(Character::isDigit)) {
            try {
                return Math.multiplyExact(Long.parseLong(text), 1000L);
            } catch (ArithmeticException | NumberFormatException tooLarge) {
                // A value too large to hold saturates at Long.MAX_VALUE instead of failing.
                return Long.MAX_VALUE;
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // The whole text must be consumed, and non-lenient parsing also rejects out-of-range
        // fields.
        if (date == null || position.getIndex() != text.length()) return -1;
        // A date already in the past yields 0, never a negative delay.
        return Math.max(0, date.getTime() - nowMillis);
    }
}
