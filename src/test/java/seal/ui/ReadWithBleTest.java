/*
 * Tests ReadWithBle against readers placed with Gask102Reader and DcCardReader, advertised through
 * BleAir and answering with SealServer chips. Each test clears the process-wide singletons and
 * starts a new server, which NATION_URLS[0] points to, with BLE available and the adapter on. scan
 * opens the page and advances looper time past the scan, after which the latest dialog is the
 * picker. The tests cover listing and picking each reader family, reconnecting to a remembered
 * address, releasing the scan and GATT on destroy, a refused PIN, an empty scan, and Bluetooth off
 * or missing.
 */
package seal.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.decard.ble.cardreader.DcCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import seal.Host;
import seal.nfc.R;
import seal.util.ServerUrls;
import stubs.BleAir;
import stubs.Gask102Reader;
import stubs.RealSleepClock;
import stubs.SealServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Gask102Reader.Gatt.class, RealSleepClock.class })
public class ReadWithBleTest {
	private static final String GASK = "00:11:22:33:44:01";
	private static final String X8 = "00:11:22:33:44:02";
	private final Application app = RuntimeEnvironment.getApplication();
	private SealServer server;
	private ActivityController<ReadWithBle> controller;
	private ReadWithBle page;

	@Before
	public void setUp() throws Exception {
		// Clearing the NfcHelper and BleDeviceManager instances and DcCardReader keeps readers
		// from an earlier test out of this one.
		Host.reset();
		server = new SealServer();
		ServerUrls.NATION_URLS[0] = server.url();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the page, lets the given readers advertise and waits out the 10 s scan. */
	private void scan(BluetoothDevice... readers) {
		controller = Robolectric.buildActivity(ReadWithBle.class).setup();
		page = controller.get();
		for (BluetoothDevice reader : readers) {
			BleAir.advertise(app, reader);
		}
		// The scan is covered by ten seconds of looper time, not wall time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** Places the GASK102 reader the page remembers, and opens the page, which connects to it. */
	private BluetoothDevice remembered() throws Exception {
		BluetoothDevice gask = Gask102Reader.place(app, GASK, "GASK102000000000001", "123456",
				server.chip("5EA1000000000001"));
		// userinfo's bleadd key holds the remembered address. With it set, the page connects to
		// that reader without a pick.
		app.getSharedPreferences("userinfo", 0).edit().putString("bleadd", GASK).commit();
		scan(gask);
		return gask;
	}

	private AlertDialog picker() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void pick(String name) {
		ListView list = picker().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by device name, and every match is clicked. Confirm is pressed
			// even when no name matched.
			if (name.equals(((BluetoothDevice) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		picker().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent verify() {
		page.findViewById(R.id.ok).performClick();
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		Host.waitUntil(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void eachReaderFamilyIsListedPickedAndVerifies() throws Exception {
		BluetoothDevice gask = Gask102Reader.place(app, GASK, "GASK102000000000001", "123456",
				server.chip("5EA1000000000001"));
		BluetoothDevice x8 = BleAir.device(app, X8, "X8_0002");
		// The X8 address gets a different chip from the GASK102, so the serial in each SealShow
		// intent shows which reader answered.
		DcCardReader.place(X8, server.chip("5EA1000000000002"));
		BluetoothDevice band = BleAir.device(app, "00:11:22:33:44:03", "MiBand 3");

		scan(gask, x8, band);
		// Three devices advertise, but only the two reader names are listed; MiBand 3 is left out.
		assertEquals(2, picker().getListView().getAdapter().getCount());
		pick("GASK102000000000001");
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		Intent show = verify();
		assertEquals(SealShow.class.getName(), show.getComponent().getClassName());
		assertEquals("4501030012345", Host.sealInfo(show).serial);

		// Clearing userinfo forgets the GASK102 address, so the second scan offers the picker
		// again.
		app.getSharedPreferences("userinfo", 0).edit().clear().commit();
		scan(gask, x8, band);
		pick("X8_0002");
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		assertEquals("4501030054321", Host.sealInfo(verify()).serial);
	}

	@Test
	public void rememberedReaderConnectsWithoutThePicker() throws Exception {
		remembered();
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		// getLatestDialog is null when no dialog was ever created, hence the two-part check.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(page.findViewById(R.id.ok).isEnabled());
	}

	@Test
	public void leavingThePageEndsTheScanAndReleasesTheReader() throws Exception {
		Robolectric.buildActivity(ReadWithBle.class).setup().pause().stop().destroy();
		// A page destroyed right after setup leaves no scan callback registered.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
				.getScanCallbacks().isEmpty());

		BluetoothDevice gask = remembered();
		controller.pause().stop().destroy();
		// The first GATT opened on the reader must be closed once the page that connected is
		// destroyed.
		assertTrue(shadowOf(shadowOf(gask).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void leavingThePageDuringTheCheckStillEndsIt() throws Exception {
		remembered();
		page.findViewById(R.id.ok).performClick();
		// The test passes only if the page, destroyed while the check runs, still starts its next
		// activity within waitUntil's 30 s.
		controller.pause().stop().destroy();
		Host.waitUntil(() -> shadowOf(page).getNextStartedActivity() != null);
	}

	@Test
	public void refusedPinLeavesNoConnection() throws Exception {
		// This reader is placed with PIN 654321 instead of 123456 and refuses the connection. The
		// GATT of the failed attempt must still be closed.
		BluetoothDevice gask = Gask102Reader.place(app, GASK, "GASK102000000000001", "654321",
				server.chip("5EA1000000000001"));
		scan(gask);
		pick("GASK102000000000001");
		assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(shadowOf(gask).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void emptyScanSaysNoReaderFound() {
		scan();
		assertEquals("未搜索到蓝牙读卡器", ShadowToast.getTextOfLatestToast());
		// With nothing found, the picker's confirm button stays disabled.
		assertFalse(picker().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void bluetoothMissingOrOffPrompts() {
		// With the adapter off, the page asks to turn Bluetooth on. With Bluetooth unsupported, it
		// says the module is unavailable.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Robolectric.buildActivity(ReadWithBle.class).setup();
		assertEquals("蓝牙模块已关闭，是否开启？", message());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Robolectric.buildActivity(ReadWithBle.class).setup();
		assertEquals("蓝牙模块不可用", message());
	}

	// Reads the prompt_message view of the latest dialog, the view the MyPromptDlg layout shows
	// its message in.
	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.prompt_message))
				.getText().toString();
	}
}
