package com.dorroria.couplecare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;

import org.json.JSONObject;

/**
 * After sign-up: share everything (location, calls, texts, installed apps) or location and
 * installed apps only. The choice goes to the server and AppCache, then pairing opens.
 */
public class ModeSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);

        findViewById(R.id.mode_btn_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(true);
            }
        });
        findViewById(R.id.mode_btn_part).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(false);
            }
        });
    }

    private void select(final boolean shareAll) {
        ((CoupleCare) getApplication()).requestQueue().add(RestClient.setMode(shareAll, new ResponseHandler() {
            @Override
            public void handleResponse(JSONObject jo) {
                if (jo != null && jo.has("result")) {
                    AppCache.getInstance(ModeSelectActivity.this).isModeShareAll = shareAll;
                    startActivity(new Intent(ModeSelectActivity.this, MatchingActivity.class));
                    finish();
                }
            }
        }));
    }
}
