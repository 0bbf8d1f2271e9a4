package com.briritra.sanfara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    private int ticks;

    @Test
    public void ticksEveryHalfSecondUntilStopped() {
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blinker.startBlinking();
        blinker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks);

        blinker.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks);
    }
}
