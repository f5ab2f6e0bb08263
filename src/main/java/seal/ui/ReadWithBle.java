/*
 * Finds a Bluetooth LE card reader, connects to it and starts an online seal check whose status
 * codes reach processMsg through a handler. On creation, and when OK is tapped while no reader is
 * connected, it makes sure Bluetooth is on and scans; devices whose names pass the reader-type
 * check fill a single-choice dialog, and one whose address matches the saved "bleadd" preference
 * is picked automatically. A scan ends after a timeout or enough callbacks, then connects to the
 * picked reader or shows the dialog. A successful connect saves the address and starts the check
 * if OK asked for it.
 */
package seal.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selravel.reader.SealReader;
import com.selravel.ble.BleReader;
import com.selravel.marker.SealVerifier;
import com.selravel.marker.VerifyCallback;
import com.selravel.defines.SealInfo;
import com.selravel.transport.impl.BleTransport;

import java.util.ArrayList;
import java.util.HashMap;

import seal.common.NaviActivity;
import seal.nfc.R;
import seal.reader.BlueToothAdapter;
import seal.util.MyPromptDlg;
import seal.util.ServerUrls;

public class ReadWithBle extends NaviActivity implements View.OnClickListener {

	private static final String TAG = ReadWithBle.class.getName();

	/**
	 * Milliseconds a scan may run before the timer stops it and shows the result.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Scan callbacks allowed before a scan ends early; the dialog appears once scanCnt exceeds
	 * this.
	 */
	private static final int SCAN_MAX_CNT = 200;

	// my handler
	private static Handler handler = null;

	private MyPromptDlg bleNotAvailableDlg = null;
	private MyPromptDlg bleNotEnabledDlg = null;

	// card reader
	private VerifyCallback callBack = null;
	private SealReader deviceReader = null;

	private Dialog bleDialog = null;

	private BleReader bleReader = null;
	private BlueToothAdapter bleAdapter = null;

	private ArrayList<BluetoothDevice> deviceList = null;

	/**
	 * Holds every device seen, keyed by address so each address appears once; deviceList keeps
	 * only reader-type devices, in the order first found, and backs the dialog.
	 */
	private HashMap<String, BluetoothDevice> deviceMap = null;

	/**
	 * Counts callbacks from 0 while a scan collects; showDialog sets it to -1, after which further
	 * callbacks and the timeout do nothing until startScanBleDevice resets it to 0.
	 */
	private int scanCnt = 0;

	/**
	 * Reader to connect to: set when a scanned address matches the saved one or when a dialog row
	 * is tapped, cleared when a scan starts or a connect from showDialog fails.
	 */
	private BluetoothDevice currBle = null;

	private int currIndex = -1;

	private final Handler scanTimer = new Handler();

	/**
	 * Set when OK is tapped without a connected reader, so the next successful connect starts the
	 * check instead of just enabling OK.
	 */
	private boolean toVerify = false;

