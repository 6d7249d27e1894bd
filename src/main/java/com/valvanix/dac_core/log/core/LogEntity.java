/*
 * Mutable record of one log line, holding two timestamps, a level, a tag and a message, which
 * toString renders as text.
 */
package com.valvanix.dac_core.log.core;

import com.valvanix.dac_core.log.Logger;

import java.util.Date;
import java.util.Locale;

public class LogEntity {
    public long nanoTime;
    public long time;
    public int level;
    public String tag;
    public String message;

    @Override
    public String toString() {
        String s;
        try {
            // Renders the date, the time with milliseconds, then the level letter, a slash, the
            // tag and the message, as in "<date> <time>:<millis> W/Net timeout". If formatting
            // throws, a plain dump of the fields is returned instead.
            s = String.format(Locale.US, "%1$tF %1$tT:%1$tL %2$s/%3$s %4$s", new Date(time),  Logger.levelName(level), tag, message);
        } catch (Exception e) {
            s = "LogEntity{" +
                    "id=" + nanoTime +
                    ", time=" + time +
                    ", level=" + level +
                    ", tag='" + tag + '\'' +
                    ", msg='" + message + '\'' +
                    '}';
        }
        return s;
    }
}
