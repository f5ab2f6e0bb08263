/*
 * Robolectric tests that drive the NFC reading page end to end. A stub seal server stands in for
 * the nation URL, and ShadowSealIsoDep turns stub seal chips into tag intents. The tests cover the
 * seal details page, the error page, falling back to a second server, leaving the page mid-check,
 * the NFC-off prompt and the switch to BLE reading. Tests that present tags share one page through
 * the `page` field, which each test builds on first use.
 */
package seal.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravel.defines.SealInfo;
import com.selravel.marker.SealVerifier;
import com.selravel.marker.VerifyCallback;
import com.selravel.reader.SealReader;
import com.selravel.transport.impl.NfcTransport;
import com.selravel.util.HexUtil;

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
import org.robolectric.util.ReflectionHelpers;

import seal.Host;
import seal.nfc.R;
import seal.reader.NfcHelper;
import seal.util.ServerUrls;
import stubs.SealChip;
import stubs.SealServer;
import stubs.ShadowSealIsoDep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSealIsoDep.class)
public class ReadWithNfcTest {
	/**
	 * Started fresh in every setUp and stopped in tearDown, so each test gets its own server.
	 */
	private SealServer server;
	/**
	 * Null until a test builds the page; the verify helpers then reuse it, so later tags reach the
	 * same activity.
	 */
	private ActivityController<ReadWithNFC> page;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = new SealServer();
		// NATION_URLS is a shared static array. It is rewritten here before every test, which
		// undoes the unreachable URL that serverRefusalsEndOnTheErrorPage puts in.
		ServerUrls.NATION_URLS[0] = server.url();
		// Reports an NFC system feature to the app before any page is built.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Looks the chip up on the stub server by its hex card id.
	 */
	private Intent verify(String cardId) throws Exception {
		return verify(server.chip(cardId));
	}

	private Intent verify(SealChip chip) throws Exception {
		return verify(chip, null);
	}

