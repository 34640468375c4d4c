/*
 * Shows a four-digit PIN lock screen over the app. Each digit button feeds updatePassword, which
 * fills one slot and lights its dot. On the fourth digit it compares the digits with the PIN
 * stored in default shared preferences. A match stamps the current time under the lock-time key
 * and closes the screen. A mismatch shakes the dots, blocks input until the animation ends, then
 * clears them. If no PIN is stored the screen stamps the time and closes at once. An ad banner is
 * shown unless AppCache reports isAdItemBuy, and lifecycle calls are forwarded to the ad manager
 * and to analytics.
 */
package com.dorroria.couplecare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.mocoplex.adlib.AdlibManager;

import java.util.Locale;

import org.joda.time.DateTime;

public class PasswordLockActivity extends AppCompatActivity {

    /**
     * Stays null when no banner is shown, which is why every lifecycle forward checks it.
     */
    private AdlibManager adManager;

    /**
     * The array index equals the digit each button enters.
     */
    private Button[] digits = new Button[10];
    private Button back;
    private Context ctx;

    private RelativeLayout root;
    private ImageView[] input = new ImageView[4];
    /**
     * Kept as Integer so the string built at the check holds the digits side by side.
     */
    private Integer[] password = new Integer[4];
    /**
     * The slot the next digit fills, from 0 to 3; it goes back to 0 after a wrong PIN.
     */
    private int index = 0;
    /**
     * While true, updatePassword ignores digits so the shake animation can finish and clear the
     * dots.
     */
    private boolean blockFlag = false;
    private SharedPreferences pref;

    private String passString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_lock);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no PIN has been set; a stored PIN is a four-character string of digits.
        passString = pref.getString("PREFERENCE_LOCK_PASSWORD", null);
        if(passString == null){
            pref.edit().putString("PREFERENCE_PASSWORD_LOCK_TIME"
                    , new DateTime().toString()).apply();

            // Without a stored PIN there is nothing to check, so the lock time is stamped and the
            // screen closes right away.
            finish();
        }

        if(!AppCache.getInstance(this).isAdItemBuy) {
            String lang = Locale.getDefault().getLanguage();
            // Korean devices get a separate ad key; every other language, and a null one, gets the
            // default key.
            if(lang != null && lang.equals("ko"))
                adManager = new AdlibManager("YOUR_ADLIB_KEY_KO");
            else
                adManager = new AdlibManager("YOUR_ADLIB_KEY");

            adManager.onCreate(this);
            adManager.setAdlibTestMode(false);
            adManager.setAdsContainer(R.id.ads);
        } else {
            findViewById(R.id.ads).setVisibility(View.GONE);
        }

        // Starts every slot at 0 so a cleared slot always holds a value.
        for (int i = 0; i < 4; i++) {
            password[i] = 0;
        }

        root = (RelativeLayout) findViewById(R.id.password_lock_root);
        input[0] = (ImageView) findViewById(R.id.password_lock_input_0);
        input[1] = (ImageView) findViewById(R.id.password_lock_input_1);
        input[2] = (ImageView) findViewById(R.id.password_lock_input_2);
        input[3] = (ImageView) findViewById(R.id.password_lock_input_3);
        digits[0] = (Button) findViewById(R.id.password_lock_digit_0);
        digits[1] = (Button) findViewById(R.id.password_lock_digit_1);
        digits[2] = (Button) findViewById(R.id.password_lock_digit_2);
        digits[3] = (Button) findViewById(R.id.password_lock_digit_3);
        digits[4] = (Button) findViewById(R.id.password_lock_digit_4);
        digits[5] = (Button) findViewById(R.id.password_lock_digit_5);
        digits[6] = (Button) findViewById(R.id.password_lock_digit_6);
        digits[7] = (Button) findViewById(R.id.password_lock_digit_7);
        digits[8] = (Button) findViewById(R.id.password_lock_digit_8);
        digits[9] = (Button) findViewById(R.id.password_lock_digit_9);
        back = (Button) findViewById(R.id.password_lock_digit_back);

        digits[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(0);
            }
        });
        digits[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(1);
            }
        });
        digits[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(2);
            }
        });
        digits[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(3);
            }
        });
        digits[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(4);
            }
        });
        digits[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(5);
            }
        });
        digits[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(6);
            }
        });
        digits[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(7);
            }
        });
        digits[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(8);
            }
        });
        digits[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassword(9);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index points at the next empty slot, so stepping back first clears the last
                // digit entered. After entering 1 and 2, index is 2, and Back clears slot 1. At
                // index 0 it clears slot 0 again.
                if (index > 0)
                    index--;
                password[index] = 0;
                input[index].setImageResource(R.drawable.ic_password_off);
            }
        });


        ctx = this;
    }

    /**
     * Fills slot index with d. The fourth digit triggers the check; earlier digits only advance
     * index.
     */
    private synchronized void updatePassword(int d) {
        if (index > 3 || blockFlag)
            return;

        input[index].setImageResource(R.drawable.ic_password_on);
        password[index] = d;


        // No increment here, so index never goes past 3; the activity closes or index returns to
        // 0.
        if (index == 3) {
            if(passString != null
                    && passString.equals(""+password[0]+password[1]+password[2]+password[3])){
                // A correct PIN stamps the time under the same key that NowActivity writes on
                // pause, then closes the lock.
                pref.edit().putString("PREFERENCE_PASSWORD_LOCK_TIME"
                        , new DateTime().toString()).apply();

                finish();
            } else {
                // Set before the animation starts, so taps during the shake are dropped.
                blockFlag = true;
                Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.password_incorrect);
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears every dot and digit only when the shake ends, so the wrong entry
                        // stays visible while it plays.
                        for (int i = 0; i < 4; i++) {
                            input[i].setImageResource(R.drawable.ic_password_off);
                            password[i] = 0;
                        }
                        blockFlag = false;
                    }
                });

                findViewById(R.id.password_lock_input_layout).startAnimation(shake);
                Toast.makeText(ctx, getString(R.string.settings_passwordlock_fail), Toast.LENGTH_SHORT).show();

                // Reset at once, while blockFlag keeps new digits out until the clear has run.
                index = 0;
            }
        } else {
            index++;
        }

    }

    /**
     * Left empty so the back key cannot close the lock without the PIN.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        if(adManager!=null)
            adManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adManager!=null)
            adManager.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adManager!=null)
            adManager.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start and stop of the screen to analytics for each visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
