/*
 * Checks two rules that need no screen. One is how the outage length is written from two date
 * strings, and the other is which alert messages are used by default and after saving.
 */
package com.brirofen.powersentry.pro;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * AppPreferences and GetTotalPowerTimeout need a Context, which Robolectric's application
     * provides.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both times are formatted with the default date-time format, the same one
     * PowerConnectionService puts in endTime: a fixed start, and the start plus the given seconds.
     */
    private String outage(long seconds) {
        Date off = new Date(1_700_000_000_000L);
        return CommonUtilities.GetTotalPowerTimeout(DateFormat.getDateTimeInstance().format(off),
                DateFormat.getDateTimeInstance().format(new Date(off.getTime() + seconds * 1000)), app);
    }

    @Test
    public void outageLengthNamesEachUnitFromTheLargestThatIsNotZero() {
        // 93784 s is 1 day (86400) plus 2 hours (7200) plus 3 minutes (180) plus 4 s. Every unit
        // below the largest nonzero one is named even when it is zero, and singular values drop
        // the "s".
        assertEquals("1 day, 2 hours, 3 mins and 4 secs", outage(93_784));
        assertEquals("2 days, 0 hours, 0 mins and 0 secs", outage(2 * 86_400));
        assertEquals("1 hour, 0 mins and 1 sec", outage(3_601));
        assertEquals("1 min and 0 secs", outage(60));
        assertEquals("59 secs", outage(59));
        // Strings that do not parse as dates give an empty result.
        assertEquals("", CommonUtilities.GetTotalPowerTimeout("Power Off - now", "later", app));
    }

    @Test
    public void messagesKeepTheirDefaultsUntilAnyMessageIsSavedThenFallBackWhenEmpty() {
        AppPreferences pref = new AppPreferences(app);
        assertEquals("Power Sentry - Power Off", CommonUtilities.GetPowerOffMessage(pref));
        assertEquals("Power Sentry - Power Restored", CommonUtilities.GetPowerOnMessage(pref));
        assertEquals(app.getString(R.string.str_schedulenotify), pref.getScheduleNotifyMessage());

        // Saving any one message takes every message off its default. The power-on message becomes
        // empty, so GetPowerOnMessage falls back to "Power restored" with a lower-case r, and the
        // schedule message becomes empty too.
        pref.savePowerOffMessage("Mains down");
        assertEquals("Power Sentry - Mains down", CommonUtilities.GetPowerOffMessage(pref));
        assertEquals("", pref.getPowerOnMessage());
        assertEquals("Power Sentry - Power restored", CommonUtilities.GetPowerOnMessage(pref));
        assertEquals("", pref.getScheduleNotifyMessage());
        // An empty power-off message falls back to "Power off" with a lower-case o.
        pref.savePowerOffMessage("");
        assertEquals("Power Sentry - Power off", CommonUtilities.GetPowerOffMessage(pref));
    }
}
