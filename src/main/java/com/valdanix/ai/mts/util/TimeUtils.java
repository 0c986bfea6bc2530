/*
 * Millisecond unit constants plus calendar arithmetic and formatting helpers for epoch-millisecond
 * timestamps. The calendar methods build a fresh Calendar.getInstance() on each call, so they work
 * in the JVM default time zone and locale. The formatting methods share static SimpleDateFormat
 * instances that are created once with the class; SimpleDateFormat is not thread-safe, so they
 * format under the class lock.
 */
package com.valdanix.ai.mts.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    public static final long MILLI_SECOND = TimeUnit.MILLISECONDS.toMillis(1);
    public static final long SECOND = TimeUnit.SECONDS.toMillis(1);

    public static final long MIN = TimeUnit.MINUTES.toMillis(1);

    public static final long HOUR = TimeUnit.HOURS.toMillis(1);

    public static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Derived from the millisecond constants: 60000 / 1000 = 60, and SECONDS_HOUR is 3600000 /
     * 1000 = 3600.
     */
    public static final int SECONDS_MIN = (int) (MIN / SECOND);

    public static final int SECONDS_HOUR = (int) (HOUR / SECOND);

    /** 一天多少小时 */
    public static final int HOUR_DAY = (int) (DAY / HOUR);

    /** 一小时多少分钟 */
    public static final int MIN_HOUR = (int) (HOUR / MIN);

    /** 星期数 */
    public static final int DAYOFWEEK_CARDINALITY = 7;

    private static final DateFormat ymdhmFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final DateFormat ymdFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat YMDFormat = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat hmFormat = new SimpleDateFormat("HH:mm");

    private final static Calendar calendar = Calendar.getInstance();

    public static TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    private final static SimpleDateFormat hmsFormat = new SimpleDateFormat("HH:mm:ss");

    private final static DateFormat ymdhmsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取若干月后的当前时间
     *
     * @param originalTime 起始时间，毫秒数
     * @param addMonth     +3表示3个月后的当前时间,-2表示两个月前的当前时间
     */
    public static long addMonth(long originalTime, int addMonth) {
        Calendar st = Calendar.getInstance();
        st.setTimeInMillis(originalTime);
        // Calendar clamps the day to the end of the target month, so January 31 plus one month
        // lands on the last day of February.
        st.add(Calendar.MONTH, addMonth);
        return st.getTime().getTime();
    }

    /**
     * 获取若干天后的当前时间
     *
     * @param originalTime 起始时间，毫秒数
     * @param addDay       +3表示3天后的当前时间,-2表示两天前的当前时间
     */
    public static long addDay(long originalTime, int addDay) {
        Calendar st = Calendar.getInstance();
        st.setTimeInMillis(originalTime);
        // Adding by DATE keeps the wall-clock time of day in the default zone, even across a
        // daylight-saving change.
        st.add(Calendar.DATE, addDay);
        return st.getTime().getTime();
    }

    public static double calTimeBetweenHours(long t1, long t2) {
        // The absolute difference makes argument order irrelevant; a gap of 5400000 ms returns
        // 1.5.
        long between = Math.abs(t1 - t2);
        return (double) between / HOUR;
    }

    public static synchronized String formatYMDTime(long time) {
        // The long is autoboxed to Long, which DateFormat.format(Object) accepts as epoch
        // milliseconds.
        return ymdFormat.format(time);
    }

    public static synchronized String formatYMDHMSTime(long time) {
        return ymdhmsFormat.format(time);
    }

    /**
     * Truncates to local midnight of the same day in the JVM default zone.
     */
    public static long getBeginOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

}
