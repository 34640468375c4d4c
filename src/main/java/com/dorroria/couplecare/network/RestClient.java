package com.dorroria.couplecare.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorroria.couplecare.model.Location;
import com.dorroria.couplecare.model.User;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one request per server call. Every call is a POST of a JSON body to BASE_URL + its name,
 * with the access token in the x-access-token header; the handler gets the answer's body, or the
 * error's body (null when there is none).
 */
public class RestClient {

    /** The server; a setting that tests and the start class point at the stub server. */
    public static String BASE_URL = "http://localhost:8080/api/";
    public static String ACCESS_TOKEN = null;

    public static JsonObjectRequest signup(String id, String pw, String email, ResponseHandler handler) {
        return post("signup", body("id", id, "pw", pw, "email", email), handler);
    }

    public static JsonObjectRequest login(String id, String pw, ResponseHandler handler) {
        return post("login", body("id", id, "pw", pw), handler);
    }

    public static JsonObjectRequest setUser(User user, ResponseHandler handler) {
        return post("setUser", body("nickname", user.nickname, "gender", user.gender), handler);
    }

    public static JsonObjectRequest getUser(boolean withPartner, ResponseHandler handler) {
        return post("getUser", body("partner", withPartner), handler);
    }

    public static JsonObjectRequest setMode(boolean shareAll, ResponseHandler handler) {
        return post("setMode", body("isModeShareAll", shareAll), handler);
    }

    public static JsonObjectRequest setPushToken(String token, ResponseHandler handler) {
        return post("setPushToken", body("token", token, "os", "android"), handler);
    }

    public static JsonObjectRequest getInvitation(String country, String number, String countryPartner,
                                                  String numberPartner, ResponseHandler handler) {
        return post("getInvitation", body("country", country, "number", number,
                "countryPartner", countryPartner, "numberPartner", numberPartner), handler);
    }

    public static JsonObjectRequest sendInvitation(String country, String number, ResponseHandler handler) {
        return post("sendInvitation", body("country", country, "number", number), handler);
    }

    public static JsonObjectRequest acceptInvitation(String id, ResponseHandler handler) {
        return post("acceptInvitation", body("id", id), handler);
    }

    /** Each sample goes as [lng, lat, time, accuracy, leave or null], the shape getDataLoc answers. */
    public static JsonObjectRequest sendDataLoc(List<Location> locs, ResponseHandler handler) {
        JSONArray arr = new JSONArray();
        for (Location loc : locs) {
            try {
                arr.put(new JSONArray().put(loc.lng).put(loc.lat).put(loc.datetime.toString())
                        .put(loc.accuracy).put(loc.leave == null ? JSONObject.NULL : loc.leave.toString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return post("sendDataLoc", body("LOC", arr), handler);
    }

    public static JsonObjectRequest getDataLoc(DateTime day, ResponseHandler handler) {
        return post("getDataLoc", body("date", day.toString()), handler);
    }

    public static JsonObjectRequest getCurrentLocation(ResponseHandler handler) {
        return post("getCurrentLocation", body(), handler);
    }

    public static JsonObjectRequest getDataBat(DateTime since, ResponseHandler handler) {
        return post("getDataBat", body("since", since.toString()), handler);
    }

    public static JsonObjectRequest getAlarmList(ResponseHandler handler) {
        return post("getAlarmList", body(), handler);
    }

    public static JsonObjectRequest createLocationAlarm(String title, LatLng latLng, ResponseHandler handler) {
        return post("createAlarm", body("type", "LOCATION", "title", title,
                "lat", latLng.latitude, "lng", latLng.longitude), handler);
    }

    public static JsonObjectRequest createTextAlarm(String type, String title, String value, ResponseHandler handler) {
        return post("createAlarm", body("type", type, "title", title, "value", value), handler);
    }

    public static JsonObjectRequest sendFlash(ResponseHandler handler) {
        return post("sendCommand", body("command", "FLASH"), handler);
    }

    public static JsonObjectRequest sendSiren(ResponseHandler handler) {
        return post("sendCommand", body("command", "SIREN"), handler);
    }

    public static JsonObjectRequest setModeVolume(int mode, int volume, ResponseHandler handler) {
        return post("sendCommand", body("command", "MODE", "mode", mode, "volume", volume), handler);
    }

    public static JsonObjectRequest setHeart(int point, ResponseHandler handler) {
        return post("setHeart", body("point", point), handler);
    }

    public static JsonObjectRequest sendNow(String url, String msg, ResponseHandler handler) {
        return post("sendNow", body("url", url, "msg", msg), handler);
    }

    public static JsonObjectRequest sendNowDone(String url, String msg, String orderId, ResponseHandler handler) {
        return post("sendNowDone", body("url", url, "msg", msg, "orderId", orderId), handler);
    }

    private static JSONObject body(Object... keysAndValues) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return jo;
    }

    private static JsonObjectRequest post(String call, JSONObject body, final ResponseHandler handler) {
        return new JsonObjectRequest(Request.Method.POST, BASE_URL + call, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handler.handleResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject jo = null;
                        try {
                            jo = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.handleResponse(jo);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if (ACCESS_TOKEN != null) {
                    headers.put("x-access-token", ACCESS_TOKEN);
                }
                return headers;
            }
        };
    }
}
