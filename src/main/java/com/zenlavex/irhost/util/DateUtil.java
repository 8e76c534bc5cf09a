/*
 * Static helpers for calendar arithmetic, date and time string validation and conversion, 8-byte
 * long packing, and time-zone offset extraction. The class has no fields and each formatting
 * method builds its own SimpleDateFormat, so calls share no state. Formatting uses the device's
 * default time zone, except the two Shanghai methods, which swap the JVM default zone around their
 * work and then restore it. getOffsetTime chains getTimeZoneIdDefault, getTimeZoneMapById and
 * getTimeZoneById to turn the device zone into an offset in seconds.
 */
package com.zenlavex.irhost.util;

import android.content.Context;

import com.zenlavex.irhost.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * @return 每月的天数
	 */
	public static int getDaysOfMonth(int year, int month) {
		// Month is 1-12; any other value falls to default and returns 0.
		int day = 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			day = 30;
			break;
		case 2:
			// Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
				day = 29;
			} else
				day = 28;
			break;
		default:
			break;
		}
		return day;
	}
	
	/**
	 * Reads 8 bytes big-endian from beginIndex, so beginIndex+7 must be inside src; bytes 00 00 00
	 * 00 00 00 01 2C give 300.
	 */
	public static long byteTolong(byte[] src, int beginIndex) {
		long t = 0;
		// Masking with 0xFFL stops a negative byte from sign-extending and setting every higher
		// bit.
		t |= (src[beginIndex + 7] & 0xFFL) << 0;
		t |= (src[beginIndex + 6] & 0xFFL) << 8;
		t |= (src[beginIndex + 5] & 0xFFL) << 16;
		t |= (src[beginIndex + 4] & 0xFFL) << 24;
		t |= (src[beginIndex + 3] & 0xFFL) << 32;
		t |= (src[beginIndex + 2] & 0xFFL) << 40;
		t |= (src[beginIndex + 1] & 0xFFL) << 48;
		t |= (src[beginIndex + 0] & 0xFFL) << 56;
		return t;
	}
	
	/**
	 * Same as byteTolong but little-endian: src[beginIndex] is the lowest byte.
	 */
	public static long byteTolong2(byte[] src, int beginIndex) {
		long t = 0;
		t |= (src[beginIndex + 0] & 0xFFL) << 0;
		t |= (src[beginIndex + 1] & 0xFFL) << 8;
		t |= (src[beginIndex + 2] & 0xFFL) << 16;
		t |= (src[beginIndex + 3] & 0xFFL) << 24;
		t |= (src[beginIndex + 4] & 0xFFL) << 32;
		t |= (src[beginIndex + 5] & 0xFFL) << 40;
		t |= (src[beginIndex + 6] & 0xFFL) << 48;
		t |= (src[beginIndex + 7] & 0xFFL) << 56;
		return t;
	}
	
	/**
	 * Writes big-endian, the inverse of byteTolong; the (byte) cast keeps only the low 8 bits of
	 * each shift.
	 */
	public static void longTobyte(byte[] src, int beginIndex, long time) {
		src[beginIndex + 0] = (byte)(time >> 56);
		src[beginIndex + 1] = (byte)(time >> 48);
		src[beginIndex + 2] = (byte)(time >> 40);
		src[beginIndex + 3] = (byte)(time >> 32);
		src[beginIndex + 4] = (byte)(time >> 24);
		src[beginIndex + 5] = (byte)(time >> 16);
		src[beginIndex + 6] = (byte)(time >> 8);
		src[beginIndex + 7] = (byte)(time >> 0);
	}

	/**
	 * 格式yyyyMMdd、yyyy-MM-dd或yyyy/MM/dd
	 */
	public static boolean isValidDate(String date) {
		if (date == null || date.length() < 8) {
			return false;
		}
		try {
			// The fifth character picks the separator; for "20230501" it is '0', so only the
			// compact pattern is tried.
			char dateSpace = date.charAt(4);
			String[] formats = {"yyyyMMdd"};
			if (dateSpace == '-' || dateSpace == '/') {
				String strDateSpace = Character.toString(dateSpace);
				formats = new String[4];
				formats[0] = "yyyy" + strDateSpace + "MM" + strDateSpace + "dd";
				formats[1] = "yyyy" + strDateSpace + "MM" + strDateSpace + "d";
				formats[2] = "yyyy" + strDateSpace + "M" + strDateSpace + "dd";
				formats[3] = "yyyy" + strDateSpace + "M" + strDateSpace + "d";
			}
			// The loop sits inside the try, so a ParseException from any pattern leaves the loop
			// and returns false.
			for (int i = 0; i < formats.length; i++) {
				String format = formats[i];
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				// Non-lenient parsing rejects out-of-range fields such as "20230230" instead of
				// rolling them into March.
				formatter.setLenient(false);
				String tmp = formatter.format(formatter.parse(date));
				// Formatting the parsed date back and comparing means "2023-2-5" only matches the
				// pattern "yyyy-M-d".
				if (date.equals(tmp)) {
					return true;
				}
			}
		} catch (ParseException e) {
		}
		return false;
	}
	
	/**
	 * 格式yyyy-MM-dd HH:mm:ss
	 */
	public static boolean isValidTime(String date) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatter.setLenient(false);
			// formatted back and compared, so trailing text is not taken as valid
			return date.equals(formatter.format(formatter.parse(date)));
		} catch (ParseException e) {
		}
		return false;
	}
	
	/**
	 * 功能描述： 日期字符串(yyyy-MM-dd HH:mm:ss)转毫秒
	 * 返回类型：long
	 */
	public static long dateStrToMillisecond(String time) {
		// 0 is returned on any failure, including null or malformed input, so it cannot be told
		// apart from the epoch itself.
		long l = 0;
		try {
			// Default lenient parsing rolls over bad fields: "2023-02-30 00:00:00" becomes March
			// 2.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			l = sdf.parse(time).getTime();
		} catch (Exception e) {
		}
		return l;
	}
	
	/**
	 * 功能描述： 返回日期:yyyy-MM-dd HH:mm:ss
	 * 返回类型：String
	 */
	public static String millisecondToDateStr(long ms) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(gc.getTime());
	}
	
	/**
	 * 功能描述： 返回日期:yyyy-MM-dd HH:mm:ss
	 * 返回类型：String
	 */
	public static String millisecondToDateString(long ms) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// DateFormat.format accepts a Number, so the long is treated as epoch milliseconds in the
		// default zone.
		return formatter.format(ms);
	}
	
	/**
	 * 功能描述： 返回时间:HH:mm:ss
	 * 返回类型：String
	 */
	public static String millisecondToDate(long ms) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(ms);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return format.format(gc.getTime());
	}
	
	/**
	 * 功能描述： 时间字符串转 秒
	 * 返回类型：int
	 */
	public static int timeToSecond(String time) {
		// Expects exactly "H:M:S" parts: "01:02:03" gives 3723; fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		String[] my = time.split(":");
		int hour = Integer.parseInt(my[0]);
		int min = Integer.parseInt(my[1]);
		int sec = Integer.parseInt(my[2]);
		int zong = hour * 3600 + min * 60 + sec;
		return zong;
	}
	
	/**
	 * 功能描述： 秒转时间字符串
	 * 返回类型：String
	 */
	public static String secondToTime(int s) {
		String out = "";
		// Hours do not wrap at 24: 90000 gives "25:00:00", and 3723 gives "01:02:03".
		int H = (s) / 3600;
		if (H < 10) {
			out = out + "0";
		}
		out = out + H;
		out = out + ":";
		
		int M = (s % 3600) / 60;
		if (M < 10) {
			out = out + "0";
		}
		out = out + M;
		
		out = out + ":";
		
		int S = ((s % 3600) % 60);
		if (S < 10) {
			out = out + "0";
		}
		out = out + S;
		
		return out;
	}
	
	/**
	 * 获该星期的第几天
	 *
	 * @return 0:星期日
	 */
	public static int getWeek() {
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0-6.
		int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		return week;
	}
	
	/**
	 * @param second
	 * @return 几时几分几秒
	 */
	public static String getTimeStr(Context context, int second) {
		// Units come from string resources; 5 gives "05"+sec, 125 gives "02"+min+"05"+sec.
		String secStr = context.getString(R.string.sec);
		String minStr = context.getString(R.string.min);
		String hrStr = context.getString(R.string.hour);
		String ret;
		if (second < 60) {
			// 几秒
			ret = second + secStr;
			if (second < 10) {
				ret = "0" + second + secStr;
			}
		} else if (second < 3600) {
			// 几分几秒
			int min = second / 60;
			int sec = second % 60;
			String mStr = min + minStr;
			if (min < 10) {
				mStr = "0" + min + minStr;
			}
			String sStr = sec + secStr;
			if (sec < 10) {
				sStr = "0" + sec + secStr;
			}
			ret = mStr + sStr;
		} else {
			// 几时几分几秒
			int hour = second / 3600;
			// 3725 leaves lastSec 125 after removing one hour, giving 01h, 02m, 05s with the
			// localized units.
			int lastSec = second - hour * 60 * 60;
			int min = lastSec / 60;
			int sec = lastSec % 60;
			String hStr = hour + hrStr;
			if (hour < 10) {
				hStr = "0" + hStr;
			}
			String mStr = min + minStr;
			if (min < 10) {
				mStr = "0" + mStr;
			}
			String sStr = sec + secStr;
			if (sec < 10) {
				sStr = "0" + sStr;
			}
			ret = hStr + mStr + sStr;
		}
		return ret;
	}
	
	/**
	 * @param date
	 * @return yyyy-MM-dd
	 */
	public static String YYYY_MM_DD(Date date) {
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyy-MM-dd");
		return format.format(date);
	}
	
	public static String YYYY_MM_DD_hh_mm_ss(Date date) {
		SimpleDateFormat format = new SimpleDateFormat();
		// hh is the 12-hour clock with no AM/PM marker, so 13:05 and 01:05 print the same.
		format.applyPattern("yyyy-MM-dd hh:mm:ss");
		return format.format(date);
	}

	/*获取时区*/
	public static int getTimeZone() {
		int tzInt = 8;
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = calendar.getTimeZone();
		// The short display name looks like "GMT+08:00", and the two digits after the sign are the
		// hour part.
		String tz = timeZone.getDisplayName(false, TimeZone.SHORT);
		int temp = 1; //temp为1或-1，+时为1，-时为-1；
		int index = tz.indexOf("+");
		// If neither sign is present, tzInt keeps its default 8.
		if (index == -1) {
			index = tz.indexOf("-");
			temp = -1;
		}
		if (index != -1) {
			tzInt = Integer.valueOf(tz.substring(index + 1, index + 3)) * temp;
		}
		// The mask returns the hour as an unsigned byte, so -5 comes back as 251.
		return tzInt & 0xFF;
	}

	/**
	 * Zero-pads every field but the year: (2023,5,1,9,3,7) gives "2023-05-01 09:03:07".
	 */
	public static String getTimeStr(int year, int month, int day, int hour, int minute, int second) {

		String mStr;
		if (month < 10) {
			mStr = "0" + month + "-";
		} else {
			mStr = month + "-";
		}

		String dStr;
		if (day < 10) {
			dStr = "0" + day + " ";
		} else {
			dStr = day + " ";
		}

		String hStr;
		if (hour < 10) {
			hStr = "0" + hour + ":";
		} else {
			hStr = hour + ":";
		}

		String minStr;
		if (minute < 10) {
			minStr = "0" + minute + ":";
		} else {
			minStr = minute + ":";
		}

		String sStr;
		if (second < 10) {
			sStr = "0" + second;
		} else {
			sStr = "" + second;
		}

		String ret = year + "-" + mStr + dStr + hStr + minStr + sStr;

		return ret;

	}

	public static String getHHMMSS(int hour, int minute, int second) {

		String hStr;
		if (hour < 10) {
			hStr = "0" + hour + ":";
		} else {
			hStr = hour + ":";
		}

		String minStr;
		if (minute < 10) {
			minStr = "0" + minute + ":";
		} else {
			minStr = minute + ":";
		}

		String sStr = "" + second;
		if (second < 10) {
			sStr = "0" + second;
		} else {
			sStr = "" + second;
		}

		return hStr + minStr + sStr;

	}
	
	/**
	 * 功能描述：获取北京时间
	 */
	public static String secondToBeijingTime(long time) {
		// The SimpleDateFormat takes the default zone when it is built, so the default is switched
		// before construction and restored after formatting.
		TimeZone timeZone = TimeZone.getDefault();
		TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
		TimeZone.setDefault(tz);
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		// time goes to new Date, so it is epoch milliseconds; 0 gives "1970:01:01:08:00:00".
		String times = format.format(new Date(time));
		System.out.print("日期格式---->" + times);
		TimeZone.setDefault(timeZone);
		return times;
	}

	/**
	 * 功能描述：传进北京时间,然后转换成时间戳
	 */
	public static long beijingDateStrToMillisecond(String time) {
		long l = 0;
		TimeZone timeZone = TimeZone.getDefault();
		try {
			TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
			TimeZone.setDefault(tz);
			// The string is read as Shanghai local time: "1970-01-01 08:00:00" gives 0.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			l = sdf.parse(time).getTime();
		} catch (Exception e) {
		} finally {
			// 解析失败时也恢复默认时区
			TimeZone.setDefault(timeZone);
		}
		return l;
	}

	/**
	 * 功能描述： 返回日期:yyyy:MM:dd:HH:mm:ss
	 */
	public static String millisecondToDateStr2(long ms) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		return format.format(gc.getTime());
	}

	public static String getTimeZoneById(String id) {
		TimeZone tz = TimeZone.getTimeZone(id);
		Calendar cal = GregorianCalendar.getInstance(tz);
		// getOffset includes daylight saving at that instant, and the next step removes one hour
		// so the result is the standard offset.
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		if (tz.inDaylightTime(new Date())) {
			offsetInMillis = offsetInMillis - 3600000;
		}

		// Integer division truncates toward zero and abs removes the sign: -34200000 ms gives
		// "09:30", and the sign is added next.
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	/**
	 * 根据地区返回时区信息
	 * @param id 时区地点名称
	 * @return Map<String, Integer> timeZoneMap
	 * 小时 timeZoneMap.get("tzInteger")
	 * 半小时 timeZoneMap.get("tzdecimal") 0:整点 5：含分钟
	 * 夏令时 timeZoneMap.get("daylight") 0:未开启夏令时 1：开启夏令时
	 */
	public static Map<String, Integer> getTimeZoneMapById(String id){
		Map<String, Integer> timeZoneMap= new HashMap<>();
		Integer tzInteger = 8;
		Integer tzdecimal = 0;
		Integer daylight = 0;
		// getTimeZoneById always yields "GMT" plus a sign, so index is 3 and substring(4,6) is the
		// hour, e.g. "GMT+05:30" gives 5.
		String tz = getTimeZoneById(id).trim();
		TimeZone timeZone = TimeZone.getTimeZone(id);

		if(timeZone.inDaylightTime(new Date()))
		{
			daylight = 1;
		}

		int temp = 1; //temp为1或-1，+时为1，-时为-1；
		int index = tz.indexOf("+");
		if (index == -1) {
			index = tz.indexOf("-");
			temp = -1;
		}
		if (index != -1) {
			tzInteger = Integer.parseInt(tz.substring(index + 1, index + 3).trim()) * temp;
		}
		// substring(6,8) is ":3" for "+05:30", and stripping non-digits leaves only the first
		// minute digit.
		String tezhi = tz.substring(index + 3, index + 5).replaceAll("\\D+","").replaceAll("\r", "").replaceAll("\n", "").trim();
		int decimal = Integer.valueOf(tezhi);
		// Any non-zero minute is collapsed to the flag 5, so India gives tzInteger 5, tzdecimal 5.
		tzdecimal = decimal==0?0:5;
		timeZoneMap.put("tzInteger", tzInteger);
		timeZoneMap.put("tzdecimal", tzdecimal);
		timeZoneMap.put("daylight", daylight);
		return timeZoneMap;
	}

	/**
	 *  返回两个时区的时间差
	 * @param context
	 * @return int 时间差
	 */
	public static int getOffsetTime(Context context){
		// The hour part from getTimeZoneMapById already has daylight saving removed, and the
		// daylight flag adds it back below.
		String id = getTimeZoneIdDefault();
		Map<String, Integer> timeZoneMap= getTimeZoneMapById(id);
		int phoneTimeZone =  timeZoneMap.get("tzInteger");
		int tzdecimal = timeZoneMap.get("tzdecimal");
		int daylight = timeZoneMap.get("daylight");
		int offsetTime = 0;
		if(phoneTimeZone<0){
			// Seconds, with the sign following the hour part: +8 gives 28800. The half-hour flag 5
			// stands for 1800 s, and daylight time always adds an hour.
			offsetTime = phoneTimeZone * 3600-tzdecimal * 360;
			if(daylight == 1){
				offsetTime = offsetTime+3600;
			}
		}else{
			offsetTime = phoneTimeZone * 3600+tzdecimal * 360;
			if(daylight == 1){
				offsetTime = offsetTime+3600;
			}
		}
		return offsetTime;
	}

	/**
	 * 获得手机默认时区ID
	 */
	public static String getTimeZoneIdDefault(){
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = calendar.getTimeZone();
		String tzid = timeZone.getID();
		return tzid;
	}

	/**
	 * 获得手机时间戳（自1900年起的秒数）
	 */
	public static long getCurrentTimeMillis(Context context) {
		// 2208988800 is the number of seconds from 1900-01-01 to 1970-01-01 UTC, so this gives
		// whole seconds counted from 1900.
		long phoneTime = System.currentTimeMillis()/1000 + 2208988800L;
		return phoneTime;
	}
}
