/*
 * Serializable description of one table transfer for a uid: which table, which packet, the
 * operation type and the table version, all plain ints. Only uid is transformed, going through
 * AppTool.toUpper in both setUid and getUid.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;

public class Table implements Serializable {
	/**序列*/
	private static final long serialVersionUID = -440700252137371691L;
	//网关UID
    private String uid;
    //tableNo
    private int tableNo;
    //packetNo
    private int packetNo;
    //operateType
    private int operateType;
    //表版本
    private int tableVersion;

	/**
	 * Assigns the normalized value back to uid, so calling the getter changes the stored field.
	 */
	public String getUid() {
		return uid=AppTool.toUpper(uid);
	}

	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}

	public int getTableNo() {
		return tableNo;
	}

	public void setTableNo(int tableNo) {
		this.tableNo = tableNo;
	}

	public int getPacketNo() {
		return packetNo;
	}

	public void setPacketNo(int packetNo) {
		this.packetNo = packetNo;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public int getTableVersion() {
		return tableVersion;
	}

	public void setTableVersion(int tableVersion) {
		this.tableVersion = tableVersion;
	}

	@Override
	public String toString() {
		return "Table [uid=" + uid + ", tableNo=" + tableNo + ", packetNo="
				+ packetNo + ", operateType=" + operateType
				+ ", tableVersion=" + tableVersion + "]";
	}
}
