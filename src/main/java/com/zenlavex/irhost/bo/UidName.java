/*
 * Maps a uid to a model, display name and rfid, with uid passed through AppTool.toUpper on set and
 * get. Unlike its sibling records it is not Serializable.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

public class UidName {
    private String uid;
    private String model;
    private String name;
    private int rfid;
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getUid() {
		return uid=AppTool.toUpper(uid);
	}
	public String getName() {
		return name;
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	@Override
	public String toString() {
		// Leaves out rfid.
		return "UidName [uid=" + uid + ", model=" + model + ", name=" + name
				+ "]";
	}
}
