/*
 * Lets the user pick a server from a list fetched by a session and stores the chosen title and URL
 * in the "svrinfo" preferences. Tapping the server row clears the list and starts a SealSession
 * with a callback; the callback adds items to the list and forwards status codes through a handler
 * to processMsg. Status 1 shows a progress dialog; status 2 hides it and either shows the
 * single-choice dialog or toasts the error text. The back and home keys are held back until a URL
 * has been saved.
 */
package seal.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selravel.marker.CardMarker;
import com.selravel.marker.SealSession;
import com.selravel.defines.StringAdapter;
import com.selravel.defines.SvrUrlItem;

import java.util.ArrayList;
import java.util.List;

import seal.common.NaviActivity;
import seal.nfc.R;

public class Config extends NaviActivity implements View.OnClickListener {

	// my handler
	private static Handler handler = null;

	// card marker
	private CardMarker callBack = null;

	/**
	 * Built once in onCreate and reused for every tap; it shows svrURLList through the adapter.
	 */
	private Dialog svrURLDialog = null;

	/**
	 * Index of the last tapped entry, -1 until one is chosen; processMsg keeps OK disabled while
	 * it is out of range for the current list.
	 */
	private int svrURLIndex = -1;

	private ArrayList<SvrUrlItem> svrURLList = null;
	private SvrUrlItem svrURLItem = null;

	/**
	 * Create controls.
	 */
	private void createControls() {

		// header
		initTitleBar(R.string.common_titlebar_config);

		// svrURL
		View svrURLOnGroup = findViewById(R.id.svrURLItem);
		if (svrURLOnGroup != null) {
			svrURLOnGroup.setOnClickListener(this);
		}
	}

	private void getSvrURLList() {
		// Clearing first keeps a repeated tap from appending duplicates, since onItems adds to the
		// same list the dialog adapter shows.
		svrURLList.clear();
		new SealSession(this, callBack);
	}

	/**
	 * Inits the server URL dialog.
	 */
	private void initSvrURLDialog() {

		svrURLList = new ArrayList<SvrUrlItem>();

		// The adapter gets svrURLList itself, the same list onItems fills and both click handlers
		// index into.
		final StringAdapter svrURLAdapter = new StringAdapter(this,
				android.R.layout.select_dialog_singlechoice, svrURLList);

		svrURLDialog = new AlertDialog.Builder(this)
				.setTitle("请选择服务端")
				.setSingleChoiceItems(svrURLAdapter, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								svrURLItem = svrURLList.get(which);
								svrURLIndex = which;
								((AlertDialog) svrURLDialog)
										.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(true);
							}
						})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (svrURLItem == null) {
							svrURLItem = svrURLList.get(svrURLIndex);
						}

						// The title and URL written here are what onCreate shows next time and
						// what onKeyDown checks before letting the page close.
						SharedPreferences preferences = getSharedPreferences(
								"svrinfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("svrurltitle", svrURLItem.getTitle());
						editor.putString("svrurl", svrURLItem.getUrl());
						editor.commit();

						TextView title = (TextView) findViewById(R.id.svrURL);
						title.setText(svrURLItem.getTitle());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		svrURLDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Inits the loop.
	 */
	private void initializeHandler() {

		// Uses the calling thread's looper and falls back to the main looper; called from
		// onCreate, both give the main looper.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.svrURLItem:
			getSvrURLList();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config);

		createControls();

		initializeHandler();

		// A missing "svrurl" gives null while the title defaults to empty, so before any save the
		// title view is blank.
		SharedPreferences preferences = getSharedPreferences("svrinfo",
				MODE_PRIVATE);
		svrURLItem = new SvrUrlItem(preferences.getString("svrurltitle", ""),
				preferences.getString("svrurl", null));

		TextView title = (TextView) findViewById(R.id.svrURL);
		title.setText(svrURLItem.getTitle());

		callBack = new CardMarker() {

			@Override
			public void onStatus(int status, Object data) {
				// Status codes become handler messages, so processMsg runs on the handler's looper
				// rather than on the thread the session calls from.
				handler.sendMessage(handler.obtainMessage(status, data));
			}

			@Override
			public void onItems(List<SvrUrlItem> items) {
				svrURLList.addAll(items);
			}
		};
		// Creates svrURLList, which getSvrURLList clears and onItems fills, so it has to run
		// before the server row can be tapped.
		initSvrURLDialog();

		showToast("点击设置服务端");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		if (handler != null) {
			// Drops pending status messages so none reach processMsg after the page is gone; the
			// field is static, so it is nulled as well.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:

			SharedPreferences preferences = getSharedPreferences("svrinfo",
					MODE_PRIVATE);
			String svrUrl = preferences.getString("svrurl", null);

			// no server configured yet: ask whether to exit
			if (svrUrl == null) {
				// ret stays true and super is skipped, so the key does not close the page until a
				// URL has been saved.
				showExitDlg(this);
			} else {
				ret = super.onKeyDown(keyCode, event);
			}

			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see seal.common.NaviActivity#processMsg(android.os.Message)
	 */
	@Override
	protected void processMsg(Message msg) {
		switch (msg.what) {

		// fetching the server URL list started
		case 1:
			showProgressDlg(R.string.getSvrURLList);
			break;
		// fetching the server URL list finished; obj holds an error text or null
		case 2: {
			hideProcessDlg();

			String msgStr = (String) msg.obj;

			if (msgStr == null) {
				if (svrURLDialog != null && !svrURLDialog.isShowing()) {
					svrURLDialog.show();

					Button ok = ((AlertDialog) svrURLDialog)
							.getButton(AlertDialog.BUTTON_POSITIVE);

					if (ok != null) {
						// Example: with 3 entries and svrURLIndex 3, 3 + 1 > 3 disables OK, while
						// index 2 enables it; OK is also disabled when the list is empty or
						// nothing is chosen.
						if (svrURLList.isEmpty() || svrURLIndex < 0
								|| svrURLIndex + 1 > svrURLList.size()) {
							ok.setEnabled(false);
						} else {
							ok.setEnabled(true);
						}
					}
				}
			} else {
				showToast(msgStr);
			}
		}
			break;

		default:
			break;
		}
	}

	private static class EventHandler extends Handler {

		private Config conf = null;

		private EventHandler(Config conf, Looper looper) {
			super(looper);
			this.conf = conf;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			if (conf != null) {
				conf.processMsg(msg);
			} else {
				super.handleMessage(msg);
			}
		}
	}

}
