/*
 * Pairs the user with a partner by phone number, using a ViewFlipper whose child 0 is the entry
 * page and child 1 is the waiting page. Submitting the numbers makes processMatch ask the server
 * for an existing invitation: if one exists it is accepted, otherwise a new one is sent and a
 * three-hour countdown starts from a start time kept in preferences. checkPartner polls the user
 * record and opens MainActivity once storeUserInfo reports a pairing; it runs on the MATCHED
 * broadcast, on refresh, at startup and after an invitation is accepted. Preference keys carry an
 * ongoing match across restarts, and the last known location is uploaded once the location client
 * connects.
 */
package com.dorroria.couplecare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.heetch.countrypicker.Country;
import com.heetch.countrypicker.CountryPickerCallbacks;
import com.heetch.countrypicker.CountryPickerDialog;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;
import com.dorroria.couplecare.util.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatchingActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Registered in onCreate and unregistered in onDestroy; each broadcast it receives re-polls
     * the partner state silently.
     */
    private BroadcastReceiver receiver;
    /**
     * Built in updateLocation; disconnected in onConnected after a location is sent, and again in
     * onDestroy.
     */
    private GoogleApiClient gac;
    private SharedPreferences pref;
    /**
     * Pages are added in a fixed order, so index 0 means entry and index 1 means waiting; back, up
     * and countdown expiry all rely on these indexes.
     */
    private ViewFlipper flipper;
    private EditText phoneMeEdit;
    private EditText phoneYouEdit;
    private Button submitBtn;
    private TextView countryMeText;
    private TextView countryYouText;
    private ImageView countryMeFlag;
    private ImageView countryYouFlag;
    private FrameLayout countryMeLayout;
    private FrameLayout countryYouLayout;
    Spinner countryMeSpinner;
    Spinner countryYouSpinner;
    private TextView phoneMeText;
    private TextView phoneYouText;
    private TextView expireText;
    /**
     * Non-null only while a countdown runs; startCountdown creates a timer only when this is null,
     * and onFinish resets it.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkPartner(false);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorroria.couplecare.MATCHED");
        registerReceiver(receiver, filter);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        RelativeLayout matchingView1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.content_matching1, null);
        RelativeLayout matchingView2 = (RelativeLayout) getLayoutInflater().inflate(R.layout.content_matching2, null);
        flipper.addView(matchingView1);
        flipper.addView(matchingView2);

        phoneMeEdit = (EditText) matchingView1.findViewById(R.id.matching_phone_me);
        phoneYouEdit = (EditText) matchingView1.findViewById(R.id.matching_phone_you);

        countryMeText = (TextView) matchingView1.findViewById(R.id.matching_country_me);
        countryYouText = (TextView) matchingView1.findViewById(R.id.matching_country_you);
        countryMeFlag = (ImageView) matchingView1.findViewById(R.id.matching_country_me_flag);
        countryYouFlag = (ImageView) matchingView1.findViewById(R.id.matching_country_you_flag);
        countryMeLayout = (FrameLayout) matchingView1.findViewById(R.id.matching_country_me_layout);
        countryYouLayout = (FrameLayout) matchingView1.findViewById(R.id.matching_country_you_layout);
        countryMeSpinner = (Spinner) matchingView1.findViewById(R.id.matching_country_me_spinner);
        countryYouSpinner = (Spinner) matchingView1.findViewById(R.id.matching_country_you_spinner);


        submitBtn = (Button) matchingView1.findViewById(R.id.matching_btn_next);
        // The network country ISO is used only to look up a dial code through the picker's table;
        // that picker is never shown, so its callback is empty.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = mgr.getNetworkCountryIso();
        String dialCode = null;
        if(countryCode != null && !countryCode.isEmpty()) {
            dialCode = new CountryPickerDialog(this, new CountryPickerCallbacks() {
                @Override
                public void onCountrySelected(Country country, int flagResId) {
                }
            }).getCountryFromIsoCode(countryCode).getDialingCode();
        }


        if (dialCode != null) {
            String phoneNum = mgr.getLine1Number();

            if (!TextUtils.isEmpty(phoneNum)) {
                // The regex escapes the plus so it matches literally; for example dial code "44"
                // and line number "+441234567" give "1234567", then "01234567" in the field.
                String phonenumber = phoneNum.replaceFirst("\\+" + dialCode, "");
                if (!phonenumber.startsWith("0")) {
                    phonenumber = "0" + phonenumber;
                }
                phoneMeEdit.setText(phonenumber);
            }
        }

        if (countryCode != null && dialCode != null) {
            // The drawable is looked up by a name built from the ISO code, so "fr" looks for
            // fr_flag; both sides start with the same flag and dial code.
            int id = getResources().getIdentifier(countryCode + "_flag", "drawable", getPackageName());
            countryMeFlag.setImageResource(id);
            countryMeText.setText("+" + dialCode);
            countryYouFlag.setImageResource(id);
            countryYouText.setText("+" + dialCode);
        }



        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two numbers are checked for content here; the dial-code labels are read
                // later by processMatch.
                if (phoneMeEdit != null && phoneYouEdit != null &&
                        !phoneMeEdit.getText().toString().trim().isEmpty() &&
                        !phoneYouEdit.getText().toString().trim().isEmpty()) {

                    processMatch();

                }
            }
        });

        countryMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Choosing your own country also sets the partner's, so both default to one
                // country; the partner picker below changes only the partner side.
                CountryPickerDialog countryPicker = new CountryPickerDialog(MatchingActivity.this, new CountryPickerCallbacks() {
                    @Override
                    public void onCountrySelected(Country country, int flagResId) {
                        countryMeFlag.setImageResource(flagResId);
                        countryMeText.setText("+" + country.getDialingCode());
                        countryYouFlag.setImageResource(flagResId);
                        countryYouText.setText("+" + country.getDialingCode());
                    }
                });
                countryPicker.show();
            }
        });

        countryYouLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryPickerDialog countryPicker = new CountryPickerDialog(MatchingActivity.this, new CountryPickerCallbacks() {
                    @Override
                    public void onCountrySelected(Country country, int flagResId) {
                        countryYouFlag.setImageResource(flagResId);
                        countryYouText.setText("+" + country.getDialingCode());
                    }
                });
                countryPicker.show();
            }
        });


        // The touch listener opens the picker instead of the spinner's own dropdown, and returning
        // true consumes the event.
        countryMeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                CountryPickerDialog countryPicker = new CountryPickerDialog(MatchingActivity.this, new CountryPickerCallbacks() {
                    @Override
                    public void onCountrySelected(Country country, int flagResId) {
                        countryMeFlag.setImageResource(flagResId);
                        countryMeText.setText("+" + country.getDialingCode());
                        countryYouFlag.setImageResource(flagResId);
                        countryYouText.setText("+" + country.getDialingCode());
                    }
                });
                countryPicker.show();

                return true;
            }
        });

        countryYouSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                CountryPickerDialog countryPicker = new CountryPickerDialog(MatchingActivity.this, new CountryPickerCallbacks() {
                    @Override
                    public void onCountrySelected(Country country, int flagResId) {
                        countryYouFlag.setImageResource(flagResId);
                        countryYouText.setText("+" + country.getDialingCode());
                    }
                });
                countryPicker.show();

                return true;
            }
        });

        phoneMeText = (TextView) matchingView2.findViewById(R.id.matching_phone_me);
        phoneYouText = (TextView) matchingView2.findViewById(R.id.matching_phone_you);
        expireText = (TextView) matchingView2.findViewById(R.id.matching_expire);
        refreshBtn = (Button) matchingView2.findViewById(R.id.matching_btn_next);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPartner(true);
            }
        });

        inviteBtn = (Button) matchingView2.findViewById(R.id.matching_btn_invite);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_SEND);
                // The invite text has its "%s" replaced by the user's own name from AppCache.
                it.putExtra(Intent.EXTRA_TEXT, getString(R.string.matching_invite_msg).replace("%s", AppCache.getInstance(MatchingActivity.this).usernameMine));
                it.setType("text/plain");
                startActivity(Intent.createChooser(it, getText(R.string.matching_send_picker)));
            }
        });

        // Checks once at start in case the pairing finished while this screen was closed.
        checkPartner(false);

        // Resumes an unfinished match by restoring the saved numbers and re-running processMatch;
        // the dial codes are whatever the telephony lookup above set.
        if (pref.getBoolean("PREFERENCE_MATCHING_ON_GOING", false)) {
            phoneMeEdit.setText(pref.getString("PREFERENCE_MATCHING_ON_GOING_PHONE_ME", "?"));
            phoneYouEdit.setText(pref.getString("PREFERENCE_MATCHING_ON_GOING_PHONE_PARTNER", "?"));
            processMatch();
        }

        GcmManager gcm = new GcmManager(getApplicationContext());
        gcm.ensureRegistrationIdSync();

        updateLocation();
    }

    /**
     * The activity is the connection callback, so onConnected runs once the location API is ready.
     */
    private void updateLocation() {
        gac = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();

        gac.connect();
    }

    private Button refreshBtn;
    private Button inviteBtn;

    /**
     * Releases what onCreate set up; cancelling the timer stops onTick from writing to views of a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (timer != null) {
            timer.cancel();
        }
        gac.disconnect();
        super.onDestroy();
    }

    /**
     * The countdown is rebuilt from the stored ISO start time, so the waiting page's timer
     * survives the activity being recreated; startCountdown ignores the call if a timer is already
     * running.
     */
    @Override
    public void onResume() {
        super.onResume();
        String matchingStartTime = PreferenceManager.getDefaultSharedPreferences(this).getString("PREFERENCE_MATCHING_START_TIME", null);
        if (matchingStartTime != null) {
            startCountdown(new DateTime(matchingStartTime).getMillis());
        }
    }

    private void startCountdown(final long mt) {
        // The remaining time is the three-hour window minus elapsed time; a start one hour ago
        // gives 3h - 1h = 7,200,000 ms, and a negative result means the invitation has expired, so
        // the entry page is shown.
        long countdown = 3 * DateUtils.HOUR_IN_MILLIS + mt - System.currentTimeMillis();

        if (countdown < 0) {
            flipper.setDisplayedChild(0);
        } else if (timer == null) {
            timer = new CountDownTimer(countdown, 1000) { // adjust the milli seconds here

                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division; for the three-hour window, 7,200,000
                    // ms becomes 7200 seconds, well inside int range.
                    int seconds = (int) millisUntilFinished / 1000;

                    expireText.setText(Utils.getDurationString(MatchingActivity.this, seconds));
                }

                // Clearing timer lets a later startCountdown create a new countdown.
                public void onFinish() {
                    timer = null;
                    flipper.setDisplayedChild(0);
                }
            }.start();
        }
    }

    /**
     * Copies the entered numbers onto the waiting page's labels.
     */
    private void setPhoneText() {
        phoneMeText.setText(phoneMeEdit.getText().toString());
        phoneYouText.setText(phoneYouEdit.getText().toString());
    }

    /**
     * storeUserInfo returning true is taken as a completed pairing, which opens MainActivity with
     * first_run set and closes this screen; showMsg is true only for the manual refresh, which
     * toasts when no partner is linked yet. Parse errors are only printed.
     */
    private void checkPartner(final boolean showMsg) {

        JsonObjectRequest request = RestClient.getUser(true, new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {
                try {
                    JSONObject res = jo.getJSONObject("result");
                    if (AppCache.getInstance(MatchingActivity.this).storeUserInfo(res)) {
                        startActivity(new Intent(MatchingActivity.this, MainActivity.class).putExtra("first_run", true));
                        finish();
                    } else if (showMsg) {
                        Toast.makeText(MatchingActivity.this, getString(R.string.matching_refresh_description), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ((CoupleCare) getApplication()).requestQueue().add(request);
    }

    /**
     * Polls first in case the pairing already exists, then queries for an invitation between the
     * two numbers.
     */
    private void processMatch() {
        checkPartner(false);

        // The labels hold "+code", so removing the plus leaves the bare dialing code sent to the
        // server.
        String country = countryMeText.getText().toString().trim().replace("+", "");
        String number = phoneMeEdit.getText().toString().trim();
        String countryPartner = countryYouText.getText().toString().trim().replace("+", "");
        String numberPartner = phoneYouEdit.getText().toString().trim();

        // The numbers are saved as typed, before the leading zero is removed, so the resume path
        // restores them exactly as the user entered them.
        pref.edit().putString("PREFERENCE_MATCHING_ON_GOING_PHONE_ME", number).apply();
        pref.edit().putString("PREFERENCE_MATCHING_ON_GOING_PHONE_PARTNER", phoneYouEdit.getText().toString().trim()).apply();

        // Drops one leading zero before the number is combined with the dialing code, e.g.
        // "01234567" becomes "1234567"; startsWith guarantees that replaceFirst removes that
        // leading zero.
        if (number.startsWith("0")) {
            number = number.replaceFirst("0", "");
        }

        if (numberPartner.startsWith("0")) {
            numberPartner = numberPartner.replaceFirst("0", "");
        }

        // Only your own side is required; the partner's code and number are passed as they are.
        if (!country.isEmpty() && !number.isEmpty()) {

            JsonObjectRequest request = RestClient.getInvitation(country, number, countryPartner, numberPartner, new ResponseHandler() {
                @Override
                public void handleResponse(JSONObject jo) {
                    try {
                        // A result with an _id means the partner already invited you, so it is
                        // accepted; any exception, such as a missing result or _id, is treated as
                        // no invitation and a new one is sent. Both paths move to the waiting page
                        // and mark the match as ongoing.
                        String id = jo.getJSONObject("result").getString("_id");
                        acceptInvitation(id);
                        flipper.showNext();
                        pref.edit().putBoolean("PREFERENCE_MATCHING_ON_GOING", true).apply();
                        setPhoneText();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendInvitation();
                        flipper.showNext();
                        pref.edit().putBoolean("PREFERENCE_MATCHING_ON_GOING", true).apply();
                        setPhoneText();
                    }
                }
            });
            ((CoupleCare) getApplication()).requestQueue().add(request);
        }
    }

    /**
     * Sends the invitation to the partner's code and number, with one leading zero removed as in
     * processMatch.
     */
    private void sendInvitation() {

        String country = countryYouText.getText().toString().trim().replace("+", "");
        String number = phoneYouEdit.getText().toString().trim();
        if (number.startsWith("0")) {
            number = number.replaceFirst("0", "");
        }

        JsonObjectRequest request = RestClient.sendInvitation(country, number, new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {

                // The response body is not inspected; any reply records now as the start time,
                // which onResume reads back, and starts the three-hour countdown.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MatchingActivity.this);
                pref.edit().putString("PREFERENCE_MATCHING_START_TIME", new DateTime().toString()).apply();
                startCountdown(new DateTime().getMillis());
            }
        });
        ((CoupleCare) getApplication()).requestQueue().add(request);
    }

    /**
     * Accepts the invitation by id and, when the reply has a non-null result, polls again so
     * checkPartner can detect the new pairing and open MainActivity.
     */
    private void acceptInvitation(String id) {

        JsonObjectRequest request = RestClient.acceptInvitation(id, new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {
                if (jo != null && !jo.isNull("result")) {
                    checkPartner(false);
                }
            }
        });
        ((CoupleCare) getApplication()).requestQueue().add(request);

    }

    /**
     * Up on the entry page returns to the walkthrough; on the waiting page it goes back to entry,
     * and unlike onBackPressed it leaves the ongoing flag set. It returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (flipper.getDisplayedChild() == 0) {
                    startActivity(new Intent(this, WalkthroughActivity.class));
                    finish();
                } else {
                    flipper.showPrevious();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Both branches clear the ongoing flag, so the next launch does not resume the match
     * automatically.
     */
    @Override
    public void onBackPressed() {
        if (flipper.getDisplayedChild() == 0) {
            pref.edit().putBoolean("PREFERENCE_MATCHING_ON_GOING", false).apply();
            startActivity(new Intent(this, WalkthroughActivity.class));
            finish();
        } else {
            pref.edit().putBoolean("PREFERENCE_MATCHING_ON_GOING", false).apply();
            flipper.showPrevious();
        }
    }

    /**
     * If there is no last known location, nothing is sent and the client stays connected until
     * onDestroy.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        final Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(gac);
        if (mLastLocation != null) {
            //store location
            com.dorroria.couplecare.model.Location location = new com.dorroria.couplecare.model.Location();
            location.lat = mLastLocation.getLatitude();
            location.lng = mLastLocation.getLongitude();
            location.datetime = new DateTime();

            ArrayList<com.dorroria.couplecare.model.Location> locs = new ArrayList<>();
            locs.add(location);

            JsonObjectRequest request = RestClient.sendDataLoc(locs, new ResponseHandler() {
                @Override
                public void handleResponse(JSONObject jo) {
                    try {
                        // After the upload is answered, the coordinates are cached as a JSON array
                        // [lat, lng].
                        pref.edit().putString("PREFERENCE_LAST_LOCATION", new JSONArray()
                                .put(mLastLocation.getLatitude())
                                .put(mLastLocation.getLongitude()).toString()).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((CoupleCare) getApplicationContext()).requestQueue().add(request);

            // The client is disconnected right after the request is queued, without waiting for
            // the reply; the handler uses the captured mLastLocation instead.
            gac.disconnect();
        }
    }

    /**
     * Suspension is ignored, and nothing here retries the location upload.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
