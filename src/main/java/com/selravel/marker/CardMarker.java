package com.selravel.marker;

import com.selravel.defines.SvrUrlItem;

import java.util.List;

/**
 * Calls come from SealSession's worker thread.
 */
public interface CardMarker {
	public void onStatus(int status, Object data);

	public void onItems(List<SvrUrlItem> items);
}
