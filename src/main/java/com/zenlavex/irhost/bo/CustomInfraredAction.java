/*
 * Serializable record that pairs a device index, uid, button and relay with two index fields and
 * two separate command strings, command and cmd. AppTool.toUpper is applied to the uid on both set
 * and get; every other accessor passes its value through unchanged.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;

public class CustomInfraredAction implements Serializable{

	private static final long serialVersionUID = 30479329772599292L;
	private int customInfraredActionIndex;
	private int customInfraedIndex;
	private int deviceIndex;
	private String uid;
	private int button;
	private String command;
	/**
	 * command and cmd are independent fields: setting one leaves the other as it was, and toString
	 * prints both.
	 */
	private String cmd;
	private int relay;
	public int getCustomInfraredActionIndex() {
		return customInfraredActionIndex;
	}
	public void setCustomInfraredActionIndex(int customInfraredActionIndex) {
		this.customInfraredActionIndex = customInfraredActionIndex;
	}
	public int getCustomInfraedIndex() {
		return customInfraedIndex;
	}
	public void setCustomInfraedIndex(int customInfraedIndex) {
		this.customInfraedIndex = customInfraedIndex;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getUid() {
		// The upper-cased value is stored back, so a uid filled in without setUid, such as by
		// deserialization, is normalized on its first read.
		uid = AppTool.toUpper(uid);
		return uid;
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public int getButton() {
		return button;
	}
	public void setButton(int button) {
		this.button = button;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public int getRelay() {
		return relay;
	}
	public void setRelay(int relay) {
		this.relay = relay;
	}
	@Override
	public String toString() {
		return "CustomInfraredAction [customInfraredActionIndex="
				+ customInfraredActionIndex + ", customInfraedIndex="
				+ customInfraedIndex + ", deviceIndex=" + deviceIndex + ", uid="
				+ uid + ", button=" + button + ", command=" + command + ", cmd="
				+ cmd + ", relay=" + relay + "]";
	}
}
