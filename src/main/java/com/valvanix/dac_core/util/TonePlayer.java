/*
 * Plays short tones on the notification stream at maximum volume and schedules each generator's
 * release after the tone's duration on one shared background thread. play is synchronized so the
 * executor is created lazily, once, on first use. Each call creates a fresh ToneGenerator, and a
 * ToneReleaser frees that instance later. ToneType pairs a generator tone constant with the delay
 * before release.
 */
package com.valvanix.dac_core.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.valvanix.dac_core.log.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Odtwarza krótki ton w strumieniu powiadomień, a po czasie jego trwania zwalnia obiekt ToneGenerator w osobnym wątku.
 */
public class TonePlayer
{
    @SuppressWarnings("FieldCanBeLocal")
    private static ScheduledExecutorService executor;
    private static final String TAG = TonePlayer.class.getSimpleName();

    public static synchronized void play(final ToneType type)
    {
        try
        {
            if(executor == null) executor = Executors.newSingleThreadScheduledExecutor();
            // The constructor can throw, and that is caught and logged below.
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            generator.startTone(type.toneId);
            // Release waits durationMs, e.g. 35 ms for BEEP, so the tone is not cut off by an
            // immediate release.
            executor.schedule(new ToneReleaser(generator), type.durationMs, TimeUnit.MILLISECONDS);
        }
        catch(Exception e)
        {
            Logger.warn(TAG, "Error while starting play tone", e);
        }
    }

    private static class ToneReleaser implements Runnable
    {
        ToneGenerator generator;

        ToneReleaser(ToneGenerator generator)
        {
            this.generator = generator;
        }

        @Override
        public void run()
        {
            try
            {
                generator.release();
                generator = null;
            }
            catch(Exception e)
            {
                Logger.warn(TAG, "Error while releasing tone generator", e);
            }
        }
    }

    public enum ToneType
    {
        /**
         * The duration is only the release delay; startTone here is called without a length.
         */
        BEEP(ToneGenerator.TONE_PROP_BEEP, 35),
        BEEP2(ToneGenerator.TONE_PROP_BEEP2, 270);

        public final int toneId;
        public final long durationMs;

        ToneType(int toneId, long durationMs)
        {
            this.toneId = toneId;
            this.durationMs = durationMs;
        }
    }
}
