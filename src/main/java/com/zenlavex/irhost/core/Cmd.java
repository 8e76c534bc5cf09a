package com.zenlavex.irhost.core;

/**
 * Send and Receive command
 *
 */
public class Cmd {

    /**
     * Search host
     */
    public static final String SEARCH_SOCKET = "searchSocket";
    
    /**
     * Reconnection
     */
    public static final String RECONNECT = "reconnect";
    
    /**
     * Receive data
     */
    public static final String UR = "ur";

    /**
     * 用户注册
     */
    public static final String UL = "ul";

    /**
     * 用户注册
     */
    public static final String RT = "rt";

    /**
     * 绑定定时器
     */
    public static final String TM = "tm";

    /**
     * Timer synchronization
     */
    public static final String TS = "ts";

    /**
     * Semantics
     */
    public static final String DI = "di";

    /**
     * 同步遥控
     */
    public static final String SF = "sf";

    /**
     * 心跳命令
     */
    public static final String HB = "hb";

    /**
     * Query firmware interface
     */
    public static final String QA = "qa";

    /**
     * Domain name
     */
    public static final String DN = "dn";
    
    /**
     * 类型接口（电商星标获取接口[查询用户类型]）
     */
    public static final String CS = "cs";
    
    /**
     * 类型接口（电商星标获取接口[绑定 host 时 增加 type 参数]）
     */
    public static final String CD = "cd";
    
    /**
     * 查询房屋id
     */
    public static final String QG = "qg";
    
    /**
     * IC卡
     */
    public static final String IC = "ic";

    /**
     * IC2卡
     */
    public static final String IC2 = "ic2";
    
    /**
     * IC卡附加命令
     */
    public static final String DC = "dc";
    
    /**
     * IC射频卡控制命令
     */
    public static final String DC_RF = "dc-rf";

    /**
     * 正在切换电量电网平台
     */
    public static final String CL = "cl";
    
    /**
     * 退出命令
     */
    public static final String EXIT = "exit";


    /**
     * 查询学习结果
     */
    public static final String IR = "ir";

    /**
     * 灵敏度
     */
    public static final String UP = "up";

    /**
     * 获取设备类型
     */
    public static final String LS = "ls";

    /**
     * 获取设备类型
     */
    public static final String LS_CD = "ls-cd";
    
    /**
     * 省电表
     */
    public static final String MP = "mp";

}
