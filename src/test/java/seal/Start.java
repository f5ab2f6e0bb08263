/*
 * Walks the app screen by screen from its launcher splash. Each started activity is built and set
 * up, and its visible texts, images and any open dialog are printed. The test then acts on the
 * page and waits for the next activity it starts. On the NFC page it delivers a tag intent
 * carrying the seal chip. On the BLE page it advertises the reader, waits out the scan, picks the
 * first listed reader, confirms and presses ok. The walk ends when a page finishes, or when it
 * starts nothing within 30 seconds.
 */
package seal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import seal.nfc.R;
import seal.reader.NfcHelper;
import seal.util.ServerUrls;
import stubs.BleAir;
import stubs.Gask102Reader;
import stubs.RealSleepClock;
import stubs.SealServer;
import stubs.ShadowSealIsoDep;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher entry seal.ui.Splash, under Robolectric with BaseApplication, and prints each
 * screen it reaches. The seal server stand-in runs; by default the device has NFC and a seal chip
 * is presented to the NFC page, with -Dreader=ble it has no NFC and the seal lies on a GASK102
 * reader that the BLE page finds, is picked and connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSealIsoDep.class, Gask102Reader.Gatt.class, RealSleepClock.class })
public class Start {
	private static final String CARD = "5EA1000000000001";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		SealServer server = new SealServer();
		// The first NATION_URLS entry is pointed at the local SealServer, so requests made through
		// that entry reach it.
		ServerUrls.NATION_URLS[0] = server.url();
		boolean ble = "ble".equals(System.getProperty("reader"));
		// NFC hardware and the NFC feature follow !ble, so a BLE run presents a device without
		// NFC.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !ble);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowNfcAdapter.setNfcHardwareExists(!ble);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice reader = Gask102Reader.place(app, "00:11:22:33:44:01",
				"GASK102000000000001", "123456", server.chip(CARD));
		if (!ble) {
			shadowOf(NfcHelper.getInstance(app).getNfcAdapter()).setEnabled(true);
		}

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		Intent next = null;
		// Only the seal.ui.Splash entry is taken. If it is missing, next stays null and the loop
		// never runs.
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals("seal.ui.Splash")) {
				next = new Intent(launcher).setClassName(app, entry.activityInfo.name);
			}
		}
		while (next != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup();
			Activity page = controller.get();
			print(page);
			if (page instanceof seal.ui.ReadWithNFC) {
				// newIntent delivers the tag intent through onNewIntent, the path BaseNfcActivity
				// listens on.
				controller.newIntent(ShadowSealIsoDep.present(NfcHelper.getInstance(app).getNfcAdapter(),
						server.chip(CARD)));
			} else if (page instanceof seal.ui.ReadWithBle) {
				BleAir.advertise(app, reader);
				// Ten seconds of looper time lets the page's scan end and its reader list show.
				idle(10000);
				ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				// Index 0 is the first listed reader. Here that is the GASK102, the only device
				// advertised.
				list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
				print(page);
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
						.performClick();
				idle(0);
				page.findViewById(R.id.ok).performClick();
			}
			next = null;
			// Each pass advances the looper 100 ms and sleeps 10 ms. The loop stops when the page
			// has started an activity or is finishing, or after 30 s of wall time.
			for (long end = System.currentTimeMillis() + 30000; next == null && !page.isFinishing()
					&& System.currentTimeMillis() < end; Thread.sleep(10)) {
				idle(100);
				next = shadowOf(page).getNextStartedActivity();
			}
			if (next == null) {
				next = shadowOf(page).getNextStartedActivity();
			}
		}
		server.stop();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// Prints the page's simple class name, then its texts and images in view-tree order. The
	// latest dialog is added only while it is showing.
	private static void print(Activity page) {
		StringBuilder out = new StringBuilder("== " + page.getClass().getSimpleName());
		texts(page.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("\n   [dialog]");
			texts(dialog.getWindow().getDecorView(), out);
		}
		System.out.println(out);
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty TextView prints nothing, because a TextView is not a ViewGroup. Images print as
		// their intrinsic size, as in [image 48x48].
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n   ").append(((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			Drawable image = ((ImageView) view).getDrawable();
			out.append("\n   [image ").append(image.getIntrinsicWidth()).append('x')
					.append(image.getIntrinsicHeight()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
