/*
 * Exercises BaseApplication under Robolectric. Typed settings round-trip through write and read,
 * and missing keys return the given default. The log path follows a fixed pattern under ApduTest,
 * and SIM availability follows the telephony state. The exit flow finishes every tracked activity
 * and calls System.exit last.
 */
package seal.common;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import seal.nfc.R;
import seal.ui.CommonError;
import seal.ui.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

	@Test
	public void settingsLogPathAndSimState() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.write("count", 7);
		app.write("name", "南宁");
		app.write("auto", true);
		assertEquals(7, app.read("count", 0));
		assertEquals("南宁", app.read("name", "na"));
		assertTrue(app.read("auto", false));
		assertTrue(app.isKeyExist("count"));
		assertFalse(app.isKeyExist("missing"));
		assertEquals(3, app.read("missing", 3));
		assertEquals("na", app.read("missing", "na"));

		// The file name is three groups of four, four and six digits, joined by hyphens and ending
		// in .txt.
		assertTrue(app.createLogFilePath().matches(".*/ApduTest/\\d{4}-\\d{4}-\\d{6}\\.txt"));
		// PIN_REQUIRED counts as unavailable, and READY counts as available.
		shadowOf(app.getTelephonyManager()).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
		assertFalse(app.isSIMAvailable());
		shadowOf(app.getTelephonyManager()).setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(app.isSIMAvailable());
	}

	/** Refuses System.exit, so that exit's last step leaves the test's JVM running. */
	private static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void exitFinishesEveryTrackedActivity() {
		Activity error = Robolectric.buildActivity(CommonError.class).setup().get();
		Config config = Robolectric.buildActivity(Config.class).setup().get();
		// Back on Config raises the prompt. Idling the main looper lets it show before it is
		// looked up.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		SecurityManager before = System.getSecurityManager();
		// With NoExit installed, System.exit(0) throws instead of stopping the JVM. The finally
		// block puts the previous manager back.
		System.setSecurityManager(new NoExit());
		try {
			// CommonError was never touched, so finding it finishing shows that exit reaches
			// activities other than the one that asked. Both were finished before the exit call
			// threw.
			ShadowDialog.getLatestDialog().findViewById(R.id.prompt_positive).performClick();
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(error.isFinishing());
		assertTrue(config.isFinishing());
	}
}
