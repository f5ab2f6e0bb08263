/*
 * Lazily creates one shared instance that looks up the default NFC adapter from the application
 * context and reports whether NFC exists and is switched on.
 */
package seal.reader;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NfcHelper {

	private static NfcHelper instance = null;

	private static NfcAdapter nfcAdapter = null;

	private NfcHelper() {

	}

	private NfcHelper(Context context) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(context
				.getApplicationContext());
	}

	public static NfcHelper getInstance(Context context) {
		if (instance == null) {
			instance = new NfcHelper(context);
		}
		return instance;
	}

	public NfcAdapter getNfcAdapter() {
		return nfcAdapter;
	}

	/**
	 * A null adapter means the device has no NFC hardware.
	 */
	public boolean isAvailable() {
		return (nfcAdapter != null);
	}

	public boolean isNfcEnabled() {
		return (isAvailable() && nfcAdapter.isEnabled());
	}

}
