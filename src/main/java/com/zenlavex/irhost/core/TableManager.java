/*
 * Builds the byte packet that asks a gateway to rewrite one row of one of its tables with the
 * fields of a Gateway object. getModifyTableCmd first uses the model and firmware to decide which
 * optional tails the record carries, and sizes the buffer from that. It then writes a BaseReq
 * header, the table number, the operate type and the record, field by field. hex and ascii fit
 * each string field into its fixed width. getTableNo turns the table name into the number the
 * packet carries.
 */
package com.zenlavex.irhost.core;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.TableUtil;
import com.zenlavex.irhost.util.Tools;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Builds the "tm" (modify table) packet.
 */
public class TableManager {

    private static final String TAG = "TableManager";

    /**
     * header (22) | tableNo (2) | operateType (2) | 2 zero bytes.
     */
    private static final int RECORD_OFFSET = 28;

    /**
     * Gateway record without the optional tail.
     */
    private static final int BASE_RECORD_LEN = 136;

    /**
     * countdownType, command, second.
     */
    private static final int COUNTDOWN_LEN = 4;

    /**
     * placeId, zoneYear, zoneOffset, dstTotalOffset, dstStartTime, dstEndTime.
     */
    private static final int ZONE_LEN = 52;

    /**
     * The record is written in the layout ReadTableManage.progressGateway reads from offset 28 of
     * an "rt" answer, tail included according to the gateway's model.
     */
    public byte[] getModifyTableCmd(int operateType, Gateway gateway, String tableName)
            throws UnsupportedEncodingException {
        // An unknown name gives 0, and the packet is still built with table number 0.
        int tableNo = getTableNo(tableName);
        String model = gateway.getModel();
        boolean countdown = false;
        boolean zone = false;
        // A null model leaves both tails off, so the record stays at 136 bytes.
        if (model != null) {
            // A socket model with a device version above 0, e.g. "SOC002", gets the 4-byte
            // countdown tail, and also the 52-byte zone tail once its firmware is 21 or more. An
            // allone from "IRD013" up gets only the zone tail. "SOC000" takes neither branch,
            // since its device version is 0 and obtainIrdNumber is 0 for a socket.
            if (AppTool.getDeviceVersion(model) > 0 && AppTool.obtainProduct(model) == 0) {
                countdown = true;
                zone = gateway.getFirmwareVersion() >= 21;
            } else if (AppTool.obtainIrdNumber(model) >= 13) {
                zone = true;
            }
        }
        // Worked sizes: a socket with firmware 21 gives a record of 136 + 4 + 52 = 192 and a
        // packet of 220; IRD013 gives 188 and 216; no tail gives 136 and 164. The buffer is
        // allocated at exactly len, so every put below must add up to it.
        int recordLen = BASE_RECORD_LEN + (countdown ? COUNTDOWN_LEN : 0) + (zone ? ZONE_LEN : 0);
        int len = RECORD_OFFSET + recordLen;

        BaseReq req = new BaseReq();
        req.setLen(len);
        req.setCmd(Cmd.TM);
        req.setUid(gateway.getUid());

        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.put(req.getReq());
        buf.put(Tools.itob(tableNo, 2));
        buf.put(Tools.itob(operateType, 2));
        buf.put(new byte[2]);

        // The record's length field leaves out its own two bytes: 190 for a 192-byte record. The
        // 136 base bytes run from here through the timeZone byte: 2 + 2 + 2 + 12 + 12 + 12 + 16 +
        // 2 + 4 + 4 + 4 + 2 + 4 + 2 + 40 + 4 + 4 + 4 + 1 + 1 + 1 + 1.
        buf.put(Tools.itob(recordLen - 2, 2));
        buf.put(Tools.itob(gateway.getGatewayIndex(), 2));
        buf.put(Tools.itob(gateway.getVersionID(), 2));
        buf.put(hex(gateway.getUid(), 12));
        buf.put(hex(gateway.getLocalPassword(), 12));
        buf.put(ascii(gateway.getRemotePassword(), 12));
        buf.put(ascii(gateway.getName(), 16));
        buf.put(Tools.itob(gateway.getOperateType(), 2));
        buf.put(Tools.itob(gateway.getHardwVersion(), 4));
        buf.put(Tools.itob(gateway.getFirmwareVersion(), 4));
        buf.put(Tools.itob(gateway.getCC3000FirmwareVersion(), 4));
        buf.put(Tools.itob(gateway.getStaticServerPort(), 2));
        buf.put(hex(gateway.getStaticServerIP(), 4));
        buf.put(Tools.itob(gateway.getDomainServerPort(), 2));
        buf.put(ascii(gateway.getDomainName(), 40));
        buf.put(hex(gateway.getLocalStaticIP(), 4));
        buf.put(hex(gateway.getLocalGateway(), 4));
        buf.put(hex(gateway.getLocalNetMask(), 4));
        buf.put(Tools.itob(gateway.getDST(), 1));
        buf.put(Tools.itob(gateway.getDiscoverMode(), 1));
        buf.put(Tools.itob(gateway.getTimeZoneSet(), 1));
        // Masking keeps the low 8 bits, so a negative zone such as -8 is sent as 248.
        buf.put(Tools.itob(gateway.getTimeZone() & 0xFF, 1));
        // The tails go in the fixed order countdown then zone, the same order recordLen was summed
        // in.
        if (countdown) {
            buf.put(Tools.itob(gateway.getCountdownType(), 1));
            buf.put(Tools.itob(gateway.getCommand(), 1));
            buf.put(Tools.itob(gateway.getSecond(), 2));
        }
        if (zone) {
            buf.put(Tools.itob(gateway.getPlaceId(), 2));
            buf.put(Tools.itob(gateway.getZoneYear(), 2));
            buf.put(Tools.itob(gateway.getZoneOffset(), 4));
            buf.put(Tools.itob(gateway.getDstTotalOffset(), 4));
            buf.put(ascii(gateway.getDstStartTime(), 20));
            buf.put(ascii(gateway.getDstEndTime(), 20));
        }
        LogUtil.d(TAG, "getModifyTableCmd()-tableNo:" + tableNo + ",operateType:" + operateType
                + ",len:" + len + ",gateway:" + gateway);
        // buf was filled to its full capacity, so array() returns the whole packet.
        return buf.array();
    }

