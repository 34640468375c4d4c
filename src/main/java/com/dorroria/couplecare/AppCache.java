package com.dorroria.couplecare;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorroria.couplecare.model.Battery;
import com.dorroria.couplecare.model.Location;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What the app knows of the user and the partner while it runs, filled from the server's user
 * object. The purchase flags come only from that object.
 */
public class AppCache {

    private static AppCache instance;

    private final Context app;
    private final SharedPreferences pref;

    public String usernameMine;
    public String emailMine;
    public String nicknameMine;
    public String nicknamePartner;
    public boolean isModeShareAll;
    public boolean isModeShareAllPartner;
    public boolean partnerHasAndroid;
    public int heart;

    public boolean isAdItemBuy;
    public boolean isMembership;
    public boolean isHistoryItemBuy;
    public boolean isLocationItemBuy;
    public boolean isDeviceItemBuy;

    public ArrayList<Battery> batList;
    public ArrayList<Location> locList = new ArrayList<>();

    private AppCache(Context app) {
        this.app = app;
        pref = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** One cache per application. */
    public static synchronized AppCache getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new AppCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the user object of getUser; the partner's nickname, ring mode and volume also go to the
     * preferences the device screens read. Returns true when a partner is paired.
     */
    public boolean storeUserInfo(JSONObject user) {
        usernameMine = user.optString("username", null);
        emailMine = user.optString("email", null);
        nicknameMine = user.optString("nickname", null);
        isModeShareAll = user.optBoolean("isModeShareAll");
        heart = user.optInt("heart");
        isAdItemBuy = user.optBoolean("isAdItemBuy");
        isMembership = user.optBoolean("isMembership");
        isHistoryItemBuy = user.optBoolean("isHistoryItemBuy");
        isLocationItemBuy = user.optBoolean("isLocationItemBuy");
        isDeviceItemBuy = user.optBoolean("isDeviceItemBuy");

        JSONObject partner = user.optJSONObject("partner");
        if (partner == null) {
            return false;
        }
        nicknamePartner = partner.optString("nickname");
        isModeShareAllPartner = partner.optBoolean("isModeShareAll");
        partnerHasAndroid = "android".equals(partner.optString("os"));
        pref.edit().putString("PREFERENCE_NICKNAME_PARTNER", nicknamePartner)
                .putInt("PREFERENCE_MODE", partner.optInt("mode"))
                .putInt("PREFERENCE_VOLUME", partner.optInt("volume"))
                .apply();
        return true;
    }

    public void setNickname(String nickname, boolean mine) {
        if (mine) {
            nicknameMine = nickname;
        } else {
            nicknamePartner = nickname;
            pref.edit().putString("PREFERENCE_NICKNAME_PARTNER", nickname).apply();
        }
    }

    /** Stored where PasswordLockActivity reads it. */
    public void setPasswordLock(String password) {
        pref.edit().putString("PREFERENCE_LOCK_PASSWORD", password).apply();
    }

    public void plusHeart(int point) {
        heart += point;
    }
}
