package com.dorroria.couplecare;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

import org.joda.time.DateTime;

/**
 * Says what membership opens; buying goes to the store's billing service. Membership itself comes
 * only from the server's user object, so nothing here marks a purchase.
 */
public class MembershipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);

        findViewById(R.id.membership_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppBilling.purchase("membership", new InAppBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String sku, boolean paid) {
                        if (!paid) {
                            Toast.makeText(MembershipActivity.this, getString(R.string.membership_not_completed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("PREFERENCE_PASSWORD_LOCK_TIME", new DateTime().toString()).apply();
    }
}
