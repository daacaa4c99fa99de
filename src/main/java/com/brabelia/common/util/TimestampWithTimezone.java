package com.brabelia.common.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Makes the JDBC date/time values (java.sql Date, Time, Timestamp) out of a java.util.Date, and
 * moves them into a target time zone: the result shows, in the initial zone, the wall-clock fields
 * that the value shows in the target zone (10:00 UTC becomes 12:00 for a target zone of GMT+2).
 */
public class TimestampWithTimezone {

    private TimestampWithTimezone() {
    }

    /**
     * @return the day of the value (at midnight, in the default time zone)
     */
    public static java.sql.Date createDate(Date value) {
        return createDate(value, null, Calendar.getInstance());
    }

    /**
     * @return the time of day of the value, on 1970-01-01 (in the default time zone)
     */
    public static Time createTime(Date value) {
        return createTime(value, null, Calendar.getInstance());
    }

    /**
     * @param initial the zone the result's fields are set in; null for the default zone
     * @param target a calendar in the zone the value's fields are read in
     * @return a timestamp with the value's wall-clock fields (and nanoseconds) in the target zone
     */
    public static Timestamp createTimestamp(Date value, TimeZone initial, Calendar target) {
        Calendar fields = fields(value, target.getTimeZone());
        Calendar result = copy(fields, initial, Calendar.MILLISECOND);
        Timestamp ts = new Timestamp(result.getTimeInMillis());
        if (value instanceof Timestamp) {
            ts.setNanos(((Timestamp)value).getNanos());
        }
        return ts;
    }

    /**
     * @return the day of the value, read in the target zone, at midnight of the initial zone
     */
    public static java.sql.Date createDate(Date value, TimeZone initial, Calendar target) {
        Calendar result = copy(fields(value, target.getTimeZone()), initial, Calendar.DATE);
        return new java.sql.Date(result.getTimeInMillis());
    }

    /**
     * @return the time of day of the value, read in the target zone, on 1970-01-01 of the initial
     * zone
     */
    public static Time createTime(Date value, TimeZone initial, Calendar target) {
        Calendar fields = fields(value, target.getTimeZone());
        fields.set(1970, Calendar.JANUARY, 1);
        Calendar result = copy(fields, initial, Calendar.SECOND);
        return new Time(result.getTimeInMillis());
    }

    private static Calendar fields(Date value, TimeZone initial) {
        Calendar cal = initial == null ? Calendar.getInstance() : Calendar.getInstance(initial);
        cal.setTime(value);
        return cal;
    }

    /**
     * Copies the fields from the year down to the last one given into a fresh calendar of the
     * zone (the default zone when null); the smaller fields are zero.
     */
    private static Calendar copy(Calendar from, TimeZone zone, int last) {
        Calendar to = zone == null ? Calendar.getInstance() : Calendar.getInstance(zone);
        to.clear();
        int[] order = {Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
            Calendar.SECOND, Calendar.MILLISECOND};
        for (int i = 0; i < order.length; i++) {
            to.set(order[i], from.get(order[i]));
            if (order[i] == last) {
                break;
            }
        }
        return to;
    }
}
