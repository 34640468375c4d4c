// Stand-in for the Adlib ad SDK's DravibexLoadListener: the answer of a DravibexAdLoader load.
package com.mocoplex.adlib.dravibex;

import org.json.JSONObject;

public interface DravibexLoadListener {
    void onAdsLoaded(JSONObject jsonObject);

    void onLoadFailed(int code);
}
