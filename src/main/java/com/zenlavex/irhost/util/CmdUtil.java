package com.zenlavex.irhost.util;

import com.zenlavex.irhost.core.BaseReq;

import java.nio.ByteBuffer;

/**
 * Request packets on BaseReq's 22-byte header; every number little-endian.
 */
public class CmdUtil {

	/**
	 * "rt" read table: header | sessionId (4) | tableNo (2) | versionID (2) | flag (1: 0 whole
	 * table, 1 one page) | pageNo (2), 33 bytes.
	 */
	public static byte[] getReadTableCmd(String uid, int sessionId, int tableNo, int versionID, int flag, int pageNo) {
		int len = 33;
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(getHeader("rt", uid, sessionId, len));
		buffer.put(Tools.itob(sessionId, 4));
		buffer.put(Tools.itob(tableNo, 2));
		buffer.put(Tools.itob(versionID, 2));
		buffer.put(Tools.itob(flag, 1));
		buffer.put(Tools.itob(pageNo, 2));
		return buffer.array();
	}

	/**
	 * "cs" clock sync: header | sessionId (4) | phoneTime (4, seconds since 1900, unsigned), 30
	 * bytes.
	 */
	public static byte[] getClockSynchronizationCmd(String uid, int sessionId, long phoneTime) {
		int len = 30;
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(getHeader("cs", uid, sessionId, len));
		buffer.put(Tools.itob(sessionId, 4));
		buffer.put(Tools.itob((int) phoneTime, 4));
		return buffer.array();
	}

	private static byte[] getHeader(String cmd, String uid, int sessionId, int len) {
		BaseReq req = new BaseReq();
		req.setCmd(cmd);
		req.setUid(uid);
		req.setSessionId(sessionId);
		req.setLen(len);
		return req.getReq();
	}
}
