/*
 * Resets the tracker's once-per-process flag, then records the state name at the start of each
 * ActivityTracker log message. It drives two activities and checks which lifecycle steps are
 * logged and in what order.
 */
package com.valvanix.dac_core;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.scandroid.ui.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The activity lifecycle is logged once the first activity has registered the tracker. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void logsTheLifecycle() throws Exception {
        // registered once per process; this test's Application is a new one
        Field registered = ActivityTracker.class.getDeclaredField("registered");
        registered.setAccessible(true);
        // Without this reset, the tracker would still count as registered from an earlier test's
        // Application, and nothing here would be logged.
        registered.set(ActivityTracker.INSTANCE, false);
        List<String> seen = new ArrayList<>();
        Logger.INSTANCE.getRepository().addInterceptor(e -> {
            // Keeps only the text before the first colon, which is the lifecycle state name.
            if (e.tag.equals("ActivityTracker")) seen.add(e.message.substring(0, e.message.indexOf(':')));
        });

        ActivityController<HelpActivity> first = Robolectric.buildActivity(HelpActivity.class).setup();
        Robolectric.buildActivity(HelpActivity.class).create();
        first.pause().stop().destroy();
        // The list has no CREATED for the first activity. Its only CREATED comes from the second
        // activity, which is created between the first one's RESUMED and PAUSED.
        assertEquals("[STARTED, RESUMED, CREATED, PAUSED, STOPPED, DESTROYED]", seen.toString());
    }
}
