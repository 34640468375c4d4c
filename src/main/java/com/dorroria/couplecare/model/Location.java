package com.dorroria.couplecare.model;

import org.joda.time.DateTime;

/**
 * One location sample: where, when it was taken, its accuracy in metres and, when the partner
 * stayed, when they left.
 */
public class Location {
    public double lat;
    public double lng;
    public DateTime datetime;
    public int accuracy;
    public DateTime leave;
}
