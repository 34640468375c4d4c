package com.dorroria.couplecare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorroria.couplecare.network.ResponseHandler;
import com.dorroria.couplecare.network.RestClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;

/**
 * Gets the push token once, keeps it under PREFERENCE_PUSH_TOKEN and sends it to the server, which
 * pushes MATCHED, LOCATION_UPDATED and photo orders with it.
 */
public class GcmManager {

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    private final Context context;

    public GcmManager(Context context) {
        this.context = context;
    }

    public void ensureRegistrationIdSync() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String token = pref.getString("PREFERENCE_PUSH_TOKEN", null);
        if (token == null) {
            try {
                token = InstanceID.getInstance(context).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            pref.edit().putString("PREFERENCE_PUSH_TOKEN", token).apply();
        }
        ((CoupleCare) context.getApplicationContext()).requestQueue().add(RestClient.setPushToken(token,
                new ResponseHandler() {
                    @Override
                    public void handleResponse(JSONObject jo) {
                    }
                }));
    }
}
