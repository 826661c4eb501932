/*
 * Checks DateParser.parse against the feed and tag date forms it reads and the inputs it must
 * answer with null. The first test gives many spellings of one instant, with zone names, numeric
 * offsets, a two-digit year, fractional seconds and surrounding whitespace, and each must give the
 * same millisecond value.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

/** The date forms of feeds (RSS pubDate, ISO 8601) and tags, and null for the rest. */
public class DateParserTest {

    /**
     * Every form in the first test must map to exactly this value.
     */
    private static final long JUNE_3_0900_UTC = 1748941200000L;

    @Test
    public void readsRfc822AndIso8601FormsOfOneInstant() {
        String[] forms = {
                "Tue, 03 Jun 2025 09:00:00 +0000", "Tue, 03 Jun 2025 09:00:00 GMT", "03 Jun 2025 09:00:00 +0000",
                "Tue, 3 Jun 25 09:00:00 UT", "Tue, 03 Jun 2025 10:00 +0100", "Tue, 03 Jun 2025 05:00:00 EDT",
                "2025-06-03T09:00:00Z", "2025-06-03T11:00:00.000+02:00", "  2025-06-03T09:00:00+00:00\n"};
        for (String form : forms) {
            assertEquals(form, JUNE_3_0900_UTC, DateParser.parse(form).getTime());
        }
    }

    @Test
    public void readsDayAndBareYearInLocalTime() {
        // A day alone and a year alone are read in local time at midnight; a bare year gives its
        // first of January.
        assertEquals(new GregorianCalendar(2025, Calendar.JUNE, 3).getTime(), DateParser.parse("2025-06-03"));
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 1).getTime(), DateParser.parse("2025"));
    }

    @Test
    public void answersNullForWhatItCannotRead() {
        // Null, empty, words, a weekday that differs from the one the accepted forms give for the
        // same day, month 13, trailing text and the slash form must all give null.
        String[] bad = {null, "", "yesterday", "Wed, 03 Jun 2025 09:00:00 +0000", "2025-13-03",
                "Tue, 03 Jun 2025 09:00:00 +0000 (draft)", "03/06/2025"};
        for (String text : bad) {
            assertNull(text, DateParser.parse(text));
        }
    }
}
