/*
 * Builds a dialog without a title from the dialog_loading layout. startAnim shows its progress
 * view, stopAnim removes it, and setMyText fills its text view. The Builder only holds a context,
 * and each create call returns a new dialog.
 */
package seal.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import seal.nfc.R;

/**
 * Progress dialog: a spinning indicator and one line of text.
 */
public class MyLoadingDlg extends Dialog {

	public MyLoadingDlg(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
	}

	public void startAnim() {
		findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
	}

	public void stopAnim() {
		findViewById(R.id.loading_progress).setVisibility(View.GONE);
	}

	public void setMyText(String text) {
		((TextView) findViewById(R.id.loading_text)).setText(text);
	}

	public static class Builder {
		private Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public MyLoadingDlg create() {
			return new MyLoadingDlg(context);
		}
	}
}
