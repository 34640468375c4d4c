// Stand-in for the Adlib ad SDK's AdlibManager: setAdsContainer runs one banner query through
// kr.co.dravibex.Dravibex and DravibexQuery; the stand-in ad service has no ads, so the container
// stays empty.
package com.mocoplex.adlib;

import android.app.Activity;
import android.view.View;

import com.mocoplex.adlib.util.LogUtil;

import kr.co.dravibex.Dravibex;
import kr.co.dravibex.DravibexCallback;
import kr.co.dravibex.DravibexConstans;

public class AdlibManager {

    private final String adlibKey;
    private Activity activity;

    public AdlibManager(String adlibKey) {
        this.adlibKey = adlibKey;
    }

    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    public void setAdlibTestMode(boolean testMode) {
    }

    public void setAdsContainer(int viewId) {
        final View container = activity.findViewById(viewId);
        new Dravibex(activity, adlibKey, DravibexConstans.DravibexType.BANNER, new DravibexCallback() {
            @Override
            public void onAdFailed(AdError error) {
                LogUtil.getInstance().debug(AdlibManager.class, error + ": ad container " + container + " stays empty");
            }
        }).load();
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