	/** Presents chip, and then during its check the chip late (when not null). */
	private Intent verify(SealChip chip, SealChip late) throws Exception {
		NfcAdapter adapter = NfcHelper.getInstance(app()).getNfcAdapter();
		// NFC is switched on only before the first build, because later calls present their tags
		// to the page that already exists.
		if (page == null) {
			shadowOf(adapter).setEnabled(true);
			page = Robolectric.buildActivity(ReadWithNFC.class).setup();
		}
		final Activity activity = page.get();
		// The page takes a new tag once the check before it has ended.
		Host.waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "isAvailable"));
		// newIntent hands the tag intent to the running page, as NFC dispatch does on a device.
		page.newIntent(ShadowSealIsoDep.present(adapter, chip));
		// The late chip arrives while the first check is still running.
		// sealsReadByNfcShowTheirDetails expects it to start no second page.
		if (late != null) {
			page.newIntent(ShadowSealIsoDep.present(adapter, late));
		}
		// A one-element array lets the polling lambda keep the intent. getNextStartedActivity
		// removes the intent it returns, so a second call would give null.
		final Intent[] next = new Intent[1];
		Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void sealsReadByNfcShowTheirDetails() throws Exception {
		// Chip 2 is presented mid-check. The details must still be those of chip 1.
		Intent show = verify(server.chip("5EA1000000000001"), server.chip("5EA1000000000002"));
		assertEquals(SealShow.class.getName(), show.getComponent().getClassName());
		SealShow seal = Robolectric.buildActivity(SealShow.class, show).setup().get();
		assertEquals("4501030012345", Host.text(seal, R.id.sealNo));
		assertEquals("南宁市青秀区示例科技有限公司", Host.text(seal, R.id.sealName));
		assertEquals("Nanning Example Seal Factory", Host.text(seal, R.id.productCpyNameEng));
		assertEquals("2017-06-15", Host.text(seal, R.id.productDate));
		assertEquals("法定名称章", Host.text(seal, R.id.sealType));
		assertEquals("铜", Host.text(seal, R.id.material));
		assertNotNull(((ImageView) seal.findViewById(R.id.sealImg)).getDrawable());

		// Once the page is available again, an empty started-activity queue shows the late chip
		// was dropped, not queued. Chip 2 is then presented on its own.
		final ReadWithNFC nfc = page.get();
		Host.waitUntil(() -> ReflectionHelpers.<Boolean>getField(nfc, "isAvailable"));
		assertNull(shadowOf(nfc).getNextStartedActivity());
		seal = Robolectric.buildActivity(SealShow.class, verify("5EA1000000000002")).setup().get();
		assertEquals("示例贸易有限公司财务专用章", Host.text(seal, R.id.sealName));
		// An English name that is empty here is expected to show as "na", as SealShowTest also
		// checks.
		assertEquals("na", Host.text(seal, R.id.userCpyNameEng));
		assertEquals("合同专用章", Host.text(seal, R.id.sealType));
		assertEquals("牛角", Host.text(seal, R.id.material));
	}

	/**
	 * Asserts the intent opens the error page and returns the tip text it carries.
	 */
	private static String failure(Intent intent) {
		assertEquals(CommonError.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(CommonError.EXTRA_DATA_TIP);
	}

	@Test
	public void serverRefusalsEndOnTheErrorPage() throws Exception {
		// This chip is built outside the stub server, so the server does not know it. The check is
		// expected to fail at mutual authentication, with the server's error code 99 in the tip.
		SealChip stranger = new SealChip(HexUtil.fromHexString("5EA1000000000099"), new byte[16]);
		assertEquals("双向认证 - 服务端返回：未知错误（错误码：99）。", failure(verify(stranger)));
		assertEquals("在线验证 - 验证失败。", failure(verify("5EA10000000000FF")));
		// Port 1 on the loopback address refuses connections, which gives the network-error tip.
		ServerUrls.NATION_URLS[0] = "http://127.0.0.1:1";
		assertEquals("无法连接服务器，请检查网络连接后重试。", failure(verify("5EA1000000000001")));
	}

	@Test
	public void nextServerVerifiesWhenTheFirstIsDown() throws Exception {
		// Calls the verifier directly, without the page. The reader talks to the chip through a
		// shadowed IsoDep tag.
		SealReader reader = new SealReader(new NfcTransport(IsoDep.get(
				ShadowSealIsoDep.tag(server.chip("5EA1000000000001")))));
		final SealInfo[] seal = new SealInfo[1];
		// The first URL cannot be reached, so the seal serial can only come from the stub server
		// that is second in the list.
		new SealVerifier(app(), new String[] { "http://127.0.0.1:1", server.url() }, reader,
				new VerifyCallback() {
					public void onStatus(int status, Object data) {
					}

					public void onSealInfo(SealInfo info, byte[] image) {
						seal[0] = info;
					}

					public void onFailure(String reason) {
					}
				}).startConnectThread();
		Host.waitUntil(() -> seal[0] != null);
		assertEquals("4501030012345", seal[0].serial);
		// Waits until no ConnectThread is still running, so the verifier's thread does not outlive
		// this test and its server.
		Host.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals("ConnectThread")));
	}

	@Test
	public void leavingThePageDuringTheCheckStillEndsIt() throws Exception {
		NfcAdapter adapter = NfcHelper.getInstance(app()).getNfcAdapter();
		shadowOf(adapter).setEnabled(true);
		page = Robolectric.buildActivity(ReadWithNFC.class).setup();
		// The page is destroyed right after the tag is presented. The wait below passes only if
		// the check still starts a next page afterwards.
		page.newIntent(ShadowSealIsoDep.present(adapter, server.chip("5EA1000000000001")));
		page.pause().stop().destroy();
		Host.waitUntil(() -> shadowOf(page.get()).getNextStartedActivity() != null);
	}

	@Test
	public void nfcSwitchedOffPromptsAndCancelCloses() {
		NfcAdapter adapter = NfcHelper.getInstance(app()).getNfcAdapter();
		// With NFC off, building the page is expected to show the enable prompt.
		shadowOf(adapter).setEnabled(false);
		ReadWithNFC nfc = Robolectric.buildActivity(ReadWithNFC.class).setup().get();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.nfc_not_enabled),
				((TextView) prompt.findViewById(R.id.prompt_message)).getText().toString());
		// The prompt's negative button must finish the reading page.
		prompt.findViewById(R.id.prompt_negative).performClick();
		assertTrue(nfc.isFinishing());
	}

	@Test
	public void okOpensBleReadingAndBackAsksToExit() {
		// Bluetooth is on, so OK is expected to open BLE reading.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReadWithNFC nfc = Robolectric.buildActivity(ReadWithNFC.class).setup().get();
		nfc.findViewById(R.id.ok).performClick();
		assertEquals(ReadWithBle.class.getName(),
				shadowOf(nfc).getNextStartedActivity().getComponent().getClassName());
		// Back does not leave the page at once; it is expected to show the exit prompt.
		nfc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app().getString(R.string.exit_alert_message), ((TextView) ShadowDialog
				.getLatestDialog().findViewById(R.id.prompt_message)).getText().toString());

		// With Bluetooth unsupported, the test only checks that OK stays enabled after a click.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		nfc.findViewById(R.id.ok).performClick();
		assertTrue(nfc.findViewById(R.id.ok).isEnabled());
	}
}
