/*
 * Serializable record of one gateway's settings and status: uid and two connection passwords,
 * version numbers, static and domain server addresses, local network settings, UDP target, time
 * zone and daylight-saving fields, countdown settings and a time value. Accessors pass values
 * through unchanged except the uid, which AppTool.toUpper upper-cases on both set and get.
 * iconType has two accessor pairs, geticonType/seticonType and getIconType/setIconType, and both
 * read and write the same field. toString prints every field but gatewayIndex, and it shifts and
 * scales time before DateUtil formats it.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.DateUtil;

import java.io.Serializable;

public class Gateway implements Serializable{

	private static final long serialVersionUID = -5064510967642309855L;
	private int gatewayIndex;
	private int versionID;
    private String uid;
    private String localPassword; // 本地连接密码
    private String remotePassword; // 远程连接密码
    private String name;
    private int operateType;
    private int hardwVersion; //硬件版本号MainBoard's version number
    private int firmwareVersion; //MCU FW's version number
    private int CC3000FirmwareVersion;
    private int staticServerPort; //目标服务器端口
    private String staticServerIP; //目标服务器ip
    private int domainServerPort; //目标域名服务器端口
    private String domainName;
    private String localStaticIP;
    private String localGateway;
    private String localNetMask;
    private int discoverMode;//模式
    private int DST;//夏令时
    private int timeZoneSet;//时区设置
    private int timeZone;//时区
    private int countdownType;//倒计时同步类型
    private int command;//命令
    private int second;//倒计时时间
    private String model;
    private String udpIp; //UDP 目标ip
    private int udpPort; //UDP 目标port
    /**
     * toString does not print this raw; it subtracts 2208988800 and multiplies by 1000 before
     * passing the result to DateUtil.millisecondToDateStr.
     */
    private long time;//网关系统时间
    private int status;
    private int newFlag;
    private int rfid;
    private int iconType;//图标类型
    private int placeId;
    private int  zoneYear;//时区的年份
    private int  zoneOffset;//时区的偏移量
    private int  dstTotalOffset;//夏令时的总偏移量
    /**
     * Start and end times are kept as given strings; nothing in this class parses or checks their
     * format.
     */
    private String  dstStartTime;//开始时间
    private String  dstEndTime;//结束时间
    
	public int getGatewayIndex() {
		return gatewayIndex;
	}
	public void setGatewayIndex(int gatewayIndex) {
		this.gatewayIndex = gatewayIndex;
	}
	public int getVersionID() {
		return versionID;
	}
	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}
	
	public String getUid() {
		// The upper-cased value is stored back, so a uid set without setUid, for example by
		// deserialization, is normalized the first time it is read.
		uid = AppTool.toUpper(uid);
		return uid;
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public String getLocalPassword() {
		return localPassword;
	}
	public void setLocalPassword(String localPassword) {
		this.localPassword = localPassword;
	}
	public String getRemotePassword() {
		return remotePassword;
	}
	public void setRemotePassword(String remotePassword) {
		this.remotePassword = remotePassword;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getOperateType() {
		return operateType;
	}
	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}
	public int getHardwVersion() {
		return hardwVersion;
	}
	public void setHardwVersion(int hardwVersion) {
		this.hardwVersion = hardwVersion;
	}
	public int getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public int getCC3000FirmwareVersion() {
		return CC3000FirmwareVersion;
	}
	public void setCC3000FirmwareVersion(int cC3000FirmwareVersion) {
		// The field name starts with a capital letter, so the parameter cC3000FirmwareVersion does
		// not shadow it and no "this." is needed; setDST relies on the same difference between DST
		// and dST.
		CC3000FirmwareVersion = cC3000FirmwareVersion;
	}
	public int getStaticServerPort() {
		return staticServerPort;
	}
	public void setStaticServerPort(int staticServerPort) {
		this.staticServerPort = staticServerPort;
	}
	public String getStaticServerIP() {
		return staticServerIP;
	}
	public void setStaticServerIP(String staticServerIP) {
		this.staticServerIP = staticServerIP;
	}
	public int getDomainServerPort() {
		return domainServerPort;
	}
	public void setDomainServerPort(int domainServerPort) {
		this.domainServerPort = domainServerPort;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getLocalStaticIP() {
		return localStaticIP;
	}
	public void setLocalStaticIP(String localStaticIP) {
		this.localStaticIP = localStaticIP;
	}
	public String getLocalGateway() {
		return localGateway;
	}
	public void setLocalGateway(String localGateway) {
		this.localGateway = localGateway;
	}
	public String getLocalNetMask() {
		return localNetMask;
	}
	public void setLocalNetMask(String localNetMask) {
		this.localNetMask = localNetMask;
	}
	public int getDiscoverMode() {
		return discoverMode;
	}
	public void setDiscoverMode(int discoverMode) {
		this.discoverMode = discoverMode;
	}
	public int getTimeZoneSet() {
		return timeZoneSet;
	}
	public void setTimeZoneSet(int timeZoneSet) {
		this.timeZoneSet = timeZoneSet;
	}
	public int getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}
	public int getCountdownType() {
		return countdownType;
	}
	public void setCountdownType(int countdownType) {
		this.countdownType = countdownType;
	}
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public int getSecond() {
		return second;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getUdpIp() {
		return udpIp;
	}
	public void setUdpIp(String udpIp) {
		this.udpIp = udpIp;
	}
	public int getUdpPort() {
		return udpPort;
	}
	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getNewFlag() {
		return newFlag;
	}
	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	
	/**
	 * Uses the same iconType field as getIconType/setIconType below, so a value written through
	 * either pair is read back by both.
	 */
	public int geticonType() {
		return iconType;
	}
	public void seticonType(int iconType) {
		this.iconType = iconType;
	}
	public int getDST() {
		return DST;
	}
	public void setDST(int dST) {
		DST = dST;
	}
	public int getIconType() {
		return iconType;
	}
	public void setIconType(int iconType) {
		this.iconType = iconType;
	}
	public int getPlaceId() {
		return placeId;
	}
	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}
	public int getZoneYear() {
		return zoneYear;
	}
	public void setZoneYear(int zoneYear) {
		this.zoneYear = zoneYear;
	}
	public int getZoneOffset() {
		return zoneOffset;
	}
	public void setZoneOffset(int zoneOffset) {
		this.zoneOffset = zoneOffset;
	}
	public int getDstTotalOffset() {
		return dstTotalOffset;
	}
	public void setDstTotalOffset(int dstTotalOffset) {
		this.dstTotalOffset = dstTotalOffset;
	}
	public String getDstStartTime() {
		return dstStartTime;
	}
	public void setDstStartTime(String dstStartTime) {
		this.dstStartTime = dstStartTime;
	}
	public String getDstEndTime() {
		return dstEndTime;
	}
	public void setDstEndTime(String dstEndTime) {
		this.dstEndTime = dstEndTime;
	}
	@Override
	public String toString() {
		// Fields are printed as stored except time, which becomes (time - 2208988800) * 1000 in
		// long arithmetic before formatting: a time of 2208988800 gives 0, 2208988860 gives 60000,
		// and an unset time of 0 gives -2208988800000.
		return "Gateway [versionID=" + versionID + ", uid=" + uid
				+ ", localPassword=" + localPassword + ", remotePassword="
				+ remotePassword + ", name=" + name + ", operateType="
				+ operateType + ", hardwVersion=" + hardwVersion
				+ ", firmwareVersion=" + firmwareVersion
				+ ", CC3000FirmwareVersion=" + CC3000FirmwareVersion
				+ ", staticServerPort=" + staticServerPort + ", staticServerIP="
				+ staticServerIP + ", domainServerPort=" + domainServerPort
				+ ", domainName=" + domainName + ", localStaticIP="
				+ localStaticIP + ", localGateway=" + localGateway
				+ ", localNetMask=" + localNetMask + ", discoverMode="
				+ discoverMode + ", DST=" + DST + ", timeZoneSet=" + timeZoneSet
				+ ", timeZone=" + timeZone + ", countdownType=" + countdownType
				+ ", command=" + command + ", second=" + second + ", model="
				+ model + ", udpIp=" + udpIp + ", udpPort=" + udpPort
				+ ", time=" + DateUtil.millisecondToDateStr((time - 2208988800L) * 1000) + ", status="
				+ status + ", newFlag=" + newFlag + ", rfid=" + rfid
				+ ", iconType=" + iconType + ", placeId=" + placeId
				+ ", zoneYear=" + zoneYear + ", zoneOffset=" + zoneOffset
				+ ", dstTotalOffset=" + dstTotalOffset + ", dstStartTime="
				+ dstStartTime + ", dstEndTime=" + dstEndTime + "]";
	}

    
}
