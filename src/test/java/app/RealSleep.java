/*
 * Shadows SystemClock so that sleep really blocks the calling thread for the given milliseconds,
 * while the rest of the paused clock comes from ShadowPausedSystemClock; an interrupt just ends
 * the sleep early.
 */
package app;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep really sleeps, as on a device: the game times its frames with
 * System.currentTimeMillis and paces them with SystemClock.sleep. The host moves the looper clock.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock
{
   @Implementation
   protected static void sleep(long ms)
      {
      try
         { Thread.sleep(ms); }
      catch (InterruptedException e)
         {}
      }
}
