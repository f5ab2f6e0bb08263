/*
 * Robolectric test of the splash page's routing. Each launch sets whether NFC hardware exists,
 * checks the version label, and runs the main looper past the splash delay. It then returns the
 * page the splash started: NFC reading when NFC exists, BLE reading when Bluetooth is supported,
 * and none otherwise.
 */
package seal.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.selravel.reader.SealReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import seal.Host;
import seal.nfc.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	/** Shows the splash until its fade (and a 1.5 s wait) is over; the page it opened, or null. */
	private static Intent launch(boolean nfc) {
		// Both the package feature and the NFC adapter shadow are set, so either check the app
		// makes agrees.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, nfc);
		ShadowNfcAdapter.setNfcHardwareExists(nfc);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(SealReader.getVersion(),
				((TextView) splash.findViewById(R.id.tv_version_tip)).getText().toString());
		// 2600 ms of looper time covers the fade plus the 1.5 s wait; idleFor advances the clock
		// without real sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void routesToTheReaderTheDeviceHas() {
		// With NFC present, the splash goes to NFC reading.
		assertEquals(ReadWithNFC.class.getName(), launch(true).getComponent().getClassName());

		Host.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Without NFC, it goes to BLE reading whether Bluetooth is on or off.
		assertEquals(ReadWithBle.class.getName(), launch(false).getComponent().getClassName());

		Host.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(ReadWithBle.class.getName(), launch(false).getComponent().getClassName());

		Host.reset();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Without NFC or Bluetooth support, the splash finishes and starts no page.
		assertNull(launch(false));
	}
}
