/*
 * Receives verification status codes, the parsed seal with its image, or failure text.
 */
package com.selravel.marker;

import com.selravel.defines.SealInfo;

public interface VerifyCallback {
	public void onStatus(int status, Object data);

	public void onSealInfo(SealInfo info, byte[] image);
	
	public void onFailure(String reason);
}
