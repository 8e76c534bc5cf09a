/*
 * Holds the fields of a fixed-size request header and packs them, in a set order, into the 22-byte
 * array returned by getReq; the remaining methods read or set those fields or print them.
 */
package com.zenlavex.irhost.core;

import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.Tools;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Base Request Information.
 */
public class BaseReq implements Serializable {

    private static final long serialVersionUID = 226954316084507004L;

    /**
     * Defaults to "hd", so those two bytes open each packed request unless setHead replaces them.
     */
    private String head = "hd";
    private int len;
    private String cmd;
    private String uid;
    private int sessionId;

    /**
     * Set to 22 for every instance; getReq allocates exactly this many bytes and copies exactly
     * this many back out.
     */
    private final int defaultLen;

    public BaseReq() {
        defaultLen = 22;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getDefaultLen() {
        return defaultLen;
    }

    public byte[] getReq() {
        // The fields must total exactly 22 bytes. More makes put throw BufferOverflowException,
        // and fewer makes the final get throw BufferUnderflowException. With the 2-byte head, the
        // 2-byte length, a 2-character cmd and the 4-byte session id, uid has to yield 12 bytes
        // (22 - 2 - 2 - 2 - 4). A null cmd throws NullPointerException at getBytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(defaultLen);
        byteBuffer.put(head.getBytes());
        byteBuffer.put(Tools.itob(len, 2));
        byteBuffer.put(cmd.getBytes());
        byteBuffer.put(StringUtil.hexStringToBytes(uid));
        // the session id fills the header up to its fixed length
        byteBuffer.put(Tools.itob(sessionId, 4));
        ((Buffer) byteBuffer).flip();
        // flip sets the limit to the bytes written and moves the position back to 0, so get copies
        // the header from its first byte.
        byte[] b = new byte[defaultLen];
        byteBuffer.get(b);
        return b;
    }

    @Override
    public String toString() {
        return "BaseReq [head=" + head + ", len=" + len + ", cmd=" + cmd
                + ", uid=" + uid + ", sessionId=" + sessionId + ", defaultLen="
                + defaultLen + "]";
    }



}
