package com.dorroria.couplecare;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Hands each push message on by its "type": MATCHED and LOCATION_UPDATED become the broadcasts the
 * pairing and location screens listen for; NOW_ORDER opens the camera screen to answer the order
 * "order_id".
 */
public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String type = data.getString("type");
        if ("MATCHED".equals(type) || "LOCATION_UPDATED".equals(type)) {
            sendBroadcast(new Intent("com.dorroria.couplecare." + type));
        } else if ("NOW_ORDER".equals(type)) {
            startActivity(new Intent(this, NowActivity.class)
                    .putExtra("order_id", data.getString("order_id"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
