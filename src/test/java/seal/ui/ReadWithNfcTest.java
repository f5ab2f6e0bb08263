package seal.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import seal.Host;
import seal.nfc.R;
import seal.reader.NfcHelper;
import seal.util.ServerUrls;
import stubs.SealServer;
import stubs.ShadowSealIsoDep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSealIsoDep.class)
public class ReadWithNfcTest {
	private SealServer server;
	private ActivityController<ReadWithNFC> page;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = new SealServer();
		ServerUrls.NATION_URLS[0] = server.url();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent verify(String cardId) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcHelper.getInstance(RuntimeEnvironment.getApplication()).getNfcAdapter();
		if (page == null) {
			shadowOf(adapter).setEnabled(true);
			page = Robolectric.buildActivity(ReadWithNFC.class).setup();
		}
		page.newIntent(ShadowSealIsoDep.present(adapter, server.chip(cardId)));
		final Activity activity = page.get();
		final Intent[] next = new Intent[1];
		Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void sealsReadByNfcShowTheirDetails() throws Exception {
		Intent show = verify("5EA1000000000001");
		assertEquals(SealShow.class.getName(), show.getComponent().getClassName());
		SealShow seal = Robolectric.buildActivity(SealShow.class, show).setup().get();
		assertEquals("4501030012345", text(seal, R.id.sealNo));
		assertEquals("南宁市青秀区示例科技有限公司", text(seal, R.id.sealName));
		assertEquals("Nanning Example Seal Factory", text(seal, R.id.productCpyNameEng));
		assertEquals("2017-06-15", text(seal, R.id.productDate));
		assertEquals("法定名称章", text(seal, R.id.sealType));
		assertEquals("铜", text(seal, R.id.material));
		assertNotNull(((ImageView) seal.findViewById(R.id.sealImg)).getDrawable());

		seal = Robolectric.buildActivity(SealShow.class, verify("5EA1000000000002")).setup().get();
		assertEquals("示例贸易有限公司财务专用章", text(seal, R.id.sealName));
		assertEquals("na", text(seal, R.id.userCpyNameEng));
		assertEquals("合同专用章", text(seal, R.id.sealType));
		assertEquals("牛角", text(seal, R.id.material));
	}
}
