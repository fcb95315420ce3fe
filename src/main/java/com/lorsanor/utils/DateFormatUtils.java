/*
 * Converts between Date values and the fixed patterns declared as constants, computes an age from
 * a birthday and a birthday from an age, and renders timestamps as relative labels for today and
 * yesterday. Each parsing or formatting method builds its own SimpleDateFormat with
 * Locale.CHINESE, so no formatter is shared between calls. Most methods swallow failures and
 * return null. formatDateTime(String) instead returns its input unchanged.
 */
package com.lorsanor.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

	public static final String FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_2 = "yyyy-MM-dd HH:mm";
	public static final String FORMAT_3 = "yyyy-MM-dd";

	/**
	 * Gets the user birthday.
	 * 
	 * @param age
	 * @return
	 */
	public static Date getBirthday(int age) {
		// Subtracts whole years from the current moment and keeps today's month, day and time, so
		// age 30 gives the same day thirty years back.
		Calendar cal = Calendar.getInstance(Locale.CHINESE);
		cal.add(Calendar.YEAR, -age);
		return cal.getTime();
	}

	/**
	 * Gets the user age.
	 * 
	 * @param birthday
	 * @return
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) {
			// A null birthday falls back to a default age of 22.
			return 22;
		}
		Date now = new Date();
		long mss = now.getTime() - birthday.getTime();
		// Elapsed milliseconds are divided down to whole 365-day years, so 10,000 days gives 27.
		return (int) Math.ceil(mss / 1000 / 60 / 60 / 24 / 365L);
	}

	/**
	 * Converts the date.
	 * 
	 * @param date
	 * @return
	 */
	public static Date convertDate(String date) {
		// Parses FORMAT_3 and returns null on any failure, including null input. parse reads from
		// the start and ignores trailing text, so a value that also carries a time still yields
		// that day at midnight.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_3, Locale.CHINESE);
		Date d = null;
		try {
			d = sdf.parse(date);
		} catch (Exception e) {

		}
		return d;
	}
	
	public static Date convertDateTime(String dateTime) {
		// Expects the full FORMAT_1 pattern. Text without the time part fails to parse and gives
		// null.
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_1, Locale.CHINESE);
		Date d = null;
		try {
			d = sdf.parse(dateTime);
		} catch (Exception e) {

		}
		return d;
	}

	/**
	 * Formats the date.
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_3, Locale.CHINESE);
		String d = null;
		try {
			// A null date throws inside format, and the method returns null.
			d = sdf.format(date);
		} catch (Exception e) {

		}
		return d;
	}

	/**
	 * Formats the datetime.
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_1, Locale.CHINESE);
		String d = null;
		try {
			d = sdf.format(date);
		} catch (Exception e) {

		}
		return d;
	}
	
	/**
	 * Formats the datetime.
	 * 
	 * @param date
	 * @return
	 */
	public static String formatDateTime(Date date, String format) {
		// A null or empty format falls back to FORMAT_1. An invalid pattern throws from the
		// SimpleDateFormat constructor, which sits outside the try, so the exception reaches the
		// caller.
		if (TextUtils.isEmpty(format)) {
			format = FORMAT_1;
		}
		String d = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINESE);
		try {
			d = sdf.format(date);
		} catch (Exception e) {

		}
		return d;
	}
	
	/**
	 * Current time to the minute, in FORMAT_2.
	 */
	public static String getNowNonSecond() {
		String time = null;
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_2, Locale.CHINESE);
		Date date = null;
		try {
			date = new Date();
			time = formatter.format(date);
		} catch (Exception e) {
		
		}
		return time;
	}
	
	/**
	 * Formats the datetime.
	 * 
	 * @param cnDateTime
	 * @return
	 */
	public static String formatDateTime(String cnDateTime) {
		// Turns a FORMAT_1 timestamp into a short label: "今天 HH:mm" after today's midnight, "昨天
		// HH:mm" within yesterday, and "MM-dd HH:mm" otherwise. Null, empty or unparsable input is
		// returned unchanged.
		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_1, Locale.CHINESE);
		if(cnDateTime == null || "".equals(cnDateTime)){
			return cnDateTime;
		}
		Date date = null;
		try {
			date = formatter.parse(cnDateTime);
		} catch (ParseException e) {
			return cnDateTime;
		}
		
		// Drops the trailing ":ss", so s1 reads "yyyy-MM-dd HH:mm" for input written exactly in
		// FORMAT_1.
		String s1 = cnDateTime.substring(0, cnDateTime.length()-3);
		
		Calendar currentCal = Calendar.getInstance();
		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
		todayCal.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
		todayCal.set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH));
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
		yesterday.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
		// Calendar is lenient by default, so on the first of a month day 0 rolls back to the last
		// day of the previous month.
		yesterday.set(Calendar.DAY_OF_MONTH, currentCal.get(Calendar.DAY_OF_MONTH)-1);
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.set(Calendar.MINUTE, 0);
		yesterday.set(Calendar.SECOND, 0);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Both comparisons are strict, so a time equal to a boundary falls through to the next
		// branch.
		if(cal.after(todayCal)){
			return "今天"+" "+s1.split(" ")[1];
		}else if(cal.before(todayCal) && cal.after(yesterday)){
			return "昨天"+" "+s1.split(" ")[1];
		}else{
			// Cuts at the first '-' to drop the year: "yyyy-MM-dd HH:mm" becomes "MM-dd HH:mm".
			return s1.substring(s1.indexOf("-")+1, s1.length());
		}
	}
}
