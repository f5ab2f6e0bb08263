/*
 * Callbacks for a task's start, its integer progress and its text messages.
 */
package com.selravel.util;

public interface ProgressListener {

    public void onStart();

    public void onProgress(int progress);

    public void onMessage(String msg);

}
