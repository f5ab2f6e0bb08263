/*
 * Shows a splash screen with the SDK version, fades it in, then opens a reading page and closes
 * itself. When the fade ends, NfcHelper decides the route: if NFC is available the NFC page opens.
 * Otherwise the checkBle result chooses: BLE at once for 0, BLE after 1500 ms for a positive
 * value, or just closing for a negative value.
 */
package seal.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.selravel.reader.SealReader;

import seal.common.RootActivity;
import seal.nfc.R;
import seal.reader.NfcHelper;

public class Splash extends RootActivity {

        public static final String TAG = Splash.class.getName();
        private static final long ANIM_TIME = 1000;
        private View view;
        private AlphaAnimation start_anima;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = View.inflate(this, R.layout.splash, null);
            setContentView(view);
            TextView versionSDKText = (TextView) findViewById(R.id.tv_version_tip);
            // The version text comes from SealReader's static getVersion.
            versionSDKText.setText(SealReader.getVersion());
            init();
    
        }

        private void init() {
            // Fades the whole inflated layout from 30% to full opacity over ANIM_TIME, one second.
            start_anima = new AlphaAnimation(0.3f, 1.0f);
            start_anima.setDuration(ANIM_TIME);
            view.startAnimation(start_anima);
            start_anima.setAnimationListener(new Animation.AnimationListener() {
    
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.d(TAG, "onAnimationStart");
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
                    Log.d(TAG, "onAnimationRepeat");
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d(TAG, "onAnimationEnd");

                    if (!NfcHelper.getInstance(Splash.this).isAvailable()) { // NFC not usable, fall back to BLE
                        int checkBle = checkBle();
                        if (checkBle == 0) { // support ble
                            go2ReadWithBle();
                            finish();
                        } else if (checkBle > 0) {
                            // The splash stays open during the 1500 ms wait and finishes only
                            // after the BLE page has been launched.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    go2ReadWithBle();
                                    finish();
                                }
                            }, 1500);
                        } else if (checkBle < 0) {
                            // finish is the only step here; no reading page is opened.
                            finish();
                        }
                    } else {
                        go2ReadWithNFC();
                        finish();
                    }
                }
            });
        }
    
        // disable KEYCODE_BACK
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Only the first Back press is consumed, so the splash cannot be left early. Repeated
            // Back events and all other keys go to the superclass.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

}
