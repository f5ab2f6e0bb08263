package seal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.decard.ble.cardreader.DcCardReader;
import com.selravel.defines.SealInfo;

import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import cn.com.GartaRen.BleReader.BleDeviceManager;
import seal.reader.NfcHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host helpers: a fresh start for the app's process-wide singletons, and waiting on the
 * main looper for work done on other threads.
 */
public final class Host {

	public static void reset() {
		ReflectionHelpers.setStaticField(NfcHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(BleDeviceManager.class, "instance", null);
		DcCardReader.clear();
	}

	/** The seal info a SealShow intent carries. */
	public static SealInfo sealInfo(Intent show) {
		return (SealInfo) show.getBundleExtra("EXTRA_BUNDLE_BASE_INFO").getSerializable("EXTRA_BASE_INFO");
	}

	/** The text of the TextView id on activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}
}
