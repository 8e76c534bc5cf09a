/*
 * Integer codes for network kinds, from 0 for an error state to 3.
 */
package com.zenlavex.irhost.constants;

/** 
 * 网络类型
 */  
public class NetType {
    public final static int NET_ERROR = 0;
    
    public final static int WIFI = 1;
    
    public final static int GPRS = 2;
    
    public final static int ETHERNET = 3;
}
