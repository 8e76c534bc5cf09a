/*
 * Serializable holder for one infrared code record: integer indexes and states, command text, a
 * uid and the raw ir bytes. Accessors pass values straight in and out, except the uid pair, which
 * routes every write and read through AppTool.toUpper.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;
import java.util.Arrays;

public class Infrared implements Serializable {
    /**序列*/
    private static final long serialVersionUID = 6019555858022326469L;
     private int irIndex;
     private int deviceIndex;
     private String command;
     private String uid;
     private int length;
     /**
      * Holds the caller's array itself, and getIr returns that same array, so a change made
      * through either reference shows in the other.
      */
     private byte[] ir;
     private int rfid;
     private int turn;
     private int turnStatus;
     private int previousStatus;
	public int getIrIndex() {
		return irIndex;
	}
	public void setIrIndex(int irIndex) {
		this.irIndex = irIndex;
	}
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getUid() {
		// Reading also writes: the result of AppTool.toUpper is stored back into uid before being
		// returned.
		return uid=AppTool.toUpper(uid);
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public byte[] getIr() {
		return ir;
	}
	public void setIr(byte[] ir) {
		this.ir = ir;
	}
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	public int getTurn() {
		return turn;
	}
	public void setTurn(int turn) {
		this.turn = turn;
	}
	public int getTurnStatus() {
		return turnStatus;
	}
	public void setTurnStatus(int turnStatus) {
		this.turnStatus = turnStatus;
	}
	public int getPreviousStatus() {
		return previousStatus;
	}
	public void setPreviousStatus(int previousStatus) {
		this.previousStatus = previousStatus;
	}
	@Override
	public String toString() {
		// Reads the uid field directly rather than through getUid; Arrays.toString prints the
		// bytes as signed decimals, so 0xFF shows as -1.
		return "Infrared [irIndex=" + irIndex + ", deviceIndex="
				+ deviceIndex + ", command=" + command + ", uid=" + uid + ", length="
				+ length + ", ir=" + Arrays.toString(ir) + ", rfid=" + rfid
				+ ", turn=" + turn + ", turnStatus=" + turnStatus
				+ ", previousStatus=" + previousStatus + "]";
	}
}
