package com.dorroria.couplecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dorroria.couplecare.server.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmAddTest extends AppTest {

    private static AlarmAddActivity open(int tab) {
        return Robolectric.buildActivity(AlarmAddActivity.class,
                new Intent().putExtra("tab", tab)).setup().get();
    }

    private static EditText edit(AlarmAddActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    @Test
    public void aTappedPointGetsItsAddressAndIsSavedAsALocationAlarm() throws Exception {
        StubServer.Account me = signIn("mina");
        final AlarmAddActivity a = open(0);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(() -> map[0] != null);

        map[0].click(new LatLng(37.498, 127.027));
        waitFor(() -> edit(a, R.id.edit_value).length() > 0);
        assertEquals("Gangnam Station, Gangnam-gu, Seoul", edit(a, R.id.edit_value).getText().toString());
        assertEquals(1, map[0].getMarkers().size());
        a.findViewById(R.id.fab).performClick();
        settle();
        assertTrue(me.alarms.isEmpty() && !a.isFinishing());

        edit(a, R.id.edit_title).setText("Home");
        a.findViewById(R.id.fab).performClick();
        waitFor(a::isFinishing);
        JSONObject alarm = me.alarms.get(0);
        assertEquals("LOCATION", alarm.getString("type"));
        assertEquals("Home", alarm.getString("title"));
        assertEquals(37.498, alarm.getDouble("lat"), 1e-9);
        assertEquals(127.027, alarm.getDouble("lng"), 1e-9);
    }

    @Test
    public void textTabsCopyTheValueIntoTheTitleUntilItIsTapped() throws Exception {
        StubServer.Account me = signIn("mina");
        String[] types = {"CALL", "SMS", "APP"};
        for (int tab = 1; tab <= 3; tab++) {
            final AlarmAddActivity a = open(tab);
            a.findViewById(R.id.fab).performClick();
            if (tab == 3) {
                edit(a, R.id.edit_value).setText("Kakao");
                a.findViewById(R.id.edit_title).performClick();
                edit(a, R.id.edit_title).setText("Chat");
            }
            edit(a, R.id.edit_value).append("Talk");
            a.findViewById(R.id.fab).performClick();
            waitFor(a::isFinishing);
            JSONObject alarm = me.alarms.get(tab - 1);
            assertEquals(types[tab - 1], alarm.getString("type"));
            assertEquals(tab == 3 ? "Chat" : "Talk", alarm.getString("title"));
            assertEquals(tab == 3 ? "KakaoTalk" : "Talk", alarm.getString("value"));
        }
        assertEquals(3, me.alarms.size());
    }
}
