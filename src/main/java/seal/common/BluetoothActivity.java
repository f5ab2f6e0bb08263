/*
 * Shows the activity_bluetooth layout; it extends AppCompatActivity instead of RootActivity, so it
 * is never added to the application's activity stack.
 */
package seal.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import seal.nfc.R;

public class BluetoothActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
    }
}
