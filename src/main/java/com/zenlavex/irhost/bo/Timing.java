/*
 * Plain holder of one timer's fields, with getters and setters that do no checks. The only
 * conversion is that the uid passes through AppTool.toUpper both when it is set and when it is
 * read. toString lists every field except cmd.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

/**
 * One timer of a gateway, a row of the timing table. The uid goes through AppTool.toUpper on set
 * and get.
 */
public class Timing {
	private int timingNo;
	private String name;
	private int value;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	private int week;
	private int deviceIndex;
	private int activeFlag;
	private String command;
	/**
	 * The numeric command of a task of type 0. Not stored: the command column holds it as text.
	 */
	private int cmd;
	private int data;
	private int rfid;
	private String uid;

	public int getTimingNo() {
		return timingNo;
	}
	public void setTimingNo(int timingNo) {
		this.timingNo = timingNo;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public int getSecond() {
		return second;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public int getWeek() {
		return week;
	}
	public void setWeek(int week) {
		this.week = week;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public int getActiveFlag() {
		return activeFlag;
	}
	public void setActiveFlag(int activeFlag) {
		this.activeFlag = activeFlag;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	public int getData() {
		return data;
	}
	public void setData(int data) {
		this.data = data;
	}
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	public String getUid() {
		// Reading also stores the converted value back, so the field holds exactly the text that
		// is returned.
		return uid = AppTool.toUpper(uid);
	}
	public void setUid(String uid) {
		// Whatever AppTool.toUpper returns for the given input, including for null, becomes the
		// stored uid. Comparisons against this object therefore see that converted form, never the
		// caller's original case.
		this.uid = AppTool.toUpper(uid);
	}

	@Override
	public String toString() {
		// The uid shown here is the field as stored, which setUid has already converted. cmd does
		// not appear in this text.
		return "Timing [timingNo=" + timingNo + ", name=" + name + ", value="
				+ value + ", year=" + year + ", month=" + month + ", day="
				+ day + ", hour=" + hour + ", minute=" + minute + ", second="
				+ second + ", week=" + week + ", deviceIndex=" + deviceIndex
				+ ", activeFlag=" + activeFlag + ", command=" + command
				+ ", data=" + data + ", rfid=" + rfid + ", uid=" + uid + "]";
	}
}
