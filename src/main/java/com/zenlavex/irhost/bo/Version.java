/*
 * Serializable pairing of a table number with its version for one uid and rfid; the ints are
 * stored as given, while uid goes through AppTool.toUpper in both accessors, the getter also
 * saving the result back to the field.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;

public class Version implements Serializable {
	/**序列*/
	private static final long serialVersionUID = 4886553408433027210L;
	private int tableNo;
	private int tableVersion;
	private String uid;
	private int rfid;
	
	public int getTableNo() {
		return tableNo;
	}
	public void setTableNo(int tableNo) {
		this.tableNo = tableNo;
	}
	public int getTableVersion() {
		return tableVersion;
	}
	public void setTableVersion(int tableVersion) {
		this.tableVersion = tableVersion;
	}
	public String getUid() {
		return uid=AppTool.toUpper(uid);
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	@Override
	public String toString() {
		return "Version [tableNo=" + tableNo + ", tableVersion="
				+ tableVersion + ", uid=" + uid + ", rfid=" + rfid + "]";
	}
}
