// Stand-in for the Adlib ad SDK's Dravibex: one ad slot of a type; load() runs a DravibexQuery for it.
// There is no ad engine here: prepare answers "3" (no engine) and renderAdCb renders nothing.
package kr.co.dravibex;

import android.content.Context;

import com.mocoplex.adlib.AdError;

public class Dravibex extends DravibexBase {

    static class Settings {
        boolean fixedAdMode;
    }

    Settings settings;
    boolean fixedAdMode;
    boolean refresh;

    private final Context context;
    private final String adlibKey;
    private final DravibexConstans.DravibexType type;
    private final DravibexCallback callback;

    public Dravibex(Context context, String adlibKey, DravibexConstans.DravibexType type, DravibexCallback callback) {
        this.context = context;
        this.adlibKey = adlibKey;
        this.type = type;
        this.callback = callback;
    }

    public void load() {
        DravibexQuery query = new DravibexQuery(context, this, callback);
        query.adType = type;
        query.query(refresh);
    }

    public String getAdlibKey() {
        return adlibKey;
    }

    String prepare(Object ads) {
        return "3";
    }

    void onFailed(AdError error) {
        if (callback != null) callback.onAdFailed(error);
    }

    class renderAdCb implements Runnable {
        @Override
        public void run() {
        }
    }
}
