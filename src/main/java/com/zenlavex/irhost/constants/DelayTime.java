package com.zenlavex.irhost.constants;

/** 
 * 网络超时与重发
 */  
public class DelayTime {
	/** 
	 * 轮询
	 */
	public final static int LS_TIME = 15000;
	
    /** 
     * tcp socket重连
     */
    public final static int RECONNECT_TIME = 10000;
    
    /** 
     * UDP重发
     */
    public final static int RESEND_UDP_TIME = 1800;
    /** 
     * UDP超时设置
     */
    public final static int TIMEOUT_UDP_TIME = 3000;
    
    /** 
     * TCP重发
     */
    public final static int RESEND_TCP_TIME = 2000;
    /** 
     * TCP超时设置
     */
    public final static int TIMEOUT_TCP_TIME = 6000;
    
    /** 
     * TCP红外重发
     */
    public final static int IRD_RESEND_TIME_TCP = 500;
    /** 
     * UDP红外重发
     */
    public final static int IRD_RESEND_TIME_UDP = 200;
    
    /** 
     * 读表超时设置UDP
     */
    public final static int READ_TABLES_TIMEOUT_UDP = 5000;
    /** 
     * 读表超时设置TCP
     */
    public final static int READ_TABLES_TIMEOUT_TCP = 8000;
    
   
    
    /** 
     * 查询是否丢包
     */
    public final static int CHECK_PACKET_LOSE = 3000;
    /** 
     * 查询是否丢包TCP
     */
    public final static int CHECK_PACKET_LOSE_TCP = 5000;
    

    /** 
     * IC卡发送时间间隔
     */
    public final static int IC_RESEND_TIME = 250;
    /** 
     * IC卡发送超时时间
     */
    public final static int IC_TIMEOUT_TIME = 3000;


}
