/*
 * Integer codes for Handler messages, mostly resend/timeout pairs per command, plus signals for
 * search, reading, network change and app lifecycle. Values mix decimal and hex and are not in
 * order, so a new code must be checked against all of them; below 56, only 12 and 13 are free. In
 * the UL, UR and TS pairs the timeout code is one below the resend code, while UP puts resend
 * first, so pairs can't be matched by offset.
 */
package com.zenlavex.irhost.constants;

/**
 * Handler消息类型
 *
 */
public class What {
    public final static int QA_RESEND_WHAT = 1;
    public final static int QA_TIMEOUT_WHAT = 2;
    
    public final static int QG_RESEND_WHAT = 3;
    public final static int QG_TIMEOUT_WHAT = 4;
   
    public final static int CL_RESEND_WHAT = 5;
    public final static int CL_TIMEOUT_WHAT = 6;
    
    public final static int READ_VERSION_RESEND_WHAT = 7;
    public final static int READ_VERSION_TIMEOUT_WHAT = 8;
    /**
     * 0xFF sits with 0xFC to 0xFE, far above the counting range, which ends at 0x37.
     */
    public final static int READ_FINISH_WHAT = 0xFF;
    
    public final static int CHECK_PACKETS_LOSE_WHAT = 9;
    
    public final static int RT_RESEND_WHAT = 10;
	public final static int RT_TIMEOUT_WHAT = 11;

	public final static int QUERY_COUNTDOWN_REQUERY_WHAT = 19;
	
	public final static int QUERY_COUNTDOWN_TIMEOUT_WHAT = 20;

    public final static int TM_RESEND_WHAT = 21;
	public final static int TM_TIMEOUT_WHAT = 22;
    
	public final static int DC_RESEND_WHAT = 23;
	public final static int DC_TIMEOUT_WHAT = 24;
    
    /**
     * 0x19 is 25, continuing straight on from DC_TIMEOUT_WHAT at 24.
     */
    public final static int CLOCK_SYNCHRONIZATION_WHAT = 0x19;
     
     public final static int REFRESH = 0x1A;
     
     public final static int MP_RESEND_WHAT = 0x1B;
     public final static int MP_TIMEOUT_WHAT = 0x1C;
     
     public final static int RECONNECT = 0x1D;

	public final static int SHOW_COUNTDOWN = 0x1E;
	
	public final static int IC_RESEND_WHAT = 0x1F;
	public final static int IC_TIMEOUT_WHAT = 0x20;
	
	public final static int HB_RESEND_WHAT = 0x21;
	public final static int HB_TIMEOUT_WHAT = 0x22;
	
	public final static int LS_WHAT = 0x23;
	
	public final static int CS_DO_WHAT = 0x24;
	
	public final static int CS_NOT_DO_WHAT = 0x25;
	
	public final static int CS_FINISH_WHAT = 0x26;
	
	public final static int CS_CANCLE_WHAT = 0x27;
	
	public final static int DISMISS_DIALOG_WHAT = 0x28;

	/**
	 * 轮询
	 */
	public final static int LS_RESEND_WHAT = 0x29;
	
	/**
	 * 轮询超时
	 */
	public final static int LS_TIMEOUT_WHAT = 0x2A;

	/**
	 * 0x2D is 45; the 43 and 44 between here and LS_TIMEOUT_WHAT (0x2A) are taken by the decimal
	 * DC_RF pair further down.
	 */
	public final static int IC_WHAT = 0x2D;
	
	/**
	 * IR重发
	 */
	public final static int IR_RESEND_WHAT = 0x2E;
	
	/**
	 * IR超时
	 */
	public final static int IR_TIMEOUT_WHAT = 0x2F;

	/**
	 * UL重发
	 */
	public final static int UL_RESEND_WHAT = 0x31;
	
	/**
	 * UL超时
	 */
	public final static int UL_TIMEOUT_WHAT = 0x30;
	
	/**
	 * UR重发
	 */
	public final static int UR_RESEND_WHAT = 0x33;
	
	/**
	 * UR超时
	 */
	public final static int UR_TIMEOUT_WHAT = 0x32;
	
	/**
	 * TS重发
	 */
	public final static int TS_RESEND_WHAT = 0x35;
	
	/**
	 * TS超时
	 */
	public final static int TS_TIMEOUT_WHAT = 0x34;
	
	/**
	 * UP重发
	 */
	public final static int UP_RESEND_WHAT = 0x36;
	
	/**
	 * UP超时
	 */
	public final static int UP_TIMEOUT_WHAT = 0x37;
    /**
     * 搜索到一个网关，继续下一个
     */
    public final static int DO_NEXT_SOCKET_WHAT = 0xFD;
    /**
     * 254, just below READ_FINISH_WHAT at 0xFF and above NET_CHANGED_WHAT (0xFC) and
     * DO_NEXT_SOCKET_WHAT (0xFD).
     */
    public final static int READ_NEXT_OUTLET_WHAT = 0xFE;
    
    public final static int CD_RESEND_WHAT = 15;
    public final static int CD_TIMEOUT_WHAT = 16;

    public final static int CS_RESEND_WHAT = 17;
    public final static int CS_TIMEOUT_WHAT = 18;
    
    /**
     * 14 sits with the CD and CS pairs at 15 to 18 in the gap between RT_TIMEOUT_WHAT (11) and
     * QUERY_COUNTDOWN_REQUERY_WHAT (19).
     */
    public final static int ALL_OUTLETS_RETURN_VERION_WHAT = 14;
    
    public final static int DC_RF_RESEND_WHAT = 43;
    public final static int DC_RF_TIMEOUT_WHAT = 44;
	// 网络状态改变
	public static final int NET_CHANGED_WHAT = 0xFC;
	// 进入APP
	public static final int ENTER_APP = 0x100;
	// 完成
	public static final int FINISH = 0x102;
	// 网络未连接
	public static final int NET_NOT_CONNECTED = 0x101;
	// 退出
	public static final int EXIT = 0x104;

	/**
	 * 0x103 is 259, between FINISH (0x102) and EXIT (0x104); the codes from 0x100 up do not fit in
	 * one byte.
	 */
	public static final int FINISH_START_AIRCONDITION = 0x103;
}
