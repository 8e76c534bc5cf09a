package com.zenlavex.irhost.constants;

/** 
 * Wiwo的所有错误码
 */  
public class WiwoError {
    /** 
     * 系统错误
     */
    public final static int SYSTEM_ERROR = -2;
    /** 
     * 网络连接失败
     */
    public final static int NET_NOT_CONNECT = -3;
    /** 
     * Wifi 未连接
     */
    public final static int WIFI_NOT_CONNECT = -4;
    /** 
     * 设备不在线
     */
    public final static int OFFLINE = 8;
    /** 
     * 超时
     */
    public final static int TIMEOUT = 10;
    /** 
     * 认证失败
     */
    public final static int QA_TIMEOUT = -11;
    /** 
     * 认证网关失败
     */
    public final static int QG_TIMEOUT = -12;
    /**  
     * 修改时间
     */
    public final static int CL_TIMEOUT = -13;
    /**  
     * 控制灯
     */
    public final static int DC_TIMEOUT = -14;
    /**  
     * 学习红外同时也包括学习射频
     */
    public final static int IC_TIMEOUT = -15;
    /**  
     * 搜索不到设备
     */
    public final static int SEARCH_SOCKET_TIMEOUT = -16;
    
    /**  
     * 搜索设备失败TCP连接错误
     */
    public final static int SEARCH_SOCKET_FAIL = -17;
    
    /**  
     * MP超时
     */
    public final static int MP_TIMEOUT = -18;
    
    /**  
     * TM超时
     */
    public final static int TM_TIMEOUT = -19;
    /**  
     * 查询定时器超时
     */
    public final static int CD_TIMEOUT = -20;
    
    /**  
     * 心跳超时
     */
    public final static int HB_TIMEOUT = -21;

    
    /**  
     * 探测超时
     */
    public final static int LS_TIMEOUT = -22;
    
    /**  
     * IC卡未学习
     */
    public final static int IC_NOT_LEARNED = -23;

    /**
     * 开门命令超时
     */
    public final static int CS_TIMEOUT = -24;

	/**
	 * 匹配红外命令超时
	 */
	public final static int IR_TIMEOUT = -25;

    /**
     * 匹配射频遥控超时
     */
    public final static int UL_TIMEOUT = -26;
    /**
	 * 去对码命令超时
	 */
	public final static int UR_TIMEOUT = -27;
	
    /**
	 * json异常
	 */
	public final static int JSON_EXCEPTION = -28;
	
    /**
     * 读取温湿度超时
     */
    public final static int TS_TIMEOUT = -29;

	/**
	 * 清空网关没有效果
	 */
	public final static int GATEWAY_EMPTY = -30;
	/**
	 * UP超时
	 */
	public final static int UP_TIMEOUT = -32;
	/**
	 * 用户拒绝系统提供位置信息请求操作
	 */
	public final static int PERMISSION_POSITION_REFUSE = -31;
    /*=========== 下面是Allone专用的错误码========*/
    /**
     * 备份文件非法，可能被恶意修改或上传
     */
    public final static int BACKUP_ILLEGAL = 4;
    /**
     * 备份文件已超上限
     */
    public final static int BACKUP_MAX_ERROR = 14;
}
