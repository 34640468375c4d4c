// Stand-in for the Adlib ad SDK's DravibexCallback: told when an ad query fails.
package kr.co.dravibex;

import com.mocoplex.adlib.AdError;

public interface DravibexCallback {
    void onAdFailed(AdError error);
}
