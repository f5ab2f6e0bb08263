/*
 * Verifies a seal chip against a list of server URLs through a chain of background threads and
 * HTTP callbacks that pass results along in shared fields. startConnectThread reads the card ID
 * and a random code from the chip and posts them to the connect endpoint. The returned token1 and
 * rr go back to the chip to get token2, the SM4 key for the verify reply. The decrypted seal data
 * is then parsed by the chip before onSealInfo receives it with the stored image. Most failures
 * after the first request advance urlIndex and restart from the chip on the next URL, ending in
 * onFailure when none is left.
 */
package com.selravel.marker;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.selravel.reader.SealReader;
import com.selravel.defines.ResultFormatter;
import com.selravel.defines.SealInfo;
import com.selravel.defines.Text;
import com.selravel.util.HexUtil;
import com.selravel.util.HttpLinker;
import com.selravel.util.LogUtil;
import com.selravel.util.ProgressListener;
import com.selravel.util.Sm4Crypto;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SealVerifier {
	private static final String TAG = SealVerifier.class.getName();

	private Thread connectThread = null;
	private Thread verifyThread = null;
	private Thread sealInfoThread = null;

	/**
	 * cardId and randomCode come from the chip, token1 and rrValue from the connect reply, and
	 * verifyData is the raw verify reply kept for the verify thread.
	 */
	private String cardId = null;
	private String randomCode = null;
	private String rrValue = null;
	private String token1 = null;
	private String verifyData = null;
	
	private Context context = null;
	private String[] urls = null;
	private SealReader sealChip = null;
	private VerifyCallback callback = null;
	/**
	 * Each retry increments this before its bounds check, and only the constructor sets it to 0,
	 * so it never moves back within one verifier.
	 */
	private int urlIndex = 0;

	/**
	 * Set by parseVerifyResp and later passed to onSealInfo by the seal-info thread.
	 */
	private byte[] sealImage = null;

	/**
	 * Constructor
	 */
	public SealVerifier(Context context, String[] urls, SealReader chip, VerifyCallback callback) {
		if (context == null || urls == null || chip == null || callback == null) {
			throw new IllegalArgumentException("invalid param");
		}
		
		this.context = context;
		this.urls = urls;
		this.sealChip = chip;
		this.callback = callback;
		this.urlIndex = 0;
	}

	/**
	 * 获取网络错误提示
	 */
	private String getNetworkErrorTip(int errcode) {
		LogUtil.log(0, TAG, "getNetworkErrorTip - code = \"" + errcode + "\"");

		String strTip = "无法连接服务器，请检查网络连接后重试。";
		// Codes -1 and -3 get their own tips; any other code, including 0, keeps the generic
		// connection tip.
		switch (errcode) {
		case -1:
			strTip = "网络连接未开启，无法连接平台。";
			break;
		case -3:
			strTip = "服务器忙，请稍候重试。";
			break;
		}

		return strTip;
	}

	/**
	 * 构建错误提示信息
	 */
	private String buildErrorMessage(String preTip, String code) {
		StringBuilder tip = new StringBuilder();
		tip.append(preTip);
		// Codes 01, 02, 97, 98 and 99 add a description after the prefix; any other code adds none
		// but still gets the bracketed code, so "05" yields the prefix followed by the code in
		// brackets.
		if (code.equals("01")) {
			tip.append("card_id为空，或长度不合法");
		} else if (code.equals("02")) {
			tip.append("SK加密明文为空，或长度不合法");
		} else if (code.equals("97")) {
			tip.append("加密机错误");
		} else if (code.equals("98")) {
			tip.append("SK过期");
		} else if (code.equals("99")) {
			tip.append("未知错误");
		}
		
		// An empty code leaves only the prefix.
		if (!code.equals("")) {
			tip.append("（错误码：");
			tip.append(code);
			tip.append("）。");
		}

		return tip.toString();
	}

	/**
	 * 发送双向认证请求
	 */
	private void sendConnectRequest(String content) {
		// The endpoint is the current server URL plus a fixed path, so urlIndex must be within
		// urls.
		String serverUrl = urls[urlIndex] + "/PersonalVerify/online/connect/json";

		HttpLinker linker = new HttpLinker(context);
		linker.post(serverUrl, content, new ProgressListener() {
			@Override
			public void onStart() {
				callback.onStatus(4, null);
			}

			@Override
			public void onProgress(int progress) {
				// Any reported progress is handled as a failed request: the next URL restarts
				// everything from the chip, and only when none is left does the value become the
				// code for getNetworkErrorTip.
				boolean isEnough = (++urlIndex < urls.length);
				if (isEnough) {
					startConnectThread();
				} else {
					String strTip = getNetworkErrorTip(progress);
					callback.onFailure(strTip);
				}
			}

			@Override
			public void onMessage(String strMsg) {
				ArrayList<String> result = null;
				String tip = null;
				try {
					result = parseConnectResp(strMsg);
					if (result == null) {
						tip = "双向认证 - 服务端返回数据解析失败。";
						// Returning inside try still runs finally, which sees the tip and moves to
						// the next URL.
						return;
					}
					
					Log.d(TAG, result.toString());
					// One entry is a status code other than 00 or, when the body was not JSON, the
					// raw body itself, which then appears as the code in the message.
					if (1 == result.size()) {
						String errCode = result.get(0);
						tip = buildErrorMessage("双向认证 - 服务端返回：", errCode);
					} else {
						token1 = result.get(0);
						rrValue = result.get(1);
						
						JSONObject obj = new JSONObject();
						obj.put("card_id", cardId);
						obj.put("dv", "v2");

						// The verify request is posted before status 9 is reported in finally.
						sendVerifyRequest(obj.toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					tip = "双向认证失败，请检查后重试。";
					return;
				} finally {
					if (tip == null) {
						callback.onStatus(9, null);
					} else {
						boolean isEnough = (++urlIndex < urls.length);
						if (isEnough) {
							startConnectThread();
						} else {
							callback.onFailure(tip);
						}
					}
				}
			}
		});// linker.post
	}

	/**
	 * 发送在线验证请求
	 */
	private void sendVerifyRequest(String content) {
		String serverUrl = urls[urlIndex] + "/PersonalVerify/online/verify/json";

		HttpLinker linker = new HttpLinker(context);
		linker.post(serverUrl, content, new ProgressListener() {
			@Override
			public void onStart() {
				callback.onStatus(5, null);
			}

			@Override
			public void onProgress(int progress) {
				// A failed verify request restarts from the chip connection on the next server,
				// not just the verify request.
				boolean isEnough = (++urlIndex < urls.length);
				if (isEnough) {
					startConnectThread();
				} else {
					String strTip = getNetworkErrorTip(progress);
					callback.onFailure(strTip);
				}
			}

			@Override
			public void onMessage(String strMsg) {
				// An empty reply ends in onFailure at once, without trying another URL.
				if (strMsg == null || strMsg.isEmpty()) {
					callback.onFailure("在线验证 - 服务端返回数据为空。");
					return;
				}
				
				// Kept in a field because the verify thread reads it after this callback returns.
				verifyData = strMsg;
				startVerifyThread();
			}
		});// linker.post
	}

	/**
	 * 开启验证线程
	 */
	private void startVerifyThread() {
		// A previous verify thread is interrupted and dropped before a new one replaces it.
		if (verifyThread != null) {
			verifyThread.interrupt();
			verifyThread = null;
		}

		this.callback.onStatus(6, null);
		VerifyThread thread = new VerifyThread();
		verifyThread = thread;
		thread.start();
	}

	/**
	 * 验证线程
	 */
	private class VerifyThread extends Thread {
		@Override
		public void run() {
			super.run();

			String tip = null;
			do {
				try {
					Text pSealToken2 = new Text();
					// token1 and rr from the connect reply are combined with the chip's random
					// code; the hex result is the SM4 key.
					long ret = sealChip.getToken2(token1, rrValue, randomCode, pSealToken2);
					if (ret != 0) {
						Log.w(TAG, "getToken2 - failed, errorCode = " + ret);
						tip = ResultFormatter.formatResult("获取Token2", ret);
						break;
					}
					
					// SM4解密
					byte[] token2 = HexUtil.fromHexString(pSealToken2.text);
					Sm4Crypto cryptoSpi = Sm4Crypto.getInstance();
					cryptoSpi.setKey(token2);// 使用token2作为解密密钥
					// The reply is URL-decoded as UTF-8, then Base64-decoded without line wraps,
					// before decryption.
					byte[] encryptData = Base64.decode(URLDecoder.decode(verifyData, "utf-8"), Base64.NO_WRAP);
					byte[] decryptData = cryptoSpi.decrypt(encryptData);
					if (decryptData == null) {
						tip = "在线验证 - SM4解密失败。";
						break;
					}
					
					// 解析验证结果
					ArrayList<String> result = parseVerifyResp(new String(decryptData));
					if (result == null) {
						tip = "在线验证 - 服务端返回数据解析失败。";
						break;
					}
						
					// A single two-character entry is a server status code and a single "1" a
					// failed verification result; any other first entry is passed on as seal data.
					if (1 == result.size() && 2 == result.get(0).length()) { // 失败
						String errCode = result.get(0);
						tip = buildErrorMessage("在线验证 - 服务端返回：", errCode);
					} else if (1 == result.size() && result.get(0).equals("1")) { // 验证失败
						tip = "在线验证 - 验证失败。";
					} else {
						// Started inside try, so status 7 is reported before status 10.
						startSealInfoThread(result.get(0));
					}
				} catch (IllegalArgumentException ex) {
					tip = ex.toString();
				} catch (Exception ex) {
					tip = "在线验证失败，请检查后重试。";
					Log.w(TAG, ex.toString());
				} finally {
					if (tip == null) {
						callback.onStatus(10, null);
					} else {
						// As in the connect stage, a failure here retries from the chip connection
						// on the next server.
						boolean isEnough = (++urlIndex < urls.length);
						if (isEnough) {
							startConnectThread();
						} else {
							callback.onFailure(tip);
						}
					}
				}
			} while (false);
		}//run
	}

	/**
	 * 开启印章解析线程
	 */
	private void startSealInfoThread(String info) {
		if (sealInfoThread != null) {
			sealInfoThread.interrupt();
			sealInfoThread = null;
		}

		callback.onStatus(7, null);
		SealInfoThread thread = new SealInfoThread(info);
		sealInfoThread = thread;
		thread.start();
	}

	/**
	 * 印章解析线程
	 */
	private class SealInfoThread extends Thread {
		String _info = null;

		private SealInfoThread(String info) {
			_info = info;
		}

		@Override
		public void run() {
			super.run();

			SealInfo sealinfo = new SealInfo();
			String tip = null;
			do {
				try {
					long ret = sealChip.getSealInfo(_info, sealinfo);
					if (ret != 0) {
						Log.w(TAG, "getSealInfo - failed, errorCode = " + ret);
						tip = ResultFormatter.formatResult("服务端返回的印章信息解析", ret);
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					tip = "服务端返回的印章信息解析失败，请检查后重试。";
				}
			} while (false);

			// Seal-info failures go straight to onFailure and never try another server.
			if (tip == null) {
				callback.onSealInfo(sealinfo, sealImage);
			} else {
				callback.onFailure(tip);
			}
		}
	}

	/**
	 * 解析connect响应消息
	 */
	private ArrayList<String> parseConnectResp(String strResp) {
		// Returns null for an empty body or a card_id differing from the chip's; otherwise one
		// entry (the status code, or the raw body if it is not JSON) or, when status_code is 00,
		// token1 then rr.
		if (strResp == null || strResp.isEmpty()) {
			Log.w(TAG, "parseConnectResp - connectResp is NOT valid!");
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(strResp);
			String _cardId = json.getString("card_id");
			if (!_cardId.equals(cardId)) {
				Log.w(TAG, "parseConnectResp - card_idNOT matched");
				return null;
			}

			String errcode = json.getString("status_code");
			if (!"00".equals(errcode)) {// 失败
				result.add(0, errcode);
			} else { // 成功
				result.add(0, json.getString("token1"));
				result.add(1, json.getString("rr"));
			}
		} catch (JSONException ex) {
			Log.w(TAG, "parseConnectResp - error: " + ex.toString());
			result.add(0, strResp);
		}

		return result;
	}

	/**
	 * 解析verify响应消息
	 */
	private ArrayList<String> parseVerifyResp(String strResp) {
		// Returns null for an empty body, a card_id mismatch or invalid JSON; otherwise one entry:
		// a non-00 status code, a result other than 0, or the seal data.
		if (strResp == null || strResp.isEmpty()) {
			Log.w(TAG, "parseVerifyResp - resp is NOT valid!");
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();
		boolean bIsParsed = true;
		do {
			try {
				JSONObject json = new JSONObject(strResp);
				String _cardId = json.getString("card_id");
				if (!_cardId.equals(cardId)) {
					Log.w(TAG, "parseVerifyResp - card_idNOT matched");
					bIsParsed = false;
					break;
				}

				String errcode = json.getString("status_code");
				if (!"00".equals(errcode)) {// 失败
					result.add(0, errcode);
					break;
				}

				String res = json.getString("result");
				if (!res.equals("0")) { // 验证失败
					result.add(0, res);
					break;
				}

				String sealInfo = json.getString("seal_plain_data");

				// 印章图像
				String pictureBase64 = json.getString("pic_black_white");
				// Stores the image as a side effect; bad Base64 throws IllegalArgumentException,
				// which is not caught here and reaches the verify thread.
				sealImage = Base64.decode(pictureBase64, Base64.NO_WRAP);
				if (sealImage == null || sealImage.length == 0) {
					throw new IllegalArgumentException("在线验证 - 印章图像数据解析失败。");
				}
				
				result.add(0, sealInfo); // 验证成功
			} catch (JSONException ex) {
				Log.w(TAG, "parseVerifyResp - error: " + ex.toString());
				bIsParsed = false;
			}
		} while (false);

		return bIsParsed ? result : null;
	}

	/**
	 * 开启连接线程
	 */
	public void startConnectThread() {
		if (connectThread != null) {
			connectThread.interrupt();
			connectThread = null;
		}

		// With three URLs, index 0 reports status 3, index 1 nothing and index 2 status 2; with a
		// single URL only status 2 is reported.
		int _index = urlIndex;
		int _max = urls.length - 1;
		if (_index == 0 && _max > 0) { // start
			callback.onStatus(3, null);
		} else if (_index == _max) { // switch
			callback.onStatus(2, null);
		}

		ConnectThread thread = new ConnectThread();
		connectThread = thread;
		thread.start();
	}
	
	/**
	 * 连接线程
	 */
	private class ConnectThread extends Thread {
		@Override
		public void run() {
			// Gives the thread its own looper, which myLooper() at the end relies on.
			Looper.prepare();
			super.run();

			String tip = null;
			try {
				// 连接印章
				long ret = sealChip.connect();
				// A chip error returns early; finally then reports it through onFailure without
				// trying another server.
				if (ret != 0) {
					tip = ResultFormatter.formatResult("连接印章", ret);
					return;
				}

				// 获取card_id
				Text pCardId = new Text();
				ret = sealChip.getCardId(pCardId);
				if (ret != 0) {
					tip = ResultFormatter.formatResult("获取card_id", ret);
					return;
				}
				cardId = pCardId.text;

				// 获取随机数
				ret = sealChip.getRandom(pCardId);
				if (ret != 0) {
					tip = ResultFormatter.formatResult("获取随机数", ret);
					return;
				}
				randomCode = pCardId.text;
				
				JSONObject obj = new JSONObject();
				obj.put("card_id", cardId);
				obj.put("rc", randomCode);
				
				sendConnectRequest(obj.toString()); // 发送双向认证
			} catch (Exception ex) {
				ex.printStackTrace();
				tip = "读取印章芯片失败，请检查后重试。";
			} finally {
				// Status 8 is reported once sendConnectRequest returns without throwing.
				if (tip == null) {
					callback.onStatus(8, null);
				}else{
					callback.onFailure(tip);
				}
			}
			// 芯片操作返回错误码时直接结束，不进入消息循环
			// HttpTask answers on the main looper, so nothing more comes to this queue: the loop runs
			// what is queued and ends with the thread.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}

}