    /**
     * 0 when no table 1..4 has that name.
     */
    private int getTableNo(String tableName) {
        // Only tables 1 through 4 are checked, and the first matching name wins.
        for (int i = 1; i <= 4; i++) {
            String name = TableUtil.getTableNameByTableNo(i);
            if (name != null && name.equals(tableName)) {
                return i;
            }
        }
        LogUtil.e(TAG, "getTableNo()-unknown table:" + tableName);
        return 0;
    }

    /**
     * Hex digits as bytes, truncated or padded with 0 to width.
     */
    private static byte[] hex(String value, int width) {
        byte[] out = new byte[width];
        // Null or empty input, or a null result from hexStringToBytes, leaves all width bytes
        // zero; longer input is cut at width.
        if (value != null && value.length() > 0) {
            byte[] bytes = StringUtil.hexStringToBytes(value);
            if (bytes != null) {
                System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, width));
            }
        }
        return out;
    }

    /**
     * Text bytes, truncated or padded with 0 to width.
     */
    private static byte[] ascii(String value, int width) throws UnsupportedEncodingException {
        byte[] out = new byte[width];
        if (value != null) {
            // Width counts UTF-8 bytes, not characters. A 16-byte name fills its field with no
            // zero after it, and a longer one is cut at byte 16, even inside a multi-byte
            // character.
            byte[] bytes = value.getBytes("UTF-8");
            System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, width));
        }
        return out;
    }
}
