/*
 * Exercises the Logger singleton in its two output modes. With the default setup, logcat receives
 * only INFO and higher, while every interceptor registered on the logger's repository gets all
 * entries, debug ones included. The second test restarts the SDK with flags that send every level
 * to standard output as timestamped lines and nothing to logcat.
 */
package com.valvanix.dac_core.log;

import android.util.Log;

import com.valvanix.dac_core.CommonsSdk;
import com.valvanix.dac_core.log.core.LogEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logger as the app starts it (logcat, INFO and up), stdout mode, interceptors. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void logcatKeepsInfoAndUpWhileInterceptorsSeeEverything() {
        List<LogEntity> seen = new ArrayList<>();
        Logger.INSTANCE.getRepository().addInterceptor(e -> {
            // Registered first and always throwing. It shows that one failing interceptor stops
            // neither the logging call nor later interceptors, since seen still gets all four
            // entries.
            throw new IllegalStateException("a broken interceptor");
        });
        Logger.INSTANCE.getRepository().addInterceptor(seen::add);

        Logger.debug("T", "d");
        Logger.info("T", "i");
        Logger.warn("T", "w", new IllegalStateException("boom"));
        Logger.error("T", "offline", new IOException(new UnknownHostException("host")));

        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("T");
        // Debug is below INFO, so only three of the four calls reach logcat.
        assertEquals(3, logcat.size());
        assertEquals(Log.INFO, logcat.get(0).type);
        assertEquals("i", logcat.get(0).msg);
        assertEquals(Log.WARN, logcat.get(1).type);
        // A throwable's stack trace follows the message after a newline.
        assertTrue(logcat.get(1).msg.startsWith("w\njava.lang.IllegalStateException: boom\n\tat "));
        assertEquals(Log.ERROR, logcat.get(2).type);
        // For a cause chain holding an UnknownHostException, no trace is printed, leaving just the
        // message and the newline.
        assertEquals("offline\n", logcat.get(2).msg);

        assertEquals(4, seen.size());
        assertEquals(Log.DEBUG, seen.get(0).level);
        assertEquals("d", seen.get(0).message);
    }

    @Test
    public void debugStartPrintsEveryLevelToStdout() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each line is in the buffer as soon as it is printed. The finally
        // block restores System.out even if start throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CommonsSdk.INSTANCE.start(RuntimeEnvironment.getApplication(), true, true);
            Logger.verbose("T", "v");
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* cross lines. Each expected line has a date, a time with milliseconds after
        // a colon, a level letter, the tag and the message. The output starts with the SDK's
        // starting line and ends with the verbose entry.
        assertTrue(printed.toString(), printed.toString().matches(
                "(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} D/CommonsSDK -+ starting.*\\d\\d:\\d{3} V/T v\\s*"));
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    }
}
