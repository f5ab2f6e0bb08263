package com.selravel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import seal.util.HttpTask;
import seal.util.ResultListener;

/**
 * Posts JSON through seal.util.HttpTask on TaskThrottle. The listener gets onStart, then
 * onMessage with the body or onProgress with HttpTask's error code (-1: the device has no
 * network).
 */
public class HttpLinker {
    private Context context = null;

    public HttpLinker(Context context) {
        this.context = context;
    }

    public void post(String url, String json, final ProgressListener listener) {
        listener.onStart();

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            listener.onProgress(-1);
            return;
        }

        TaskThrottle.getInstance().execute(new HttpTask(context, url, json, new ResultListener() {
            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onCode(int code) {
                listener.onProgress(code);
            }
        }));
    }
}
