package com.zenlavex.irhost.constants;

/** 
 * socket通讯版本
 */  
public class SocketVersion {
	//设置时区
	public final static int TIMEZONE_SET = 21;
}
