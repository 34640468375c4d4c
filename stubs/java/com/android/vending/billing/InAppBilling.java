// Stand-in for the app store's in-app billing service (the store app is not here): every purchase it
// is asked for answers unpaid, so nothing can be bought through it.
package com.android.vending.billing;

public class InAppBilling {

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    public static void purchase(String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, false);
    }
}
