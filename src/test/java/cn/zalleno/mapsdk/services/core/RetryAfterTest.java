/*
 * Checks that RetryAfter.parse turns delta seconds or an HTTP date into milliseconds to wait from
 * now, and gives -1 for the unusable values listed.
 */
package cn.zalleno.mapsdk.services.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryAfterTest {
    @Test
    public void readsDeltaSecondsAndHttpDatesAndRefusesTheRest() {
        long now = 1_700_000_000_000L; // Tue, 14 Nov 2023 22:13:20 GMT
        assertEquals(120_000, RetryAfter.parse(" 120 ", now));
        // The HTTP date is 30 s after now, so 30000 ms.
        assertEquals(30_000, RetryAfter.parse("Tue, 14 Nov 2023 22:13:50 GMT", now));
        // A date already past means no wait.
        assertEquals(0, RetryAfter.parse("Tue, 14 Nov 2023 22:00:00 GMT", now));
        // A delta too large for a long is capped at Long.MAX_VALUE rather than refused.
        assertEquals(Long.MAX_VALUE, RetryAfter.parse("99999999999999999999", now));
        for (String unusable : new String[] {null, "", "-5", "1.5", "soon", "Tue, 14 Nov 2023"}) {
            assertEquals(unusable, -1, RetryAfter.parse(unusable, now));
        }
    }
}
