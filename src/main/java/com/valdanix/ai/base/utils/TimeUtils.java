/*
 * Static time helpers over epoch milliseconds: unit constants derived from TimeUnit, month and day
 * arithmetic and start-of-day truncation through a fresh Calendar per call, an hour difference,
 * and text output through shared format instances, used one call at a time. Calendars and formats here take the JVM default
 * time zone and locale.
 */
package com.valdanix.ai.base.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 类型: 类<br/>
 * 类描述: 时间工具类<br/>
 */

public class TimeUtils {

	public static final long MILLI_SECOND = TimeUnit.MILLISECONDS.toMillis(1);
	public static final long SECOND = TimeUnit.SECONDS.toMillis(1);
	public static final long MIN = TimeUnit.MINUTES.toMillis(1);
	public static final long HOUR = TimeUnit.HOURS.toMillis(1);
	public static final long DAY = TimeUnit.DAYS.toMillis(1);

	/**
	 * Derived from the millisecond constants, e.g. 60000 / 1000 = 60 seconds a minute and 86400000
	 * / 3600000 = 24 hours a day.
	 */
	public static final int SECONDS_MIN = (int) (MIN / SECOND);
	public static final int SECONDS_HOUR = (int) (HOUR / SECOND);
	public static final int HOUR_DAY = (int) (DAY / HOUR);
	public static final int MIN_HOUR = (int) (HOUR / MIN);
	public static final int DAYOFWEEK_CARDINALITY = 7;

	private static final DateFormat ymdhmFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	private static final DateFormat ymdFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final DateFormat YMDFormat = new SimpleDateFormat(
			"yyyyMMdd");

	private static final DateFormat hmFormat = new SimpleDateFormat("HH:mm");

	private static final Calendar calendar = Calendar.getInstance();

	public static TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

	/**
	 * 加几个月
	 * 
	 * @param originalTime
	 * @param addMonth
	 * @return
	 */
	public static long addMonth(long originalTime, int addMonth) {

		Calendar st = Calendar.getInstance();
		st.setTimeInMillis(originalTime);
		// Calendar.add carries into larger fields and clamps the day, so January 31 plus one month
		// gives the last day of February.
		st.add(Calendar.MONTH, addMonth);
		return st.getTime().getTime();
	}

	public static long addDay(long originalTime, int addDay) {
		Calendar st = Calendar.getInstance();
		st.setTimeInMillis(originalTime);
		// Negative values move backwards, crossing month and year boundaries as needed.
		st.add(Calendar.DATE, addDay);
		return st.getTime().getTime();

	}

	public static double calTimeBetweenHours(long t1, long t2) {
		// The absolute difference makes argument order irrelevant; 5400000 ms divided by 3600000
		// gives 1.5 hours.
		long between = Math.abs(t1 - t2);
		return between / (HOUR * 1.0);
	}

	/**
	 * yyyy-MM-dd
	 * 
	 * @param time
	 * @return
	 */
	public static synchronized String formatYMDTime(long time) {

		// The long is boxed, and DateFormat formats a Number as epoch milliseconds.
		return ymdFormat.format(time);
	}

	private static final SimpleDateFormat hmsFormat = new SimpleDateFormat(
			"HH:mm:ss");

	private static final DateFormat ymdhmsFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * yyyy-MM-dd HH:mm:ss
	 * 
	 * @param time
	 * @return
	 */
	public static synchronized String formatYMDHMSTime(long time) {

		return ymdhmsFormat.format(time);
	}

	public static long getBeginOfDay(long time) {
		// Calendar中获取日期时间
		Calendar _calendar = Calendar.getInstance();
		_calendar.setTimeInMillis(time);
		// HOUR_OF_DAY is used rather than HOUR, so afternoon times reset to midnight rather than
		// noon.
		_calendar.set(Calendar.HOUR_OF_DAY, 0);
		_calendar.set(Calendar.MINUTE, 0);
		_calendar.set(Calendar.SECOND, 0);
		_calendar.set(Calendar.MILLISECOND, 0);
		return _calendar.getTimeInMillis();
	}

}
