/*
 * Holds a single int constant, 13, named for setting the time zone.
 */
package com.zenlavex.irhost.constants;

public class AlloneVersion {
	//设置时区
	public final static int TIMEZONE_SET = 13;
}
