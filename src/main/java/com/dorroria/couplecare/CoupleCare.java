package com.dorroria.couplecare;

import android.app.Application;
import android.preference.PreferenceManager;

import com.amazonaws.auth.AWSCredentials;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorroria.couplecare.network.RestClient;

/**
 * The application: holds the one Volley queue and the S3 credentials, and restores the access
 * token that sign-up and login save under PREFERENCE_ACCESS_TOKEN.
 */
public class CoupleCare extends Application {

    public static AWSCredentials awsCredentials;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        RestClient.ACCESS_TOKEN = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("PREFERENCE_ACCESS_TOKEN", null);
    }

    public RequestQueue requestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
