package com.zenlavex.irhost.util;

public class TableUtil {

	/**
	 * @return the DBHelper table name of a gateway table number, null for an unknown number
	 */
	public static String getTableNameByTableNo(int tableNo) {
		switch (tableNo) {
		case 1:
			return "version";
		case 3:
			return "timing";
		case 4:
			return "gateway";
		default:
			return null;
		}
	}
}
