/*
 * Checks Config's server choice. Back first raises a MyPromptDlg, which is closed here with its
 * negative button. Tapping the server row then opens a list of four servers, whose confirm button
 * stays disabled until an item is picked. Picking index 1 and confirming stores its title and the
 * first GUANGXI_URLS address in the svrinfo preferences. The title is also shown on the page.
 */
package seal.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import seal.Host;
import seal.nfc.R;
import seal.util.MyPromptDlg;
import seal.util.ServerUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private static boolean back(Config page) {
		return page.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void serverPickedFromTheListIsSavedAndShown() {
		Config page = Robolectric.buildActivity(Config.class).setup().get();
		back(page);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof MyPromptDlg && prompt.isShowing());
		prompt.findViewById(R.id.prompt_negative).performClick();

		page.findViewById(R.id.svrURLItem).performClick();
		// The list dialog does not appear synchronously, so the test idles the looper until the
		// latest dialog is an AlertDialog.
		Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = list.getListView();
		assertEquals(4, items.getAdapter().getCount());
		assertFalse(list.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that confirm posts to the main looper before the stored values and
		// the label are read.
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences svrinfo = page.getSharedPreferences("svrinfo", 0);
		assertEquals("广西服务器", svrinfo.getString("svrurltitle", null));
		assertEquals(ServerUrls.GUANGXI_URLS[0], svrinfo.getString("svrurl", null));
		assertEquals("广西服务器", ((TextView) page.findViewById(R.id.svrURL)).getText().toString());
	}
}
