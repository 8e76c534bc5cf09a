/*
 * Reads a set of tables from a device over the socket service and stores the parsed tables
 * locally. progressRTData handles each reply packet. A version table (1) resets the shared page
 * map, compares the reported versions with stored ones and, through rtTable, requests only changed
 * tables plus the gateway table. Timing (3) and gateway (4) pages are parsed into their DAOs and
 * logged in that map, which keeps key 0 for the requested version, key -1 for the last page number
 * and one key per received page. Handler messages drive the loss checks in checkLosePackets and
 * the overall timeout, until isFinish reports every table complete.
 */
package com.zenlavex.irhost.core;

import android.content.Context;
import android.os.Handler;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.constants.DelayTime;
import com.zenlavex.irhost.constants.What;
import com.zenlavex.irhost.constants.WiwoError;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.dao.VersionDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.Msg;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReadTableManage {

    private static final String TAG = "ReadTableManage";

    /**
     * Returns -1 on an error status or while pages are still pending, -2 after a version table,
     * 0xff when no page map exists for the table, and 0 once every requested table is complete.
     * Header layout as read here: length at offset 2, a 12-byte uid from offset 6, status at 22,
     * table ID at 23, page number at 25, last-page flag at 27, and records from 28.
     */
    public static int progressRTData(Context context, Handler handler, byte[] buffer, Map<Integer, HashMap<Integer,Integer>> rfidDataMap){
        int length = StringUtil.byte2Int(buffer, 2);
        String uid = StringUtil.bytesToHexString(buffer, 6, 12).trim();
        int status = buffer[22] & 0xFF;
        // Any nonzero status ends the read: every pending message and callback on the handler is
        // dropped first, so none of the read's timers fire afterwards.
        if(status != 0){
        	if(handler!=null){
        		handler.removeCallbacksAndMessages(null);
        	}
            // Only OFFLINE on a TCP-cached socket sets the gateway row to status 2 and records the
            // uid with 255 in the app-wide map; other error statuses only stop the read.
            if(status == WiwoError.OFFLINE){
            	int model = SocketModelCahce.getModel(context, uid);
            	if(model==SocketModelCahce.TCP){
            		GatewayDao gatewayDao=new GatewayDao(context);
                	gatewayDao.updStatus(uid, 2);
                	IrHostApp irHostApp = IrHostApp.getInstance();
                	Map<String, Integer> map = irHostApp.getHasRtSockets_map();
                	// The app instance may not hold a map yet; a new one is created and stored
                	// back below.
                	if(map==null){
                		map = new HashMap<String, Integer>();
                	}
                	map.put(uid, 255);
                	irHostApp.setHasRtSockets_map(map);
            	}
            }
            return -1;
        }

        int tableID = StringUtil.byte2Int2(buffer, 23);
        int pageNo = StringUtil.byte2Int2(buffer, 25);
        int lastFlag = buffer[27] & 0xFF;

        switch (tableID){
            case 1: // 版本表
                // A version reply starts a fresh round, so the caller's map is emptied and page
                // entries from an earlier round cannot count toward completion. A null argument
                // gets a new map that only this call and progressVersionTable see.
                if(rfidDataMap == null){
                    rfidDataMap = new HashMap<>();
                }
                else{
                    rfidDataMap.clear();
                }
                progressVersionTable(context, handler, buffer, uid, length, rfidDataMap);
                return -2;
            case 3: // 定时表
                // Parse failures are printed and swallowed, so the page is still recorded below
                // and the read goes on.
                try {
					progressTiming(context, buffer, uid, length);
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            case 4: // 网关表
                try {
					progressGateway(context, buffer, uid, length);
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
        }

        if(tableID != 1) {
            // A null map, or a table with no entry in it, is treated as untracked: pending handler
            // messages are removed and 0xff returned.
            if (rfidDataMap == null) {
                Msg.removeAll(handler);
                return 0xff;
            }

            HashMap<Integer, Integer> map = rfidDataMap.get(tableID);
            if (map == null) {
                Msg.removeAll(handler);
                return 0xff;
            }

            // Page keys map to themselves, so getMapMaxValue can take the highest page from the
            // values.
            map.put(pageNo, pageNo);

            // A zero last flag marks the final page; key -1 then stores its number, which is the
            // page count when pages start at 1.
            if (lastFlag == 0) {
                map.put(-1, pageNo);
            }

            rfidDataMap.put(tableID, map);
            // Keys 0 and -1 take two slots and the rest are pages. Example: version at 0, pages 1,
            // 2, 3 and -1 set to 3 give size 5, and 5 - 2 == 3 marks the table complete. Until -1
            // is known, the current page number is compared instead.
            if (map.size() - 2 == (map.containsKey(-1) ? map.get(-1) : pageNo)) {
                // A completed table other than the gateway table stores its new version, so the
                // next version comparison can skip it; the gateway table is always re-read with
                // version 0.
                if (tableID != 4 && map.size() > 0) {
                    Integer versionID = map.get(0);
                    if (versionID != null) {
                        new VersionDao(context).updVersion(uid, tableID, versionID);
                    }
                }

                if (isFinish(rfidDataMap)) {
                    if (handler != null) {
                        handler.sendEmptyMessage(What.READ_FINISH_WHAT);
                    }
                    return 0;
                }
            }

            // 每当有数据包返回，就延时等待，如果 1.8S 没有收到其它的包则判定为丢包了
            handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 1800);
        }
        return -1;
    }

    /**
     * 按各表的版本号发送读表请求，发送失败时重发一次
     */
    public static void rtTable(Context context, Map<Integer, HashMap<Integer, Integer>> versionMap, String uid, int model){
        // Each entry must carry key 0, because it is unboxed to int as the request version. The
        // trailing 0, 0 are the values checkLosePackets also uses when no page of a table has
        // arrived; it passes 1 and a page number to re-request a single page.
        int sessionID = IrHostApp.getInstance().getSessionId(context);
        Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> tempMap = versionMap.entrySet().iterator();
        while (tempMap.hasNext()) {
            Map.Entry<Integer, HashMap<Integer, Integer>> map = tempMap.next();
            int tableNo = map.getKey();
            HashMap<Integer, Integer> map2 = map.getValue();
            int versionID = map2.get(0);
            byte data1[] = CmdUtil.getReadTableCmd(uid, sessionID, tableNo, versionID, 0, 0);
            // A nonzero result from mSend counts as a failed send; the result of the second send
            // is not checked.
            int i = MinaService.mSend(context, data1, uid);
            if (i != 0) {
                MinaService.mSend(context, data1, uid);
            }
        }
    }

    /**
     * Compares the device's table versions with those stored for uid and fills versionMap with one
     * entry per table to read, with key 0 holding the version to request. This map is the page map
     * that progressRTData tracks afterwards. The method then sends the requests and re-arms the
     * loss-check and overall timeout timers.
     */
    public static void progressVersionTable(Context context, Handler handler, byte[] buffer, String uid, int length, Map<Integer, HashMap<Integer, Integer>> versionMap){
        VersionDao dao = new VersionDao(context);
        List<Version> list = dao.queryVerionByUid(uid);
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (Version version : list) {
            map.put(version.getTableNo(), version.getTableVersion());
        }
        int s = 28, i = 0;
        boolean timingVersionReturn = false;
        // Parsing stops at the declared length, when fewer than 8 bytes remain, or on a
        // non-positive record length.
        while (length > s){
            if (s + 8 > buffer.length) {
                break;
            }
            // The length field excludes its own two bytes, hence the + 2. After it come two
            // skipped bytes, the table number and the version.
            int len = StringUtil.byte2Int2(buffer, s) + 2;
            if (len <= 0) {
                break;
            }
            s += 2;
            s += 2;
            int no = StringUtil.byte2Int2(buffer, s);
            s += 2;
            int ver = StringUtil.byte2Int2(buffer, s);
            s += 2;
            i++;
            // The next record start comes from the current record's length, so all records are
            // taken to be the same size. Example: a length field of 6 gives len 8, so the second
            // record starts at 36 and the third at 44.
            s = len * i + 28;
            // This is set before any skip, so an unchanged timing table is not treated as missing
            // below.
            if (no == 3) {
                timingVersionReturn = true;
            }
            if (no != 1) {
                Integer integer = map.get(no);
                // A table whose stored version matches the reported one is not re-read.
                if (integer != null && integer == ver) {
                    continue;
                }
                if (versionMap == null) {
                    versionMap = new HashMap<Integer, HashMap<Integer,Integer>>();
                }
                HashMap<Integer, Integer> valueMap = versionMap.get(no);
                if(valueMap == null){
                    valueMap = new HashMap<Integer, Integer>();
                }
                valueMap.put(0, ver);
                versionMap.put(no, valueMap);
                // A changed timing table is re-read in full, so the stored timings are removed
                // first and progressTiming inserts the new set.
                if(no == 3) {
                    TimingDao dao2 = new TimingDao(context);
                    dao2.delAllTimingsByUid(uid);
                }
            }
        }

        // 没有返回定时表版本时，删除这个插座的所有定时
        if(!timingVersionReturn){
            TimingDao dao1 = new TimingDao(context);
            dao1.delAllTimingsByUid(uid);
        }

        // 网关表总是重新读取
        if(versionMap == null){
            versionMap = new HashMap<Integer, HashMap<Integer, Integer>>();
        }
        HashMap<Integer, Integer> valueMap = new HashMap<Integer, Integer>();
        valueMap.put(0, 0);
        versionMap.put(4, valueMap);
        // 不读取版本表
        if(versionMap.containsKey(1)){
            versionMap.remove(1);
        }
        // Stale resend, loss-check and timeout messages are removed before the new requests go
        // out. The loss check and timeout are then re-armed with delays that differ for UDP and
        // TCP.
        handler.removeMessages(What.READ_VERSION_RESEND_WHAT);
        list.clear();
        map.clear();

        handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
        handler.removeMessages(What.RT_TIMEOUT_WHAT);

        rtTable(context, versionMap, uid, SocketModelCahce.getModel(context, uid));
        int model =  SocketModelCahce.getModel(context, uid);
        handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT,
                model == SocketModelCahce.UDP ? DelayTime.CHECK_PACKET_LOSE : DelayTime.CHECK_PACKET_LOSE_TCP);
        handler.sendEmptyMessageDelayed(What.RT_TIMEOUT_WHAT,
                model == SocketModelCahce.UDP ? DelayTime.READ_TABLES_TIMEOUT_UDP : DelayTime.READ_TABLES_TIMEOUT_TCP);
    }

    /**
     * Parses timing records from offset 28 and inserts them in one batch. pos is the current
     * record start and s the read cursor inside it. Each record is length-prefixed, and the length
     * field excludes its own two bytes.
     */
    public static void progressTiming(Context context, byte[] buffer, String uid, int length){
        int s = 28, pos = 28;
        List<Timing> list = new ArrayList<Timing>();
        while (length > pos) {
            if (pos + 2 > buffer.length) {
                break;
            }
            int len = StringUtil.byte2Int2(buffer, s) + 2;
            // A record that would run past the buffer stops parsing, so a truncated tail is
            // dropped.
            if (len <= 0 || pos + len > buffer.length) {
                break;
            }
            s += 2;
            int index = StringUtil.byte2Int2(buffer, s);
            s += 2;
            byte[] nameBuf = new byte[16];
            for (int j = 0; j < nameBuf.length; j++) {
                nameBuf[j] = buffer[s + j];
            }
            String name = Tools.bytesToString(nameBuf);

            s = s + 16;
            // value stays -1 for the longer layout.
            int value = -1;
            // Records of at most 30 bytes use the short socket layout: 2 length, 2 index, 16 name,
            // 2 value, 2 year and six one-byte date fields add up to 30. Longer records carry a
            // device block instead of the value.
            boolean isSocket = len <= 28 + 2;
            if(isSocket){
                value = StringUtil.byte2Int2(buffer, s);
                s += 2;
            }

            int year = StringUtil.byte2Int2(buffer, s);
            s += 2;
            int month = buffer[s] & 0xFF;
            s += 1;
            int day = buffer[s] & 0xFF;
            s += 1;
            int hour = buffer[s] & 0xFF;
            s += 1;
            int min = buffer[s] & 0xFF;
            s += 1;
            int sec = buffer[s] & 0xFF;
            s += 1;
            int week = buffer[s] & 0xFF;
            s += 1;
            Timing timing = new Timing();
            if(!isSocket){
                long deviceNo = StringUtil.bytes2Long(buffer, s);
                s += 4;
                int activeFlag = buffer[s] & 0xFF;
                s += 1;
                int taskType = buffer[s] & 0xFF;
                s += 1;
                timing.setDeviceIndex((int)deviceNo);
                timing.setActiveFlag(activeFlag);
                // Task type 0 carries a command byte, a data byte and a 4-byte id. Any other type
                // carries an 8-byte command string followed by a length-prefixed block.
                if(taskType == 0){
                    int cmd = buffer[s] & 0xFF;
                    s += 1;
                    int data = buffer[s] & 0xFF;
                    s += 1;
                    long rfid = StringUtil.bytes2Long(buffer, s);
                    s += 4;
                    timing.setCommand(cmd+"");
                    timing.setCmd(cmd);
                    timing.setData(data);
                    timing.setRfid((int)rfid);
                }
                else{
                    byte[] cmdBuf = new byte[8];
                    for (int j = 0; j < cmdBuf.length; j++) {
                        cmdBuf[j] = buffer[s + j];
                    }
                    String cmd = Tools.bytesToString(cmdBuf);
                    s += 8;
                    timing.setCommand(cmd);
                    // irdSize字段
                    int irdSize = StringUtil.byte2Int2(buffer, s);
                    // The irdSize bytes after the size field are skipped and not stored.
                    s = s + 2 + irdSize;
                }

            }
            else{
                timing.setCommand(value+"");
            }

            // Moving to pos + len realigns s to the next record, whatever the branch above
            // consumed.
            pos += len;
            s = pos;

            timing.setTimingNo(index);
            timing.setName(name);
            timing.setValue(value);
            timing.setYear(year);
            timing.setMonth(month);
            timing.setDay(day);
            timing.setHour(hour);
            timing.setMinute(min);
            timing.setSecond(sec);
            timing.setWeek(week);
            timing.setUid(uid);
            list.add(timing);
        }
        TimingDao dao2 = new TimingDao(context);
        dao2.insTimings(list);
        list.clear();
    }

    /**
     * Parses gateway records from offset 28 and updates the stored row of each gateway found. Most
     * fields sit at fixed offsets. Optional countdown and time-zone fields at the end are read
     * only for models selected through AppTool. As in progressVersionTable, the next record start
     * is recomputed from len.
     */
    public static void progressGateway(Context context, byte[] buffer, String uid, int length){
        int s = 28, i = 0;
        while (length > s) {
            if (s + 2 > buffer.length) {
                break;
            }
            int len = StringUtil.byte2Int2(buffer, s) + 2;
            if (len <= 0 || s + len > buffer.length) {
                break;
            }
            s += 2;
            int outletNo = StringUtil.byte2Int2(buffer, s);
            s += 2;
            int versionID = StringUtil.byte2Int2(buffer, s);

            s += 2;
            String gatewayUID = StringUtil.bytesToHexString(buffer, s, 12).trim();
            s += 12;
            String localPassword = StringUtil.bytesToHexString(buffer, s, 12).trim();
            s += 12;
            String remotePassword = StringUtil.bytesToString(buffer, 12, s).trim();
            s += 12;

            // 0xFF bytes are counted while the name is copied, so the all-0xFF check below needs
            // no second pass.
            int ff = 0;
            byte[] nameBuffer = new byte[16];
            for (int j = 0; j < nameBuffer.length; j++) {
                nameBuffer[j] = buffer[s + j];
                int value = nameBuffer[j] & 0xFF;
                if(value == 0xFF) {
                    ff++;
                }
            }
            String name = Tools.bytesToString(nameBuffer).trim();
            // 设备没有名字，返回会是 FF
            if(nameBuffer.length == ff){
                name = "";
            }

            s = s + 16;
            int operateType = StringUtil.byte2Int2(buffer, s);

            s += 2;
            int hardwVersion = StringUtil.bytes2Int2(buffer, s);
            s += 4;
            int firmwarVersion = StringUtil.bytes2Int2(buffer, s);
            s += 4;
            int CC3000FirmwareVersion = StringUtil.bytes2Int2(
                    buffer, s);
            s += 4;

            int staticServerPort = StringUtil.byte2Int2(buffer, s);
            s += 2;
            String staticServerIP = StringUtil.bytesToHexString(buffer, s, 4);
            s += 4;
            int domainServerPort = StringUtil.byte2Int2(buffer, s);
            s += 2;
            byte[] domainNameBuf = new byte[40];
            for (int j = 0; j < domainNameBuf.length; j++) {
                domainNameBuf[j] = buffer[s + j];
            }
            String domainName = Tools.bytesToString(domainNameBuf).trim();
            s += 40;

            String localStaticIP = StringUtil
                    .bytesToHexString(buffer, s, 4);
            s += 4;
            String localGateway = StringUtil.bytesToHexString(buffer, s, 4);
            s += 4;
            String localNetMask = StringUtil.bytesToHexString(buffer, s, 4);
            s += 4;
            int DST = buffer[s] & 0xFF;
            s += 1;
            int discoverMode = buffer[s] & 0xFF;
            s += 1;
            int timeZoneSet = buffer[s] & 0xFF;
            s += 1;
            // When bit 7 is set the zone is negative, and the OR with 0xFFFFFF00 sign-extends it.
            // Example: 0xFB becomes -5, while 0x08 stays 8.
            int timeZone = buffer[s] & 0x80;
            if (timeZone == 0) {
               timeZone = buffer[s] & 0xFF;
            } else {
                timeZone = buffer[s] & 0xFF | 0xFFFFFF00;  //负数
            }
            s += 1;

            Gateway gateway = new Gateway();
            // 必须要有网关信息,是否是网关数据包
            GatewayDao gatewayDao = new GatewayDao(context);
            Gateway g = gatewayDao.queryGatewayByUid(gatewayUID);
            LogUtil.d(TAG, "progressGateway()-socket:" + g);
            // A record whose UID has no stored gateway ends the whole parse through return, so
            // later records in the packet are not applied.
            if (g == null) {
                return;
            }

            String model = g.getModel();
            if (model != null) {
                // The extra fields need a positive device version, at least two unread bytes and
                // product 0. Firmware 21 or newer adds place and DST fields after the countdown
                // fields.
                if (AppTool.getDeviceVersion(model) > 0 && buffer.length > s+1 && AppTool.obtainProduct(model) == 0) {
                    int countdownType = buffer[s] & 0xFF;
                    s += 1;
                    int command = buffer[s] & 0xFF;
                    s += 1;
                    int second = StringUtil.byte2Int2(buffer, s);
                    s += 2;

                    gateway.setCountdownType(countdownType);
                    gateway.setCommand(command);
                    gateway.setSecond(second);
                    LogUtil.d(TAG, "progressGateway() - countdownType" + countdownType + "command" + command + "second" + second);

                    if (firmwarVersion >= 21) {
                        int placeId = StringUtil.byte2Int2(buffer, s);
                        s += 2;
                        int zoneYear = StringUtil.byte2Int2(buffer, s);
                        LogUtil.d(TAG, "zoneYear = " + zoneYear);
                        s += 2;
                        int zoneOffset = StringUtil.bytes2Int2(buffer, s);
                        s += 4;

                        int dstTotalOffset = StringUtil.bytes2Int2(buffer, s);
                        s += 4;

                        byte[] dstStartTimeBuf = new byte[20];
                        for (int j = 0; j < dstStartTimeBuf.length; j++) {
                            dstStartTimeBuf[j] = buffer[s + j];
                        }
                        String dstStartTime = Tools.bytesToString(dstStartTimeBuf).trim();
                        s += 20;

                        byte[] dstEndTimeBuf = new byte[20];
                        for (int j = 0; j < dstEndTimeBuf.length; j++) {
                            dstEndTimeBuf[j] = buffer[s + j];
                        }
                        String dstEndTime = Tools.bytesToString(dstEndTimeBuf).trim();
                        s += 20;

                        gateway.setPlaceId(placeId);
                        gateway.setZoneYear(zoneYear);
                        gateway.setZoneOffset(zoneOffset);
                        gateway.setDstTotalOffset(dstTotalOffset);
                        gateway.setDstStartTime(dstStartTime);
                        gateway.setDstEndTime(dstEndTime);
                    }
                }
                else {
                    // Other models with an obtainIrdNumber of 13 or more carry the place and DST
                    // fields directly, with no countdown fields.
                    if (AppTool.obtainIrdNumber(g.getModel())>=13) {
                        int placeId = StringUtil.byte2Int2(buffer, s);
                        s += 2;
                        int zoneYear = StringUtil.byte2Int2(buffer, s);
                        s += 2;
                        int zoneOffset = StringUtil.bytes2Int2(buffer, s);
                        s += 4;
                        int dstTotalOffset = StringUtil.bytes2Int2(buffer, s);
                        s += 4;

                        byte[] dstStartTimeBuf = new byte[20];
                        for (int j = 0; j < dstStartTimeBuf.length; j++) {
                            dstStartTimeBuf[j] = buffer[s + j];
                        }
                        String dstStartTime = Tools.bytesToString(dstStartTimeBuf).trim();
                        s += 20;

                        byte[] dstEndTimeBuf = new byte[20];
                        for (int j = 0; j < dstEndTimeBuf.length; j++) {
                            dstEndTimeBuf[j] = buffer[s + j];
                        }
                        String dstEndTime = Tools.bytesToString(dstEndTimeBuf).trim();
                        s += 20;

                        gateway.setPlaceId(placeId);
                        gateway.setZoneYear(zoneYear);
                        gateway.setZoneOffset(zoneOffset);
                        gateway.setDstTotalOffset(dstTotalOffset);
                        gateway.setDstStartTime(dstStartTime);
                        gateway.setDstEndTime(dstEndTime);
                    }
                }

            }
            // The cursor is reset from the record count, so the optional fields do not change
            // where the next record starts.
            i++;
            s = len * i + 28;

            gateway.setGatewayIndex(outletNo);
            gateway.setVersionID(versionID);
            gateway.setUid(gatewayUID);
            gateway.setLocalPassword(localPassword);
            gateway.setRemotePassword(remotePassword);
            gateway.setName(name);
            gateway.setOperateType(operateType);
            gateway.setHardwVersion(hardwVersion);
            gateway.setFirmwareVersion(firmwarVersion);
            gateway.setCC3000FirmwareVersion(CC3000FirmwareVersion);
            gateway.setStaticServerPort(staticServerPort);
            gateway.setStaticServerIP(staticServerIP);
            gateway.setDomainServerPort(domainServerPort);
            gateway.setDomainName(domainName);
            gateway.setLocalStaticIP(localStaticIP);
            gateway.setLocalGateway(localGateway);
            gateway.setLocalNetMask(localNetMask);
            gateway.setDST(DST);
            gateway.setDiscoverMode(discoverMode);
            gateway.setTimeZoneSet(timeZoneSet);
            gateway.setTimeZone(timeZone);
            // The record holds no time, so the stored row's value is kept.
            gateway.setTime(g.getTime());
            gatewayDao.updGateway(gateway);
            LogUtil.d(TAG, "progressGateway() - gateway:" + gateway);
        }
    }

    /**
     * Re-requests what is missing for each table in rfidDataMap and re-arms the 1.8 s loss check.
     * Both handler and map must be non-null.
     */
    public  static void checkLosePackets(Context context, HashMap<Integer, HashMap<Integer, Integer>> rfidDataMap, Handler handler, String rfid){
        int sessionID = IrHostApp.getInstance().getSessionId(context);
        Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> tempMap = rfidDataMap.entrySet().iterator();
        while (tempMap.hasNext()) {
            Map.Entry<Integer, HashMap<Integer, Integer>> map = tempMap.next();
            int tableNo = map.getKey();
            HashMap<Integer, Integer> map2 = map.getValue();
            byte data1[] = null;
            // When the last page is known, each absent page below it is requested. The last page
            // itself has arrived, since only that page sets -1.
            if (map2.containsKey(-1)) {
                int size = map2.get(-1);
                for (int i = 1; i < size; i++) {
                    if (!map2.containsKey(i)) {// 缺少此包
                        int versionID = map2.get(0);
                        data1 = CmdUtil.getReadTableCmd(rfid, sessionID, tableNo, versionID, 1, i);
                        MinaService.mSend(context, data1, rfid);
                    }
                }
            } else if (map2.containsKey(0) && map2.size() == 1) {
                int versionID = map2.get(0);
                data1 = CmdUtil.getReadTableCmd(rfid, sessionID, tableNo, versionID, 0, 0);
                MinaService.mSend(context, data1, rfid);
            } else if (map2.containsKey(0)) {
                int size = getMapMaxValue(map2);
                for (int i = 1; i < size; i++) {
                    if (!map2.containsKey(i)) {// 缺少此包
                        data1 = CmdUtil.getReadTableCmd(rfid, sessionID, tableNo, 0, 1, i);
                        MinaService.mSend(context, data1, rfid);
                    }
                }
                data1 = CmdUtil.getReadTableCmd(rfid, sessionID, tableNo, 0, 1, size + 1);
                MinaService.mSend(context, data1, rfid);
            }
        }
        handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
        handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 1800);
    }

    /**
     * Counts the tables whose last page is known and whose page count equals it. Returns true only
     * when that count reaches the number of tables. An empty map returns false, because the check
     * sits inside the loop. Example: two tables, each holding 0, 1, 2 and -1 set to 2, give size 4
     * and 4 - 2 == 2 each, so the count is 2 == 2.
     */
    public static boolean isFinish(Map<Integer, HashMap<Integer,Integer>> map) {
        int finishCount = 0;
        boolean isFinish = false;
        Iterator<Map.Entry<Integer, HashMap<Integer, Integer>>> tempMap = map.entrySet().iterator();
        while (tempMap.hasNext()) {
            Map.Entry<Integer, HashMap<Integer, Integer>> entry = tempMap.next();
            HashMap<Integer, Integer> map2 = entry.getValue();
            if (map2.containsKey(-1) && map2.containsKey(0)) {
                int size = map2.get(-1);
                if (size == map2.size() - 2) {
                    finishCount++;
                }
            }

            if (finishCount == map.size())// 所有表已更新完
                isFinish = true;
        }
        return isFinish;
    }

    /**
     * Works on a copy, so the caller's map keeps keys -1 and 0. Page values equal their keys, so
     * the result is the highest page received, or 0 when there are no pages.
     */
    private static int getMapMaxValue(Map<Integer, Integer> myMap) {
        myMap = new HashMap<Integer, Integer>(myMap);
        myMap.remove(-1);
        myMap.remove(0);
        int k = 0;
        for (Integer value : myMap.values()) {
            if (value > k) {
                k = value;
            }
        }

        return k;
    }
}
