/*
 * Base for pages that read NFC tags. While the page is resumed, foreground dispatch routes tag
 * intents back to this same activity, and onNewIntent passes each tag's IsoDep to the subclass's
 * execute. Subclasses turn the intent into an IsoDep through getIsoDep, where null skips the tag.
 * They set isNfcBusy to skip tags while a read runs. Dispatch is enabled in onResume and disabled
 * in onPause, because Android accepts foreground dispatch only for a resumed activity.
 */
package seal.common;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.provider.Settings;

import seal.reader.NfcHelper;

/**
 * Receives NFC tags by foreground dispatch while resumed and hands each IsoDep to execute.
 */
public abstract class BaseNfcActivity extends NaviActivity {

    /**
     * While true, arriving tags are ignored.
     */
    protected boolean isNfcBusy = false;

    protected abstract void execute(IsoDep tech);

    protected abstract IsoDep getIsoDep(Intent intent);

    protected void openNFCSettings() {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    @Override
    protected void onResume() {
        super.onResume();

        NfcAdapter adapter = NfcHelper.getInstance(this).getNfcAdapter();
        if (adapter != null) {
            // SINGLE_TOP makes the pending intent reuse the running page, so a tag arrives in
            // onNewIntent instead of starting a new copy of the page.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        NfcAdapter adapter = NfcHelper.getInstance(this).getNfcAdapter();
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without a tag extra are ignored, as are all tags while a read is busy.
        if (!isNfcBusy && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            IsoDep tech = getIsoDep(intent);
            if (tech != null) {
                execute(tech);
            }
        }
    }
}
