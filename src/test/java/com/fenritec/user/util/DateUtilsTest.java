/*
 * Checks DateUtils on server timestamps under Robolectric: parsing takes the date and time at the
 * start of the string in the local zone and gives null, or -1 for the milliseconds form, when that
 * part is too short or not a date; formatting hands back its input when it cannot parse it.
 */
package com.fenritec.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void parsesTheFirstNineteenCharactersInTheLocalZone() {
        Calendar calendar = Calendar.getInstance();
        // The assertions expect hour 9, so the offset after the nineteenth character does not
        // shift the time.
        calendar.setTime(DateUtils.parseDate("2026-12-16T09:30:15+05:30"));
        assertEquals(2026, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, calendar.get(Calendar.SECOND));

        assertNull(DateUtils.parseDate("2026-12-16"));
        assertNull(DateUtils.parseDate("not a date at all!!"));
        assertEquals(-1, DateUtils.parseTimeMillis("2026-12-16"));
    }

    @Test
    public void formatsOrHandsBackWhatItCannotParse() {
        // A null pattern gives the day, short month and year form.
        assertEquals("16 Dec, 2026", DateUtils.formatDate("2026-12-16T09:30:00", null));
        assertEquals("09:30 AM", DateUtils.formatDate("2026-12-16T09:30:00", "hh:mm aa"));
        // Input that is not a date comes back unchanged, not null.
        assertEquals("tomorrow", DateUtils.formatDate("tomorrow", "hh:mm aa"));
    }
}
