/*
 * Checks that FilterUtils.stringToMillis reads an optionally signed number with an optional unit
 * letter as milliseconds, and rejects a lone sign with MagicDateException.
 */
package com.ca.codesv.engine.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.codesv.engine.filter.exception.MagicDateException;

import org.junit.jupiter.api.Test;

class FilterUtilsTest {

    @Test
    void readsOffsetUnitsAndSigns() throws Exception {
        assertEquals(4L, (long) FilterUtils.stringToMillis("4t"));
        assertEquals(-7000L, (long) FilterUtils.stringToMillis("-7s"));
        assertEquals(180000L, (long) FilterUtils.stringToMillis("3m"));
        assertEquals(32400000L, (long) FilterUtils.stringToMillis("+9H"));
        assertEquals(432000000L, (long) FilterUtils.stringToMillis("5 D"));
        // Six weeks, 6 × 604800000, gives 3628800000 ms, which is past the int range.
        assertEquals(-3628800000L, (long) FilterUtils.stringToMillis("-6w"));
        // A number with no unit counts as milliseconds.
        assertEquals(500L, (long) FilterUtils.stringToMillis("500"));
        assertThrows(MagicDateException.class, () -> FilterUtils.stringToMillis("-"));
    }
}
