/*
 * Base for screens with a common title bar. initTitleBar writes into the view
 * title_in_common_above, so it must be called after setContentView, and the resource-id form needs
 * res set by RootActivity.onCreate.
 */
package seal.common;

import android.os.Bundle;
import android.widget.TextView;

import seal.nfc.R;

/**
 * 带标题栏的Activity.
 */
public abstract class NaviActivity extends RootActivity {
    protected static final String TAG = NaviActivity.class.getName();

    protected void initTitleBar(final int strID) {
        initTitleBar(res.getString(strID));
    }

    protected void initTitleBar(final String str) {
        ((TextView) (findViewById(R.id.title_in_common_above))).setText(str);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
