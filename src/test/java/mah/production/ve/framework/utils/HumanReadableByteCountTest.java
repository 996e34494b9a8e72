/*
 * Checks humanReadableByteCount: counts below 1024 print as bytes, larger ones get two decimals in
 * the next power-of-1024 unit, and the flag picks KB or KiB.
 */
package mah.production.ve.framework.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class HumanReadableByteCountTest {

    @Test
    public void unitsStepBy1024() {
        Locale locale = Locale.getDefault();
        // US makes the decimal mark a dot; the previous default is restored at the end.
        Locale.setDefault(Locale.US);
        assertEquals("1023 B", ExtensionKt.humanReadableByteCount(1023, true));
        assertEquals("1.00 KB", ExtensionKt.humanReadableByteCount(1024, true));
        assertEquals("1.50 KB", ExtensionKt.humanReadableByteCount(1536, true));
        assertEquals("1.50 KiB", ExtensionKt.humanReadableByteCount(1536, false));
        // 2359296 is 2.25 × 1024 × 1024.
        assertEquals("2.25 MB", ExtensionKt.humanReadableByteCount(2359296, true));
        assertEquals("3.00 GB", ExtensionKt.humanReadableByteCount(3L << 30, true));
        Locale.setDefault(locale);
    }
}
