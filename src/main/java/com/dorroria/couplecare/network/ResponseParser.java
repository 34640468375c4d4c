package com.dorroria.couplecare.network;

import com.dorroria.couplecare.model.Alarm;
import com.dorroria.couplecare.model.Battery;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's lists into model objects.
 */
public class ResponseParser {

    /** Alarms of an unknown type are left out. */
    public static ArrayList<Alarm> parseAlarmList(JSONArray arr) throws JSONException {
        ArrayList<Alarm> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jo = arr.getJSONObject(i);
            Alarm alarm = new Alarm();
            alarm.type = Arrays.asList(Alarm.TYPES).indexOf(jo.getString("type"));
            if (alarm.type < 0) {
                continue;
            }
            alarm.title = jo.getString("title");
            alarm.value = alarm.type == 0
                    ? jo.getDouble("lat") + ", " + jo.getDouble("lng") : jo.getString("value");
            list.add(alarm);
        }
        return list;
    }

    /** result.BAT holds [time, level] pairs. */
    public static ArrayList<Battery> parseDataBattery(JSONObject result) throws JSONException {
        JSONArray arr = result.getJSONArray("BAT");
        ArrayList<Battery> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Battery bat = new Battery();
            bat.datetime = new DateTime(arr.getJSONArray(i).getString(0));
            bat.level = arr.getJSONArray(i).getInt(1);
            list.add(bat);
        }
        return list;
    }
}
