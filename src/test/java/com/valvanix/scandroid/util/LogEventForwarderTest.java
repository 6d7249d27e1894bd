/*
 * Logs one message at each of three levels through Logger, then checks by count and by text that
 * only the warning and the error reached the Crashlytics core's list, in that order.
 */
package com.valvanix.scandroid.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.valvanix.dac_core.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The app's start hands warnings and errors to the crash-report stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogEventForwarderTest {

    @Test
    public void forwardsWarningsAndErrorsOnly() {
        // Counting first keeps entries logged earlier, during start-up, out of the check;
        // getInstance is null unless Fabric.with has run.
        int before = Crashlytics.getInstance().core.getLoggedEntries().size();
        Logger.info("T", "info");
        Logger.warn("T", "warning");
        Logger.error("T", "error");

        List<CrashlyticsCore.Entry> entries = Crashlytics.getInstance().core.getLoggedEntries();
        assertEquals(before + 2, entries.size());
        // Entry.toString joins priority, tag and message, so Log.WARN, which is 5, gives "5/T:
        // warning".
        assertEquals(Log.WARN + "/T: warning", entries.get(before).toString());
        assertEquals(Log.ERROR + "/T: error", entries.get(before + 1).toString());
    }
}
