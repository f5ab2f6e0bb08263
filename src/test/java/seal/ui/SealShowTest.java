/*
 * Robolectric tests for the seal details page and the error page. The details page reads a
 * SealInfo and image bytes from a bundle nested in its intent; the error page reads a title and a
 * tip. They cover codes with no known name, empty fields, image data that cannot be decoded, and
 * the rule that only the OK button closes the error page.
 */
package seal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.selravel.defines.SealInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

import seal.Host;
import seal.nfc.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SealShowTest {

	/**
	 * Nests the info and image in a bundle under EXTRA_BUNDLE_BASE_INFO, where SealShow reads
	 * them.
	 */
	private static Intent intent(SealInfo info, byte[] image) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(SealShow.EXTRA_BASE_INFO, info);
		bundle.putByteArray(SealShow.EXTRA_IMG, image);
		return new Intent().putExtra(SealShow.EXTRA_BUNDLE_BASE_INFO, bundle);
	}

	@Test
	public void unknownCodesEmptyFieldsAndBadImages() throws Exception {
		SealInfo info = new SealInfo();
		info.name = "示例章";
		info.typeCode = "07";
		info.materialCode = "09";
		byte[] png;
		// available() is taken as the whole file length; the read assertion below checks that one
		// read filled the array.
		try (InputStream in = getClass().getResourceAsStream("/stubs/seal2.png")) {
			png = new byte[in.available()];
			assertEquals(png.length, in.read(png));
		}
		ActivityController<SealShow> shown = Robolectric
				.buildActivity(SealShow.class, intent(info, png)).setup();
		SealShow page = shown.get();
		assertEquals("示例章", Host.text(page, R.id.sealName));
		// An empty number shows as "na", but an empty spec as an empty string.
		assertEquals("na", Host.text(page, R.id.sealNo));
		// Type code 07 and material code 09 are expected to fall back to the "other" labels.
		assertEquals("其他类型印章", Host.text(page, R.id.sealType));
		assertEquals("其他章面材料", Host.text(page, R.id.material));
		assertEquals("", Host.text(page, R.id.sealSpec));
		assertTrue(shadowOf(page).getNextStartedActivity() == null);

		// Robolectric's BitmapFactory accepts invalid image data unless told otherwise, so this
		// makes the three bytes below fail to decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The same activity gets a new intent and must clear its image and open the error page.
		shown.newIntent(intent(info, new byte[] { 1, 2, 3 }));
		assertNull(((ImageView) page.findViewById(R.id.sealImg)).getDrawable());
		Intent error = shadowOf(page).getNextStartedActivity();
		assertEquals(CommonError.class.getName(), error.getComponent().getClassName());
		assertEquals("印章图像数据解析失败！", error.getStringExtra(CommonError.EXTRA_DATA_TIP));
	}

	@Test
	public void errorPageClosesOnOkOnly() {
		Intent intent = new Intent().putExtra(CommonError.EXTRA_DATA_TITLE, "验证失败")
				.putExtra(CommonError.EXTRA_DATA_TIP, "在线验证 - 验证失败。");
		CommonError page = Robolectric.buildActivity(CommonError.class, intent).setup().get();
		assertEquals("验证失败", Host.text(page, R.id.title_in_common_above));
		assertEquals("在线验证 - 验证失败。", Host.text(page, R.id.tip_in_common_error));
		// The back key is swallowed; only the OK button finishes the page.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		page.findViewById(R.id.ok_in_common_error).performClick();
		assertTrue(page.isFinishing());
	}
}
