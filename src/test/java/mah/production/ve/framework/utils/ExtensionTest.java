/*
 * Checks msToHourMinSec: 123_456 ms is 2 min 3.456 s, with hours and milliseconds shown only when
 * asked for.
 */
package mah.production.ve.framework.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExtensionTest {

    @Test
    public void msToHourMinSecShowsHoursWhenAskedOrPresentAndMillisWhenAsked() {
        assertEquals("02:03", ExtensionKt.msToHourMinSec(123_456L, false, false));
        assertEquals("00:02:03", ExtensionKt.msToHourMinSec(123_456L, true, false));
        assertEquals("00:02:03.456", ExtensionKt.msToHourMinSec(123_456L, true, true));
        // Hours also show when non-zero, and they do not wrap at 24: 90_000_007 ms reads as 25
        // hours and 7 ms.
        assertEquals("01:02:03", ExtensionKt.msToHourMinSec(3_723_456L, false, false));
        assertEquals("25:00:00.007", ExtensionKt.msToHourMinSec(90_000_007L, false, true));
    }
}
