package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.dorroria.couplecare.model.Alarm;
import com.dorroria.couplecare.model.Battery;
import com.dorroria.couplecare.network.ResponseParser;
import com.dorroria.couplecare.util.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: the user object, the server's lists, dates and pictures. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void storeUserInfoFillsCacheAndPartnerPreferences() throws Exception {
        AppCache cache = AppCache.getInstance(RuntimeEnvironment.getApplication());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        assertFalse(cache.storeUserInfo(new JSONObject("{username:'mina',isModeShareAll:true,isMembership:true}")));
        assertEquals("mina", cache.usernameMine);
        assertTrue(cache.isModeShareAll && cache.isMembership);
        assertNull(pref.getString("PREFERENCE_NICKNAME_PARTNER", null));

        assertTrue(cache.storeUserInfo(new JSONObject("{username:'mina',partner:"
                + "{nickname:'Joon',os:'android',isModeShareAll:true,mode:2,volume:40}}")));
        assertFalse(cache.isMembership);
        assertTrue(cache.partnerHasAndroid && cache.isModeShareAllPartner);
        assertEquals("Joon", pref.getString("PREFERENCE_NICKNAME_PARTNER", null));
        assertEquals(2, pref.getInt("PREFERENCE_MODE", -1));
        assertEquals(40, pref.getInt("PREFERENCE_VOLUME", -1));

        cache.storeUserInfo(new JSONObject("{partner:{nickname:'Joon',os:'ios'}}"));
        assertFalse(cache.partnerHasAndroid);
    }

    @Test
    public void parsersReadTheServerLists() throws Exception {
        ArrayList<Alarm> alarms = ResponseParser.parseAlarmList(new JSONArray("[{type:'LOCATION',title:'Home',lat:37.5,lng:127.0},"
                + "{type:'SMS',title:'Mom',value:'010'},{type:'FAX',title:'x',value:'y'}]"));
        assertEquals(2, alarms.size());
        assertEquals(0, alarms.get(0).type);
        assertEquals("37.5, 127.0", alarms.get(0).value);
        assertEquals(2, alarms.get(1).type);
        assertEquals("010", alarms.get(1).value);

        ArrayList<Battery> bats = ResponseParser.parseDataBattery(new JSONObject("{BAT:[['2026-12-18T10:00:00.000Z',55]]}"));
        assertEquals(55, bats.get(0).level);
        assertEquals(new DateTime("2026-12-18T10:00:00.000Z").getMillis(), bats.get(0).datetime.getMillis());
    }

    @Test
    public void locationsLockAfterOneDayAndExifTurnsToDegrees() {
        assertFalse(Utils.isLockedLocation(new DateTime().minusHours(24).plusMinutes(1)));
        assertTrue(Utils.isLockedLocation(new DateTime().minusHours(24).minusMinutes(1)));

        assertEquals(90, Utils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(180, Utils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, Utils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_270));
        assertEquals(0, Utils.exifToDegrees(ExifInterface.ORIENTATION_NORMAL));
    }
}
