package com.dorroria.couplecare.model;

/**
 * An alarm the partner's device raises: type 0 location, 1 call, 2 sms, 3 app. value is the
 * contact or app, or for a location alarm the point as "lat, lng".
 */
public class Alarm {
    public static final String[] TYPES = {"LOCATION", "CALL", "SMS", "APP"};

    public int type;
    public String title;
    public String value;
}
