package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.selravel.util.HexUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the NFC field under Robolectric: a seal chip presented as an IsoDep tag, whose
 * transceive goes to that chip. Use with @Config(shadows = ShadowSealIsoDep.class).
 */
@Implements(IsoDep.class)
public class ShadowSealIsoDep extends ShadowIsoDep {
	private static final int ISO_DEP = 3;
	private static final Map<String, SealChip> CHIPS = new HashMap<String, SealChip>();
	private static int nextId = 1;

	private Tag tag;

	/**
	 * The intent the app's foreground dispatch asked for, carrying a new tag of chip.
	 */
	public static Intent present(NfcAdapter adapter, SealChip chip) {
		Tag tag = tag(chip);
		PendingIntent dispatch = shadowOf(adapter).getIntent();
		Intent intent = new Intent(shadowOf(dispatch).getSavedIntent());
		intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
		return intent;
	}

	/**
	 * A new IsoDep tag of chip.
	 */
	public static synchronized Tag tag(SealChip chip) {
		byte[] id = { 0x04, 0x5E, 0x00, (byte) nextId++ };
		CHIPS.put(HexUtil.toHexString(id), chip);
		return Tag.createMockTag(id, new int[] { ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
	}

	@Override
	@Implementation
	protected void __constructor__(Tag tag) {
		this.tag = tag;
		setMaxTransceiveLength(261);
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		SealChip chip;
		synchronized (ShadowSealIsoDep.class) {
			chip = CHIPS.get(HexUtil.toHexString(tag.getId()));
		}
		if (chip == null) {
			throw new IOException("Tag was lost.");
		}
		return chip.transceive(data);
	}
}
