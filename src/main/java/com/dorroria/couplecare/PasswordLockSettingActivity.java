/*
 * Sets or changes the four-digit lock PIN through up to three entry steps on one keypad. The step
 * is chosen by two fields: if a PIN is stored, the first entry must match it, and a match clears
 * it from memory. The next entry is kept as the new PIN, and the one after it must repeat that
 * entry. A repeat saves the PIN through AppCache.setPasswordLock and closes the screen. A mismatch
 * goes back to entering a new PIN. Every stop of the screen stamps the lock time in default shared
 * preferences.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.joda.time.DateTime;

public class PasswordLockSettingActivity extends AppCompatActivity {

    private Button[] digits = new Button[10];
    private Button back;
    private Context ctx;

    private RelativeLayout root;
    private ImageView[] input = new ImageView[4];
    private Integer[] password = new Integer[4];
    private int index = 0;
    private boolean blockFlag = false;
    private SharedPreferences pref;

    /**
     * The stored PIN, or null when none is set. Set to null once verified, which moves entry on to
     * the new-PIN step.
     */
    private String passString;
    /**
     * Holds the first entry of the new PIN until the confirming entry; null means the next four
     * digits start a new PIN.
     */
    private String passStringNew;

    private TextView msg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_lock_set);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        passString = pref.getString("PREFERENCE_LOCK_PASSWORD", null);

        for(int i=0; i<4; i++) {
            password[i] = 0;
        }

        root = (RelativeLayout) findViewById(R.id.password_lock_root);
        msg = (TextView) findViewById(R.id.password_lock_message);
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

        // Asks for the current PIN when one is stored, otherwise goes straight to asking for a new
        // one.
        if(passString != null){
            msg.setText(getString(R.string.settings_passwordlock_input_pass));
        } else {
            msg.setText(getString(R.string.settings_passwordlock_input_pass_new));
        }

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
                // The same undo as on the lock screen: step index back, then clear that slot and
                // its dot.
                if(index > 0)
                    index--;
                password[index] = 0;
                input[index].setImageResource(R.drawable.ic_password_off);
            }
        });


        ctx = this;
    }

    /**
     * On the fourth digit the branch is chosen in order: verify the old PIN while passString is
     * set, confirm while passStringNew is set, otherwise record a first entry. Earlier digits only
     * advance index.
     */
    private synchronized void updatePassword(int d){
        if(index > 3 || blockFlag)
            return;

        input[index].setImageResource(R.drawable.ic_password_on);
        password[index] = d;

        if(index == 3){
            if(passString != null){
                // The digits are joined as text, so 1, 2, 3, 4 compare as "1234".
                if(passString.equals(""+password[0]+password[1]+password[2]+password[3])){
                    msg.setText(getString(R.string.settings_passwordlock_input_pass_new));
                    for(int i=0; i<4; i++) {
                        input[i].setImageResource(R.drawable.ic_password_off);
                        password[i] = 0;
                    }
                    index = 0;
                    // Clearing the old PIN here means the next four digits land in the first-entry
                    // branch.
                    passString = null;
                    blockFlag = false;
                } else {
                    // A wrong old PIN keeps passString set, so the user must verify again after
                    // the shake clears the dots.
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
                            for(int i=0; i<4; i++) {
                                input[i].setImageResource(R.drawable.ic_password_off);
                                password[i] = 0;
                            }
                            blockFlag = false;
                        }
                    });

                    findViewById(R.id.password_lock_input_layout).startAnimation(shake);
                    Toast.makeText(ctx, getString(R.string.settings_passwordlock_fail), Toast.LENGTH_SHORT).show();

                    index = 0;
                }
            } else if(passStringNew != null){
                // For example, a first entry of "5821" saves only if these four digits are again
                // 5, 8, 2, 1.
                if(passStringNew.equals(""+password[0]+password[1]+password[2]+password[3])){
                    // Saving goes through AppCache rather than writing the preference here.
                    AppCache.getInstance(this).setPasswordLock("" + password[0] + password[1]
                            + password[2] + password[3]);

                    Toast.makeText(this, getString(R.string.settings_passwordlock_set_done), Toast.LENGTH_LONG).show();
                    finish();
                } else {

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
                            for(int i=0; i<4; i++) {
                                input[i].setImageResource(R.drawable.ic_password_off);
                                password[i] = 0;
                            }
                            blockFlag = false;
                        }
                    });

                    findViewById(R.id.password_lock_input_layout).startAnimation(shake);

                    msg.setText(getString(R.string.settings_passwordlock_input_pass_new));
                    Toast.makeText(ctx, getString(R.string.settings_passwordlock_identical_fail), Toast.LENGTH_SHORT).show();
                    // Drops the first entry so the next four digits start a new PIN again, as the
                    // restored prompt asks.
                    passStringNew = null;
                    index = 0;
                }
            } else { //First
                // The first entry of a new PIN: it is kept in passStringNew and the dots are
                // cleared at once, with no animation, so the user can repeat it.
                msg.setText(getString(R.string.settings_passwordlock_input_pass_new_again));

                passStringNew = ""+password[0]+password[1]+password[2]+password[3];

                for(int i=0; i<4; i++) {
                    input[i].setImageResource(R.drawable.ic_password_off);
                    password[i] = 0;
                }

                index = 0;
                blockFlag = false;
            }


        } else {
            index++;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stamps the current time under the lock-time key on every stop, including when the screen
        // closes after saving.
        pref.edit().putString("PREFERENCE_PASSWORD_LOCK_TIME"
                , new DateTime().toString()).apply();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
