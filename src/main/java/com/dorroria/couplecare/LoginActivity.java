package com.dorroria.couplecare;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import org.json.JSONObject;

/**
 * Login with id and password. On success it keeps the access token as sign-up does and moves on
 * to MatchingActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText id;
    private EditText pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        id = (EditText) findViewById(R.id.login_id);
        pw = (EditText) findViewById(R.id.login_pw);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(id.getText())) {
                    Toast.makeText(LoginActivity.this, getString(R.string.signup_id_input),
                            Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(pw.getText())) {
                    Toast.makeText(LoginActivity.this, getString(R.string.signup_pw_input),
                            Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
            }
        });
    }

    private void login() {
        ((CoupleCare) getApplication()).requestQueue().add(RestClient.login(id.getText().toString(),
                pw.getText().toString(), new ResponseHandler() {
                    @Override
                    public void handleResponse(JSONObject jo) {
                        JSONObject result = jo == null ? null : jo.optJSONObject("result");
                        if (result == null || !result.has("token")) {
                            Toast.makeText(LoginActivity.this, getString(R.string.login_failed),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        String token = result.optString("token");
                        RestClient.ACCESS_TOKEN = token;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .putString("PREFERENCE_ACCESS_TOKEN", token)
                                .apply();
                        startActivity(new Intent(LoginActivity.this, MatchingActivity.class));
                        finish();
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, WalkthroughActivity.class));
        finish();
    }
}
