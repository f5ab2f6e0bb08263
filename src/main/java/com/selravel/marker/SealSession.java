package com.selravel.marker;

import android.content.Context;

import com.selravel.defines.SealItem;

import java.util.ArrayList;

public class SealSession {
	private static final String TAG = SealSession.class.getName();
	
	private Thread thread = null;

	private Context context = null;
	private String cardId = null;
	private CardMarker callback = null;
	private ArrayList<SealItem> items = null;

	/**
	 * Constructor
	 */
	public SealSession(Context context, CardMarker callback) {
		// Both arguments are required; a null context or callback fails fast with
		// IllegalArgumentException.
		if (context == null || callback == null) {
			throw new IllegalArgumentException("invalid param");
		}
		
		this.context = context;
		this.callback = callback;
	}

}
