/*
 * Calls the static TOSUtilities helpers directly. It covers opening a link from the front
 * activity, trimming text, building JSON, inverting maps, filling Bundles by value type, counting
 * calendar days between microsecond times, and making random strings. Only goToUrl needs a
 * launched activity.
 */
package com.elvenor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.elvenor.blocksSudokuSGGP.MainActivity;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The TOSUtilities calls. */
public class UtilitiesTest extends AppTestSupport {

    @Test
    public void goToUrlOpensTheLinkFromTheActivityInFront() {
        MainActivity activity = launch();
        // goToUrl takes no Context, so the intent has to start from whichever activity is in
        // front.
        TOSUtilities.goToUrl("https://www.first-studio.example/privacy");
        assertEquals("https://www.first-studio.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void limitersCutLongTextAndNameANullOne() {
        // null becomes a marker string rather than an error, and longer text is cut to its first
        // 100 characters.
        assertEquals("tos_null", TOSUtilities.limitStrTo100(null));
        assertEquals(100, TOSUtilities.limitStrTo100("x".repeat(150)).length());
        assertEquals("abc", TOSUtilities.limitStrToNChar("abcdef", 3));
        // Strings at or under the limit come back whole.
        assertEquals("ab", TOSUtilities.limitStrToNChar("ab", 3));
    }

    @Test
    public void convertersMakeJsonInvertMapsAndFillBundlesByType() {
        // A null map yields an error JSON object instead of throwing.
        assertEquals("{\"err_msg\":\"Data to serialize is nil.\"}", TOSUtilities.jsonStringFromDict(null));
        Map<String, Object> dict = new HashMap<>();
        dict.put("level", 3);
        assertEquals("{\"level\":3}", TOSUtilities.jsonStringFromDict(dict));

        Map<String, String> map = new HashMap<>();
        map.put("mp", "aps");
        // Values become keys: "aps" now maps back to "mp".
        assertEquals("mp", TOSUtilities.invertStringMap(map).get("aps"));

        dict.put("time", new BigDecimal("2.5"));
        dict.put("id", "X1");
        Bundle bundle = TOSUtilities.analyticsMapToBundle(dict);
        // The Integer is stored as a long, the BigDecimal as a double and the String as is. The
        // Boolean is stored as its text.
        assertEquals(3L, bundle.getLong("level"));
        assertEquals(2.5, bundle.getDouble("time"), 0);
        assertEquals("X1", bundle.getString("id"));
        dict.put("flag", true);
        assertEquals("true", TOSUtilities.analyticsMapToBundle(dict).getString("flag"));
    }

    @Test
    public void calendarDayDiffCountsCalendarDaysBetweenMicrosecondTimes() {
        Calendar late = Calendar.getInstance();
        // 23:00 and 01:00 the next day are two hours apart yet one calendar day apart. Reversing
        // the order gives -1, going an hour earlier on the same day gives 0, and adding 30 × 86400
        // × 1,000,000 microseconds gives 30.
        late.set(2026, Calendar.MARCH, 10, 23, 0);
        Calendar early = Calendar.getInstance();
        early.set(2026, Calendar.MARCH, 11, 1, 0);
        long a = late.getTimeInMillis() * 1000, b = early.getTimeInMillis() * 1000;
        assertEquals(1, TOSUtilities.calendarDayDiff(a, b));
        assertEquals(-1, TOSUtilities.calendarDayDiff(b, a));
        assertEquals(0, TOSUtilities.calendarDayDiff(a, a - 3600L * 1000000));
        assertEquals(30, TOSUtilities.calendarDayDiff(a, a + 30L * 86400 * 1000000));
    }

    @Test
    public void calendarDayDiffCountsADaylightSavingDayOfTwentyThreeHours() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // 8 March 2026 has 23 hours
        try {
            Calendar before = Calendar.getInstance();
            before.set(2026, Calendar.MARCH, 7, 23, 30);
            Calendar shortDay = Calendar.getInstance();
            shortDay.set(2026, Calendar.MARCH, 8, 12, 0);
            Calendar after = Calendar.getInstance();
            after.set(2026, Calendar.MARCH, 9, 0, 30);
            // 23:30 the evening before to noon on the short day counts as 1. 00:30 the day after
            // back to noon counts as -1. Both show that days are counted by the calendar, not as
            // elapsed hours divided by 24.
            assertEquals(1, TOSUtilities.calendarDayDiff(before.getTimeInMillis() * 1000, shortDay.getTimeInMillis() * 1000));
            assertEquals(-1, TOSUtilities.calendarDayDiff(after.getTimeInMillis() * 1000, shortDay.getTimeInMillis() * 1000));
        } finally {
            // Restored in finally, so other tests keep the original zone even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void randomStringsHaveTheLengthAskedForInLettersAndDigits() {
        // Output uses only ASCII letters and digits, and a length of 0 gives an empty string.
        String id = TOSUtilities.randomStringWithLength(40);
        assertEquals(40, id.length());
        assertTrue(id.matches("[0-9A-Za-z]+"));
        assertEquals("", TOSUtilities.randomStringWithLength(0));
    }
}
