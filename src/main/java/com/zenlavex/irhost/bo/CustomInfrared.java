/*
 * Serializable value object that ties a name and a command string to a device index, device type,
 * button, rfid and tag. Two getters normalize stored state as they read it: getName trims the name
 * in place, and getUid upper-cases the uid through AppTool.toUpper, which setUid also applies.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.StringUtil;

import java.io.Serializable;

public class CustomInfrared implements Serializable{

	private static final long serialVersionUID = 7090114685976903045L;
	private int customInfraredIndex;
	private String name;
	private int deviceIndex;
	private int deviceType;
	private int button;
	private int rfid;
	private String uid;
	private String cmd;
	private int tag;
	public int getCustomInfraredIndex() {
		return customInfraredIndex;
	}
	public void setCustomInfraredIndex(int customInfraredIndex) {
		this.customInfraredIndex = customInfraredIndex;
	}
	public String getName() {
		// Only names that StringUtil.isEmpty rejects are left alone; any other name is trimmed and
		// written back, so " TV " becomes "TV" for later reads as well.
		if(!StringUtil.isEmpty(name)){
			name = name.trim();
		}
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public int getButton() {
		return button;
	}
	public void setButton(int button) {
		this.button = button;
	}
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	public String getUid() {
		// Upper-casing again on read covers a uid that reached the field without setUid, for
		// example through Java deserialization.
		uid = AppTool.toUpper(uid);
		return uid;
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	@Override
	public String toString() {
		// Reads the fields directly, so name appears untrimmed until getName has run once.
		return "CustomInfrared [customInfraredIndex=" + customInfraredIndex +
				", name=" + name + ", deviceIndex=" + deviceIndex + ", deviceType="
				+ deviceType + ", button=" + button + ", rfid=" + rfid + ", uid="
				+ uid + ", cmd=" + cmd + ", tag=" + tag + "]";
	}

	
}
