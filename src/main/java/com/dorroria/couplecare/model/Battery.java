package com.dorroria.couplecare.model;

import org.joda.time.DateTime;

/**
 * One battery reading of the partner's device, level in percent.
 */
public class Battery {
    public DateTime datetime;
    public int level;
}
