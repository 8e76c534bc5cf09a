/*
 * Serializable description of one device: index, name, type, value, rfKey, uid, model,
 * discoverMode, rfid, standardIRFlag, filename and icon type. The Device_* constants, read in
 * decimal, equal keys of Icon.defaultMap, which maps them to drawable ids. The uid is upper-cased
 * through AppTool.toUpper on both set and get; the other accessors pass values through unchanged.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;

public class Device implements Serializable{
	/**
	 * In Icon.defaultMap, Device_TGD (0) and Device_Light (1) both map to icon_light.
	 */
	public static final int Device_TGD = 0x00; //退格灯
	public static final int Device_Light = 0x01;
	public static final int Device_Air = 0x05;
	public static final int Device_TV = 0x06;
	public static final int Device_Curtain = 0x08;
	/**
	 * The values are hex: Device_IF is 0x10, or 16, the key of icon_tongyonghongwai in
	 * Icon.defaultMap, and Device_Switch is 0x16, or 22, the key of icon_switch.
	 */
	public static final int Device_IF = 0x10;
	public static final int Device_Audio = 0x11;
	public static final int Device_STB = 0x12;
	public static final int Device_DVD = 0x13;
	public static final int Device_Mi = 0x14;
	public static final int Device_Apple = 0x15;
	public static final int Device_Switch = 0x16;

	private static final long serialVersionUID = -2400091369059346047L;
	private int deviceIndex;
	private String name;
	private int deviceType;
	private int value;
	private int rfKey;
	private String uid;
	private String model;
	private int discoverMode;
	private int rfid;
	private int standardIRFlag; //标准红外标志
	private String filename;
	private int iconType;
	
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public int getRfKey() {
		return rfKey;
	}
	public void setRfKey(int rfKey) {
		this.rfKey = rfKey;
	}
	public String getUid() {
		// The upper-cased value is written back, so a uid that arrived without setUid is
		// normalized the first time it is read.
		uid = AppTool.toUpper(uid);
		return uid;
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	
	public int getDiscoverMode() {
		return discoverMode;
	}
	public void setDiscoverMode(int discoverMode) {
		this.discoverMode = discoverMode;
	}
	
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	
	public int getStandardIRFlag() {
		return standardIRFlag;
	}
	public void setStandardIRFlag(int standardIRFlag) {
		this.standardIRFlag = standardIRFlag;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public int geticonType() {
		return iconType;
	}
	public void seticonType(int iconType) {
		this.iconType = iconType;
	}
	@Override
	public String toString() {
		// Prints every field except iconType, using the raw fields rather than the getters.
		return "Device [deviceIndex=" + deviceIndex + ", name=" + name
				+ ", deviceType=" + deviceType + ", value=" + value + ", rfKey="
				+ rfKey + ", uid=" + uid + ", model=" + model + ", discoverMode="
				+ discoverMode + ", rfid=" + rfid + ", standardIRFlag="
				+ standardIRFlag + ", filename=" + filename + "]";
	}
	
	
}
