// Stand-in for the Adlib ad SDK's DravibexAdLoader: the stand-in ad service has no ads, so every load
// answers "no ad" (200) to the load listener.
package com.mocoplex.adlib.dravibex;

import android.content.Context;

import kr.co.dravibex.DravibexCallback;

public class DravibexAdLoader {

    public int adMode;
    public boolean refresh;
    public DravibexCallback listener;
    public DravibexLoadListener loadListener;
    public String adlibKey;
    public boolean bypassCache;

    public DravibexAdLoader(Context context) {
    }

    public void load(int requestCode) {
        loadListener.onLoadFailed(200);
    }
}
