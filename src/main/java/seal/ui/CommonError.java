/*
 * Shows an error screen whose title and tip text come from two intent extras, and closes only
 * through its OK button because the back key is swallowed. An intent delivered to a running
 * instance replaces both texts and refreshes the screen.
 */
package seal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import seal.common.NaviActivity;
import seal.nfc.R;

/**
 * The Class CommonError.
 */
public class CommonError extends NaviActivity {

	private static final String TAG = CommonError.class.getName();

	/** The extra data title. */
	public static final String EXTRA_DATA_TITLE = TAG + ".EXTRA_DATA_TITLE";

	/** The extra data tip. */
	public static final String EXTRA_DATA_TIP = TAG + ".EXTRA_DATA_TIP";

	// header
	/** The title. */
	private String titleStr = "";

	/** The tip str. */
	private String tipStr = "";

	/**
	 * Handle intent.
	 * 
	 * @param intent
	 *            the intent
	 */
	private void handleIntent(final Intent intent) {
		// A missing extra yields null here, replacing the empty-string defaults.
		titleStr = intent.getStringExtra(EXTRA_DATA_TITLE);
		tipStr = intent.getStringExtra(EXTRA_DATA_TIP);
	}

	/**
	 * Update ui.
	 */
	private void updateUI() {

		// header
		initTitleBar(titleStr);

		TextView tipView = (TextView) findViewById(R.id.tip_in_common_error);
		tipView.setText(tipStr);

		// set click listener
		Button ok = (Button) findViewById(R.id.ok_in_common_error);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonError.this.finish();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before updateUI, which looks up its views in it.
		setContentView(R.layout.warn_common_error);

		handleIntent(getIntent());
		updateUI();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Consuming back means the user must tap OK to leave.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the new intent, so handleIntent reads the fresh extras
		// instead of those from creation.
		setIntent(intent);

		handleIntent(getIntent());
		updateUI();
	}
}
