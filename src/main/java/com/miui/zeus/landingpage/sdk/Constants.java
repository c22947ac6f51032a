/*
 * Two durations in milliseconds: 60*60*1000 = 3,600,000 is one hour and 24*60*60*1000 = 86,400,000
 * is one day.
 */
package com.miui.zeus.landingpage.sdk;

public class Constants {
    public static final long MIN_DELAY_BASE = 60L * 60 * 1000;
    public static final long DELAY_BASE = 24L * 60 * 60 * 1000;
}
