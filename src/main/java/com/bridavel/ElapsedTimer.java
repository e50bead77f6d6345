/*
 * Reports whether more than a given limit has passed since a recorded start reading taken from the
 * supplied clock's b(). A start of zero means "not started", so hasElapsed is true until start is
 * called.
 */
package com.bridavel;

import com.google.android.gms.common.util.Clock;

public final class ElapsedTimer
{
    public final Clock clock;
    public       long  startTime;

    public ElapsedTimer(final Clock clock)
    {
        Checks.checkNotNull(clock);
        this.clock = clock;
    }

    public void reset()
    {
        startTime = 0;
    }

    public void start()
    {
        startTime = clock.b();
    }

    public boolean hasElapsed(final long millis)
    {
        // A start time of zero means the timer was never started or was reset
        if (startTime == 0)
        {
            return true;
        }
        // The test is strict: a difference exactly equal to millis still returns false.
        return clock.b() - startTime > millis;
    }

    public ElapsedTimer(final Clock clock, final long startTime)
    {
        Checks.checkNotNull(clock);
        this.clock = clock;
        this.startTime = startTime;
    }
}
