/*
 * Collects an id, a password typed twice and an email for a new account, checks them on the
 * device, then sends them with RestClient.signup through the app's Volley queue. A successful
 * response carries a token, which is set in RestClient.ACCESS_TOKEN and saved in default shared
 * preferences before ModeSelectActivity opens. On creation the activity also asks for a group of
 * location, camera, storage, phone and SMS permissions, and keeps asking through an alert while
 * any of them is denied. Up and back both return to WalkthroughActivity and finish this screen.
 */
package com.dorroria.couplecare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    private Button next;
    private EditText id;
    private EditText pw1;
    private EditText pw2;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        next = (Button) findViewById(R.id.signup_btn_next);
        // The listener reads id, pw1, pw2 and email, which are assigned further down in onCreate.
        // That works because clicks are dispatched on the main thread only after onCreate has
        // returned.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and only the first failing one shows a toast; for
                // example, an empty id together with mismatched passwords reports only the id.
                if (id.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this,
                            getString(R.string.signup_id_input),
                            Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(pw1.getText())
                        || TextUtils.isEmpty(pw2.getText())) {
                    Toast.makeText(SignupActivity.this,
                            getString(R.string.signup_pw_input),
                            Toast.LENGTH_LONG).show();
                } else if (!pw1.getText().toString().equals(pw2.getText().toString())) {
                    Toast.makeText(SignupActivity.this,
                            getString(R.string.signup_pw_not_same),
                            Toast.LENGTH_LONG).show();
                } else if (pw1.getText().length() < 6) {
                    Toast.makeText(SignupActivity.this,
                            getString(R.string.signup_pw_min_length),
                            Toast.LENGTH_LONG).show();
                } else if (email.getText().toString().isEmpty() || !email.getText().toString().contains("@")) {
                    Toast.makeText(SignupActivity.this,
                            getString(R.string.signup_email_empty),
                            Toast.LENGTH_LONG).show();
                } else {
                    JsonObjectRequest request = RestClient.signup(id.getText().toString(),
                            pw1.getText().toString(),
                            email.getText().toString(),
                            new ResponseHandler() {
                        @Override
                        public void handleResponse(@Nullable JSONObject jo) {
                            // Success means a non-null response with no "error" key, and the token
                            // is read from result.token.
                            if (jo != null && !jo.has("error")) {
                                try {
                                    String token = jo.getJSONObject("result").getString("token");
                                    // The static field lets later RestClient requests in this
                                    // process use the token at once. The preference copy under
                                    // PREFERENCE_ACCESS_TOKEN outlives the process.
                                    RestClient.ACCESS_TOKEN = token;
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                            .edit()
                                            .putString("PREFERENCE_ACCESS_TOKEN", token)
                                            .apply();
                                    startActivity(new Intent(SignupActivity.this, ModeSelectActivity.class));
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (jo == null) {
                                Toast.makeText(SignupActivity.this,
                                        getString(R.string.error_try_again),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    JSONObject error = jo.getJSONObject("error");
                                    String type = error.getString("type");
                                    // Only the type EmailExistsError gets its own message; every
                                    // other error type is reported as an id already in use.
                                    if ("EmailExistsError".equals(type)) {
                                        Toast.makeText(SignupActivity.this,
                                                getString(R.string.signup_email_exist),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(SignupActivity.this,
                                                getString(R.string.signup_id_exist),
                                                Toast.LENGTH_LONG).show();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    ((CoupleCare) getApplication()).requestQueue().add(request);
                }
            }
        });

        id = (EditText) findViewById(R.id.signup_id);
        pw1 = (EditText) findViewById(R.id.signup_pw1);
        pw2 = (EditText) findViewById(R.id.signup_pw2);
        email = (EditText) findViewById(R.id.signup_email);

        // The permissions are requested each time this activity is created.
        checkPermission();
    }

    /**
     * Requests all nine permissions in one call with request code 0; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermission() {
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS
        };

        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request code is not checked, and one denied entry is enough to set deny; granting
        // eight and denying READ_SMS still shows the alert. An empty grantResults leaves deny
        // false, so nothing is shown.
        boolean deny = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deny = true;
            }
        }

        if (deny) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.walkthrough_permission_alert))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            checkPermission();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up opens WalkthroughActivity explicitly and finishes this screen. true is returned
            // for every item, so all menu selections count as handled here.
            case android.R.id.home:
                startActivity(new Intent(SignupActivity.this, WalkthroughActivity.class));
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back, like Up, opens WalkthroughActivity and finishes this one instead of using the
        // default back behavior.
        startActivity(new Intent(SignupActivity.this, WalkthroughActivity.class));
        finish();
    }
}