	/**
	 * Connect.
	 * 
	 * @return the int
	 */
	private int connect(String name, String address) {

		// Read and cleared first, so the flag applies to a single connect attempt whether it
		// succeeds or not.
		boolean autoVerify = toVerify;
		toVerify = false;

		int ret = -1;

		if (bleReader == null) {
			ret = -1;
		} else {

			bleReader.disconnect();

			// 0 means connected, -2 a timeout, and any other value a failure, as the branches
			// below show.
			ret = bleReader.authenticate(name, address);

			if (ret == 0) {
				showToast("连接成功");

				SharedPreferences preferences = getSharedPreferences(
						"userinfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Saved so notifyDataChange picks this reader automatically on the next scan.
				editor.putString("bleadd", address);
				editor.commit();

				if (autoVerify) {
					BleTransport transport = new BleTransport(bleReader);
					deviceReader = new SealReader(transport);
					SealVerifier verifier = new SealVerifier(this,
							ServerUrls.getUrls(res.getString(R.string.SVRNAME)),
							deviceReader, callBack);
					verifier.startConnectThread();
				} else {
					findViewById(R.id.ok).setEnabled(true);
				}

			} else if (ret == -2) {
				showToast("连接超时");
			} else {
				showToast("连接失败");
			}
		}
		return ret;
	}

	/**
	 * Create controls.
	 */
	private void createControls() {

		// header
		initTitleBar(R.string.verify_title);

		// set click listener
		Button ok = (Button) findViewById(R.id.ok);

		ok.setOnClickListener(this);
	}

	/**
	 * Disconnect.
	 */
	private void disconnect() {
		if (bleReader != null) {
			bleReader.disconnect();
		}
	}

	/**
	 * Linear search by exact address; returns the first matching index or -1.
	 */
	private int findBluetoothDevice(String add,
			ArrayList<BluetoothDevice> deviceList) {

		int pos = -1;

		for (int i = 0; i < deviceList.size(); i++) {
			String address = deviceList.get(i).getAddress();
			if (address.equals(add)) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	/**
	 * Inits the BLE device dialog.
	 */
	private void initBleDeviceDialog() {

		deviceMap = new HashMap<String, BluetoothDevice>();

		deviceList = new ArrayList<BluetoothDevice>();
		bleAdapter = new BlueToothAdapter(this,
				android.R.layout.select_dialog_singlechoice, deviceList);

		bleDialog = new AlertDialog.Builder(this)
				.setTitle("请选择蓝牙读卡器")
				.setSingleChoiceItems(bleAdapter, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								stopScanBleDevice();

								currBle = deviceList.get(which);
								currIndex = which;

								((AlertDialog) bleDialog)
										.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(true);
							}
						})
				.setPositiveButton("确定连接",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								stopScanBleDevice();
								dialog.dismiss();

								if (currBle == null) {
									// Falls back to the last tapped index; OK is only enabled when
									// currIndex fits deviceList.
									currBle = deviceList.get(currIndex);
								}

								int ret = connect(currBle.getName(),
										currBle.getAddress());

								// On failure the Bluetooth check runs again with scanning, so a
								// new scan starts once Bluetooth is on.
								if (ret != 0) {
									showBleNotEnabledDlg(true);
								}
							}
						})
				.setNegativeButton("重新搜索",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								stopScanBleDevice();
								dialog.dismiss();
								showBleNotEnabledDlg(true);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopScanBleDevice();
						dialog.dismiss();

						// Cancelling re-enables OK, which the scan had disabled, so the user can
						// try again.
						findViewById(R.id.ok).setEnabled(true);
					}
				}).create();

		bleDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Inits the ble reader.
	 */
	private void initBleReader() {
		bleReader = new BleReader(this);

		bleReader.isReady();

		bleReader.setScanCallback(new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				// Results are taken only while scanCnt is not negative, so callbacks after
				// showDialog are dropped; deviceList is rebuilt on the UI thread.
				if (scanCnt >= 0 && deviceMap != null) {
					deviceMap.put(device.getAddress(), device);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							notifyDataChange();

							// Example: with no saved reader found, callback k sees scanCnt k - 1,
							// so the 202nd callback sees 201 > 200 and ends the scan; a matched
							// saved reader ends it at once.
							if (currBle != null || scanCnt > SCAN_MAX_CNT) {
								stopScanBleDevice();
								showDialog();
							} else {
								scanCnt++;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Inits the loop.
	 */
	private void initializeHandler() {

		// Uses the calling thread's looper, falling back to the main looper.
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

	private void notifyDataChange() {
		if (deviceMap == null || bleAdapter == null || deviceList == null) {
			return;
		}

		SharedPreferences preferences = getSharedPreferences("userinfo",
				MODE_PRIVATE);
		String address = preferences.getString("bleadd", null);

		String[] keys = deviceMap.keySet().toArray(new String[0]);

		for (int i = 0; i < keys.length; i++) {

			String name = deviceMap.get(keys[i]).getName();
			String add = deviceMap.get(keys[i]).getAddress();
			BluetoothDevice bleDevice = deviceMap.get(keys[i]);

			if (name != null && add != null && bleDevice != null) {
				// Only names BleReader.detectReaderType accepts (not -1) reach the list, so other
				// Bluetooth devices never show in the dialog.
				if (-1 != BleReader.detectReaderType(name)) {
					// Case-insensitive match against the saved address; with no saved address
					// nothing matches.
					if (add.equalsIgnoreCase(address)) {
						currBle = bleDevice;
					}

					// Replacing in place keeps each address once and positions stable, so a tapped
					// currIndex still points at the same device.
					int pos = findBluetoothDevice(add, deviceList);
					if (pos < 0) {
						deviceList.add(bleDevice);
					} else {
						deviceList.set(pos, bleDevice);
					}
				}
			}
		}

		bleAdapter.notifyDataSetChanged();
	}

	/**
	 * Show ble not enabled dlg.
	 * 
	 * @param toScan
	 *            whether to start scanning once bluetooth is on
	 */
	private void showBleNotEnabledDlg(final boolean toScan) {

		if (isFinishing()) {
			Log.w(TAG, "showBleNotEnabledDlg - me has been finish!");
			return;
		}

		final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// The device has no Bluetooth adapter, so the only choice offered is to close the page.
		if (ba == null) {
			if (bleNotAvailableDlg == null) {
				bleNotAvailableDlg = new MyPromptDlg.Builder(this)
						.setTitle(R.string.prompt_dlg_title)
						.setMessage("蓝牙模块不可用")
						.setPositiveButton(res.getString(R.string.common_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								}).create();
				bleNotAvailableDlg.setCancelable(false);
				bleNotAvailableDlg.setCanceledOnTouchOutside(false);
			}
			bleNotAvailableDlg.show();
		} else if (!ba.isEnabled()) {
			if (bleNotEnabledDlg == null) {
				bleNotEnabledDlg = new MyPromptDlg.Builder(this)
						.setTitle(R.string.prompt_dlg_title)
						.setMessage("蓝牙模块已关闭，是否开启？")
						.setPositiveButton(res.getString(R.string.common_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										// enable() only requests that Bluetooth be turned on; the
										// 1.5 second delay comes before scanning starts.
										final boolean enabled = ba.enable();

										new Handler().postDelayed(
												new Runnable() {
													@Override
													public void run() {
														if (enabled) {
															if (toScan) {
																startScanBleDevice();
															}
														} else {
															showToast("蓝牙模块开启失败");
														}
													}
												}, 1500);
									}
								})
						.setNegativeButton(res.getString(R.string.common_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								}).create();
				bleNotEnabledDlg.setCancelable(false);
				bleNotEnabledDlg.setCanceledOnTouchOutside(false);
			}
			bleNotEnabledDlg.show();
		} else {
			if (toScan) {
				startScanBleDevice();
			}
		}
	}

	/**
	 * Acts once per scan on the UI thread: whichever of the timeout and the callback limit arrives
	 * first sets scanCnt to -1, so the other does nothing. It tries the picked reader first and
	 * shows the dialog only if none connected.
	 */
	private void showDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (scanCnt >= 0) {
					scanCnt = -1;

					if (currBle != null) {
						int ret = connect(currBle.getName(),
								currBle.getAddress());

						if (ret != 0) {
							currBle = null;
						}
					}

					if (currBle == null) {
						if (null != bleDialog && !bleDialog.isShowing()) {
							bleDialog.show();

							Button ok = ((AlertDialog) bleDialog)
									.getButton(AlertDialog.BUTTON_POSITIVE);

							if (ok != null) {
								// Example: after a new scan finds 2 devices with currIndex 3 left
								// from before, 3 + 1 > 2 disables OK until a row is tapped.
								if (deviceList.isEmpty() || currIndex < 0
										|| currIndex + 1 > deviceList.size()) {
									if (deviceList.isEmpty()) {
										showToast("未搜索到蓝牙读卡器");
									}
									ok.setEnabled(false);
								} else {
									ok.setEnabled(true);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Start scan ble device.
	 */
	private void startScanBleDevice() {
		if (bleReader != null) {

			// OK stays disabled while scanning; cancelling the dialog, or a connect with no
			// pending check, enables it again.
			findViewById(R.id.ok).setEnabled(false);

			// The timeout fires even if the scan stopped early; the guard in showDialog absorbs
			// that. A new scan drops the timeout of the one before.
			scanTimer.removeCallbacksAndMessages(null);
			scanTimer.postDelayed(new Runnable() {

				@Override
				public void run() {
					stopScanBleDevice();

					showDialog();
				}
			}, SCAN_PERIOD);

			// The resets run before startReader, so callbacks of the new scan fill empty
			// collections and scanCnt counts from 0.
			currBle = null;

			deviceList.clear();
			deviceMap.clear();

			scanCnt = 0;

			bleReader.startReader();

			showProgressDlg("正在搜索蓝牙读卡器...");
		}
	}

	/**
	 * Stop scan ble device.
	 */
	private void stopScanBleDevice() {
		hideProcessDlg();
		if (bleReader != null) {
			bleReader.stopReader();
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
		case R.id.ok:

			if (bleReader != null) {
				int state = bleReader.getStatus();
				// 2: reader already connected, verify directly
				if (state != 2) {
					// The check, scan and connect happen first, and toVerify makes connect start
					// the check once it succeeds.
					toVerify = true;
					showBleNotEnabledDlg(true);
				} else {
					findViewById(R.id.ok).setEnabled(false);
					BleTransport transport = new BleTransport(bleReader);
					deviceReader = new SealReader(transport);
					SealVerifier verifier = new SealVerifier(this,
							ServerUrls.getUrls(res.getString(R.string.SVRNAME)),
							deviceReader, callBack);
					verifier.startConnectThread();
				}
			}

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

		setContentView(R.layout.read_with_ble);

		createControls();

		initializeHandler();

		// card marker
		callBack = new VerifyCallback() {

			@Override
			public void onStatus(int statusId, Object statusInfo) {
				Handler h = handler; // null once the page is destroyed
				if (h != null) {
					Message msg = h.obtainMessage(statusId, statusInfo);
					h.sendMessage(msg);
				}
			}

			@Override
			public void onSealInfo(SealInfo seal, byte[] image) {
				// Status 255 goes through the handler before go2SealShow; onFailure does the same
				// before go2wrong.
				onStatus(255, null);
				go2SealShow(image, seal);
			}

			@Override
			public void onFailure(String errorMsg) {
				onStatus(255, null);
				go2wrong(errorMsg);
			}
		};

		// The reader and dialog must exist before showBleNotEnabledDlg, since a scan it starts
		// uses bleReader, deviceList and deviceMap.
		initBleReader();

		initBleDeviceDialog();

		showBleNotEnabledDlg(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			// The field is static; nulling it makes callBack's onStatus drop statuses that arrive
			// after destruction.
			handler = null;
		}

		if (deviceReader != null) {
			deviceReader.disconnect();
		} else {
			// No check uses the reader, so it is released here.
			disconnect();
		}
		// The scan and its timeout end with the page.
		scanTimer.removeCallbacksAndMessages(null);
		stopScanBleDevice();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {

		super.onResume();

		// On resume only the Bluetooth state is checked; no scan is started here.
		showBleNotEnabledDlg(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	private static class EventHandler extends Handler {

		private ReadWithBle bleVerifyOnline = null;

		private EventHandler(ReadWithBle thisActivity, Looper looper) {
			super(looper);
			this.bleVerifyOnline = thisActivity;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			if (bleVerifyOnline != null) {
				bleVerifyOnline.processMsg(msg);
			} else {
				super.handleMessage(msg);
			}
		}
	}
}
