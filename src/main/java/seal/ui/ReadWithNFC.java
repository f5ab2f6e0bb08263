/*
 * Reads a seal over NFC, checks it online, then opens the result page. When an IsoDep tag reaches
 * execute, the tag is wrapped in an NfcTransport and a SealReader, and a SealVerifier thread is
 * started with the server URLs and callBack. The callback posts status codes to the static
 * handler, whose EventHandler passes each message to processMsg. onSealInfo and onFailure also
 * open a result page and free the page for the next tag. isAvailable allows one verification at a
 * time, and onDestroy clears the handler and disconnects the last reader.
 */
package seal.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.selravel.reader.SealReader;
import com.selravel.defines.SealInfo;
import com.selravel.marker.SealVerifier;
import com.selravel.marker.VerifyCallback;
import com.selravel.transport.impl.NfcTransport;

import seal.common.BaseNfcActivity;
import seal.nfc.R;
import seal.reader.NfcHelper;
import seal.util.MyPromptDlg;
import seal.util.ServerUrls;

public class ReadWithNFC extends BaseNfcActivity implements View.OnClickListener {

	private static final String TAG = ReadWithNFC.class.getName();
	/**
	 * Static, so every instance shares it. initializeHandler sets it in onCreate and onDestroy
	 * sets it to null, after which callback statuses are dropped.
	 */
	private static Handler handler = null;
	private MyPromptDlg nfcNotEnabledDlg = null;
	private VerifyCallback callBack = null;
	private SealReader deviceReader = null;
	/**
	 * True while no verification is running. execute sets it false and only onSealInfo or
	 * onFailure set it back, so tags seen in between are ignored.
	 */
	private boolean isAvailable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_with_nfc);

		createControls();
		initializeHandler();
		callBack = new VerifyCallback() { // 获取回调对象

			@Override
			public void onStatus(int code, Object object) {
				// Copied into a local so the null check and the send use the same reference, even
				// if onDestroy clears the field in between.
				Handler h = handler; // null once the page is destroyed
				if (h != null) {
					h.sendMessage(h.obtainMessage(code, object));
				}
			}

			@Override
			public void onSealInfo(SealInfo sealinfo, byte[] image) {
				onStatus(255, null);
				go2SealShow(image, sealinfo);
				isAvailable = true;

			}

			@Override
			public void onFailure(String msg) {
				onStatus(255, null);
				go2wrong(msg);
				isAvailable = true;
			}
		};
	}

	private void createControls() {
		initTitleBar(R.string.verify_title);

		Button btn = (Button) findViewById(R.id.ok);
		btn.setOnClickListener(this);
	}

	private void initializeHandler() {
		// Prefers the calling thread's looper. onCreate runs on the main thread, so this is
		// normally the main looper. If no looper is found, handler stays null and onStatus drops
		// every status.
		Looper looper = Looper.myLooper();
		if (looper != null) {
			handler = new EventHandler(this, looper);
		} else {
			looper = Looper.getMainLooper();
			if (looper != null) {
				handler = new EventHandler(this, looper);
			} else {
				handler = null;
			}
		}
	}

	private void showNfcNotEnabledDlg(String msg) {
		if (isFinishing()) { // 如果页面已经不存在，不用再弹了
			Log.w(TAG, "showNfcNotEnabledDlg - me has been finish!");
			return;
		}

		// Built once and then reused, so a later onResume with NFC still off shows the same
		// dialog. OK opens the NFC settings, Cancel finishes the page, and a touch outside does
		// not close it.
		if (nfcNotEnabledDlg == null) {
			nfcNotEnabledDlg = new MyPromptDlg.Builder(this)
					.setTitle(R.string.prompt_dlg_title).setMessage(msg)
					.setPositiveButton(res.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openNFCSettings();
						}
					}).setNegativeButton(res.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();
			nfcNotEnabledDlg.setCanceledOnTouchOutside(false);
		}

		nfcNotEnabledDlg.show();
	}

	private static class EventHandler extends Handler {

		private ReadWithNFC nfcVerifyOnline = null;

		private EventHandler(ReadWithNFC instance, Looper loop) {
			super(loop);
			nfcVerifyOnline = instance;
		}

		@Override
		public void handleMessage(Message message) {
			if (nfcVerifyOnline != null) {
				nfcVerifyOnline.processMsg(message);
			} else {
				super.handleMessage(message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed first so processMsg is not run for this page after it is
		// gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (deviceReader != null) {
			deviceReader.disconnect();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or Home on the first press shows the exit dialog and consumes the key. Held keys
		// and all other keys return false without reaching the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& event.getRepeatCount() == 0) {
			showExitDlg(this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();

		NfcHelper helper = NfcHelper.getInstance(this);
		if (!helper.isNfcEnabled()) {
			showNfcNotEnabledDlg(res.getString(R.string.nfc_not_enabled));
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		isNfcBusy = false; // 首次进入页面，重磁场时可以立即进入NFC流程
	}

	@Override
	protected void execute(IsoDep tech) {
		if (isAvailable) {
			isAvailable = false;
			// Each run replaces deviceReader, so onDestroy disconnects only the reader from the
			// latest verification.
			NfcTransport transport = new NfcTransport(tech);
			deviceReader = new SealReader(transport);
			new SealVerifier(ReadWithNFC.this, ServerUrls.getUrls(res.getString(R.string.SVRNAME)), deviceReader, callBack).startConnectThread();
		}

	}

	@Override
	protected IsoDep getIsoDep(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); // Check TagTechnology
		String[] techList = tag.getTechList();
		for (int i = 0; i < techList.length; i++) {
			Log.d(TAG, "get - techList[ " + i + " ] = " + techList[i]);
		}

		// IsoDep.get returns null when the tag does not offer that technology; the tech list above
		// is only logged.
		return IsoDep.get(tag);
	}

	@Override
	public void onClick(View v) {// 跳转页面
		switch (v.getId()) {

			case R.id.ok:

				// A checkBle result of 0 opens the BLE page at once. A positive result waits 1500
				// ms first. A negative result opens nothing and gives the button back.
				findViewById(R.id.ok).setEnabled(false);
				int checkBle = checkBle();
				if (checkBle == 0) {
					findViewById(R.id.ok).setEnabled(true);
					go2ReadWithBle();
				} else if (checkBle > 0) {
					// The button stays disabled during the 1500 ms wait, so repeated taps cannot
					// schedule several BLE pages. This Handler uses the click thread's looper.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.ok).setEnabled(true);
							go2ReadWithBle();
						}
					}, 1500L);
				} else {
					findViewById(R.id.ok).setEnabled(true);
				}
				break;
		}

	}

}
