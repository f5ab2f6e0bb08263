package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep passes no real time; devices that answer on their own thread
 * (Gask102Reader) need some, so each sleep also waits up to 50 ms for real.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(Math.min(millis, 50));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
