/*
 * Builds the list of server entries on a background thread that the constructor starts at once,
 * and hands it to the CardMarker callback. Each entry pairs a group title with one URL from a
 * ServerUrls array, in the order of the three arrays.
 */
package com.selravel.marker;

import android.content.Context;

import com.selravel.defines.SvrUrlItem;

import seal.util.ServerUrls;

import java.util.ArrayList;

public class SealSession {
	private static final String TAG = SealSession.class.getName();
	
	private Thread thread = null;

	private Context context = null;
	private String cardId = null;
	private CardMarker callback = null;
	private ArrayList<SvrUrlItem> items = null;

	/**
	 * Constructor
	 */
	public SealSession(Context context, CardMarker callback) {
		if (context == null || callback == null) {
			throw new IllegalArgumentException("invalid param");
		}
		
		this.context = context;
		this.callback = callback;

		// Lists the servers off the caller's thread: status 1, the items, then status 2 with null.
		thread = new Thread() {
			@Override
			public void run() {
				SealSession.this.callback.onStatus(1, null);
				items = new ArrayList<SvrUrlItem>();
				addItems("全局服务器", ServerUrls.NATION_URLS);
				addItems("广西服务器", ServerUrls.GUANGXI_URLS);
				addItems("本地测试服务器", ServerUrls.LOCAL_URLS);
				SealSession.this.callback.onItems(items);
				SealSession.this.callback.onStatus(2, null);
			}
		};
		thread.start();
	}

	/**
	 * Appends one entry per URL, each with the same title, so an empty array adds nothing; the
	 * thread must create the items list before the first call.
	 */
	private void addItems(String title, String[] urls) {
		for (String url : urls) {
			items.add(new SvrUrlItem(title, url));
		}
	}

}
