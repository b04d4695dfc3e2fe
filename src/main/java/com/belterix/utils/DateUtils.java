/*
 * Converts between Date, epoch milliseconds and yyyy-MM-dd strings, mostly through one formatter
 * per thread, and counts whole weeks between dates. The parse helpers return null on bad input
 * instead of throwing, and the week counters return 1 instead.
 */
package com.belterix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期处理工具类
 */
public class DateUtils {

	private static String FORMATE_STRING = "yyyy-MM-dd";
	// SimpleDateFormat 不是线程安全的，每个线程用自己的一份
	private static ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat(FORMATE_STRING));

	/**日期转字符串 */
	public static String dateToStr(Date date) {
		return format.get().format(date);
	}

	/**日期转字符串 */
	public static String dateToStr(Date date, String format) {
		// A new formatter per call, so any pattern works and nothing is shared between threads.
		return new SimpleDateFormat(format).format(date);
	}

	/**日期转字符串 */
	public static String dateToStr(Long datetime) {
		Date date = new Date(datetime);
		return dateToStr(date);
	}

	/**日期转字符串 */
	public static String dateToStr(Long datetime, String format) {
		Date date = new Date(datetime);
		return dateToStr(date, format);
	}

	/**字符串转日期 */
	public static Date strToDate(String str) {
		Date date = null;
		try {
			date = format.get().parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**字符串转long */
	public static Long strToDateTime(String str) {
		// Null, like strToDate, when str does not parse.
		Date date = strToDate(str);
		return date == null ? null : date.getTime();
	}

	/**格式化date时间/年月日 */
	public static Date formateDate(Date date) {
		// Formatting to yyyy-MM-dd and parsing back drops the time of day, giving midnight of that
		// date in the default time zone.
		return strToDate(dateToStr(date));
	}

	/**获取指定时间，是第几周 */
	public static Integer getWeeknum(String startdate){
		Date now = new Date();  //当前日期
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Long weeknum = 0L;
		try {
			Date date = myFormatter.parse(myFormatter.format(now));
			Date mydate = myFormatter.parse(startdate);
			// A week is 604,800,000 ms and integer division truncates, so dates 10 days apart give
			// 1 and the method returns 2, while a start up to six days in the future gives 0 and
			// returns 1.
			weeknum = (date.getTime() - mydate.getTime())/(1000*3600*24*7);
		}catch(Exception e){
			return 1;
		}
		return weeknum.intValue() + 1;
	}

	/**获取两个时间相差的周数 */
	public static Integer getWeekTowDate(String startdate, String enddate){
		//  获得两个时间的毫秒时间差异   
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Long weeknum = 0L;
		try {
			Date sdate = myFormatter.parse(startdate);
			Date edate = myFormatter.parse(enddate);
			// Same truncation as getWeeknum, so equal dates give 1.
			weeknum = (edate.getTime() - sdate.getTime())/(1000*3600*24*7);
		}catch(Exception e){
			return 1;
		}
		return weeknum.intValue() + 1;
	}
	
}
