package com.zenlavex.irhost.util;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtil {

	/**
	 * @return the phone's standard offset in whole hours, or -13 when the zone is not a whole
	 *         number of hours (for example +05:30)
	 */
	public static int getTimeZoneInt(Context context) {
		int rawOffset = TimeZone.getDefault().getRawOffset();
		if (rawOffset % 3600000 != 0) {
			return -13;
		}
		return rawOffset / 3600000;
	}

	/**
	 * @return 1 when the default zone is in daylight time now, else 0
	 */
	public static int getDST(Context context) {
		return TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 0;
	}
}
