/*
 * Assembles a prompt dialog through a Builder, which collects a title, a message and two optional
 * button texts with their listeners. create then inflates dialog_prompt into a new dialog without
 * a title and fills it. The Builder keeps its values, so each create builds another dialog from
 * its current state.
 */
package seal.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import seal.nfc.R;

/**
 * Prompt dialog with a title, a message and up to two buttons; a button without text is hidden.
 */
public class MyPromptDlg extends Dialog {

	public MyPromptDlg(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Resource ids are resolved to text at once with the builder's context. The dialog only
		 * ever receives strings.
		 */
		public Builder setTitle(int resId) {
			title = context.getString(resId);
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(context.getString(resId));
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(resId), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public MyPromptDlg create() {
			final MyPromptDlg dialog = new MyPromptDlg(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// requestWindowFeature has to come before setContentView, and setContentView before
			// the findViewById calls below, which otherwise find none of the layout's views.
			dialog.setContentView(R.layout.dialog_prompt);
			((TextView) dialog.findViewById(R.id.prompt_title)).setText(title);
			((TextView) dialog.findViewById(R.id.prompt_message)).setText(message);
			bind(dialog, (Button) dialog.findViewById(R.id.prompt_positive), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, (Button) dialog.findViewById(R.id.prompt_negative), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final MyPromptDlg dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides a button. An empty string still shows an empty, clickable button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// The click does not dismiss the dialog, so a listener has to do that itself. A null
			// listener leaves a button that does nothing.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
