/*
 * Reads a stored file of back-to-back infrared packets and splits it into per-packet byte arrays.
 * Each array becomes either an Infrared bound to a Device or a command-to-bytes map entry. Every
 * packet carries its own total length in a two-byte field at offset 4, which checkPacketLength
 * validates before each loop advances by that length. For device type 5 the command key is built
 * from state bytes at packet offsets 18–22. For type 6 the key comes from
 * CommandUtil.tvKeynum2Command applied to the key number at offset 14. The public entry points
 * find the file through InfraredHelper, read it whole, dispatch on device type and print, rather
 * than rethrow, any exception.
 */
package com.zenlavex.irhost.infrared;

import android.content.Context;

import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.util.CommandUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 解析自定义红外码
 */
public class ParseCommand {
	private static final String TAG = "ParseCommand";

	/**
	 * Returns null when device or buffer is null or the buffer is empty; otherwise returns one
	 * Infrared per packet in file order, with irIndex values Tools.getIndex()+0, +1, +2 and so on.
	 */
	private static List<Infrared> parseAirInfrareds(Context context, byte[] buffer, Device device) throws Exception {
		List<Infrared> irs = null;
		if (device != null && buffer != null) {
			if (buffer.length > 0) {
				int allLenght = buffer.length;
				int POWER_STATUS, AIR_MODE, TEMP, FAN_SPEED, FAN_DIR;
				int position;
				int startPos;
				int PKT_LEN;
				startPos = 0;
				int index = 0;
				int irIndex = Tools.getIndex();
				int deviceIndex = device.getDeviceIndex();
				String uid = device.getUid();
				int rfId = device.getRfid();
				irs = new ArrayList<Infrared>();
				StringBuffer stringBuffer = new StringBuffer();
				String command;
				do {
					position = startPos;
					// position += 4 makes the length read start at packet offset 4; an invalid
					// length throws IOException, so the loop can neither stall on a zero length
					// nor copy past the buffer.
					PKT_LEN = checkPacketLength(StringUtil.byte2Int2(buffer, (position += 4)), startPos, allLenght);
					// Skips 14 more bytes, so the five state bytes are read at packet offsets 18
					// to 22.
					position = position + 2 + 4 + 2 + 2 + 2 + 2;
					POWER_STATUS = 0x00ff & buffer[position++];
					AIR_MODE = 0x00ff & buffer[position++];
					TEMP = 0x00ff & buffer[position++];
					FAN_SPEED = 0x00ff & buffer[position++];
					FAN_DIR = 0x00ff & buffer[position++];
					position = position + 1 + 1; // 跳过AIR_STATUS,reserve1
					stringBuffer.setLength(0);// 清空
					// The key is "2" followed by decimal values in the order power, mode, fan
					// speed, fan direction, temperature, which differs from their byte order; e.g.
					// power 1, mode 0, speed 2, direction 0, temperature 26 gives "2102026".
					stringBuffer.append("2");
					stringBuffer.append(POWER_STATUS);
					stringBuffer.append(AIR_MODE);
					stringBuffer.append(FAN_SPEED);
					stringBuffer.append(FAN_DIR);
					stringBuffer.append(TEMP);
					command = stringBuffer.toString();
					// The stored code is the whole packet, header included.
					byte[] ir = Arrays.copyOfRange(buffer, startPos, startPos + PKT_LEN);
                    // Only for this one command string is the packet logged, as two-digit
                    // uppercase hex per byte.
                    if (command.equals("2000129")) {
						String inputByte = "";
						for (int i = startPos; i < startPos + PKT_LEN; i++) {
							String out = Integer.toHexString(buffer[i] & 0xFF).toUpperCase();
							if (out.length() == 1) {
								out = "0" + out;
							}
							inputByte = inputByte + out;
						}
						LogUtil.i(TAG, "parseInfrareds()-解析得到的红外码:" + inputByte);
                    }
					Infrared infrared = new Infrared();
					infrared.setCommand(command);
					infrared.setDeviceIndex(deviceIndex);
					infrared.setIr(ir);
					infrared.setLength(ir == null ? 0 : ir.length);
					infrared.setIrIndex(irIndex + index);
					infrared.setRfid(rfId);
					infrared.setUid(uid);
					irs.add(infrared);
					// The validated length keeps startPos at most allLenght, so the loop ends
					// exactly at the buffer end.
					startPos = startPos + PKT_LEN;
					index++;
				} while (startPos < allLenght);

			}
		}
		return irs;
	}

	/**
	 * Here index is incremented before use, so the first code gets Tools.getIndex()+1. A packet
	 * whose key number maps to no command is logged and skipped but still consumes an index. An
	 * empty buffer yields an empty list.
	 */
	private static List<Infrared> parseTvInfrareds(Context context, byte[] buffer, Device device) throws Exception {
		int allLenght = buffer.length;
		int PKT_LEN, ITEM_INDEX, RESERVED0, TV_INDEX;
		int position = 0;
		int startPos = 0;
		int index = 0;
		String command;
		int irIndex = Tools.getIndex();
		int k = 0;
		int deviceIndex = device.getDeviceIndex();
		String uid = device.getUid();
		int rfId = device.getRfid();
		List<Infrared> irs = new ArrayList<Infrared>();
		while (position < allLenght) {
			position = startPos;
			PKT_LEN = checkPacketLength(StringUtil.byte2Int2(buffer, (position += 4)), startPos, allLenght);// PKT_LEN=红外码长度
			// TV_INDEX is read at packet offset 12, ITEM_INDEX at 14 and the flag byte at 18;
			// TV_INDEX is only logged.
			position += 2 + 4 + 2;
			TV_INDEX = StringUtil.byte2Int2(buffer, position);// TV_INDEX电视编号
			position += 2;
			ITEM_INDEX = StringUtil.byte2Int2(buffer, position);
			position = position + 2 + 2;
			RESERVED0 = buffer[position];// 码标识，跳过RESERVED1
			position += 2;
			startPos = startPos + PKT_LEN;
			// position now holds the next packet start, which is what the while condition tests
			// and what the copy below counts back from.
			position = startPos;
			index++;
			command = CommandUtil.tvKeynum2Command(ITEM_INDEX);
			LogUtil.i(TAG, "saveTvinfraredsToMap()-TV_INDEX=" + TV_INDEX + ",ITEM_INDEX=" + ITEM_INDEX + ",command=" + command + ",position=" + position + ",startPos=" + startPos);
			if (command != null) {
				// 当前包从 position - PKT_LEN 开始
				byte[] ir = Arrays.copyOfRange(buffer, position - PKT_LEN, position);
				Infrared infrared = new Infrared();
				infrared.setCommand(command);
				infrared.setDeviceIndex(deviceIndex);
				infrared.setIr(ir);
				infrared.setLength(ir == null ? 0 : ir.length);
				infrared.setIrIndex(irIndex + index);
				infrared.setRfid(rfId);
				infrared.setUid(uid);
				// k stays 0 until the first flagged packet, so earlier codes start with turn 0;
				// the loop after parsing overwrites them.
				infrared.setTurn(k);
				infrared.setPreviousStatus(0);
				// Any non-zero flag byte counts, including negative ones, since the byte is read
				// signed.
				infrared.setTurnStatus(RESERVED0 == 0 ? 0 : 1);
				if (RESERVED0 != 0) {
					k = 1;
				}
				irs.add(infrared);
				LogUtil.d(TAG, "saveTvinfraredsToMap()-command=" + command + ",ir=" + StringUtil.bytes2HexString(ir));
			} else {
				LogUtil.e(TAG, "saveTvinfraredsToMap()-command为空");
			}
		}
		//处理重复码
		if (k != 0 && !irs.isEmpty()) {
			for (Infrared i : irs) {
				i.setTurn(k);
			}
		}
		return irs;
	}

	/**
	 * 保存红外信息到map里。map的属性为String,byte[],key是命令，value是红外码。
	 */
	private static void saveInfraredsToMap(int type, byte[] buffer, Map<String, byte[]> irMaps) throws Exception {
		// Null arguments return without touching the map; otherwise it is emptied first, and a
		// type other than 5 or 6 leaves it empty.
		if (buffer == null || irMaps == null) {
			return;
		}
		// 保存之前先清空
		if (irMaps.size() > 0) {
			irMaps.clear();
		}
		switch (type) {
			case 6:// 电视
				saveTvinfraredsToMap(buffer, irMaps);
				break;
			case 5:// 空调
				saveAirInfraredsToMap(buffer, irMaps);
				break;
		}
	}

	/**
	 * Uses the same packet layout and key format as parseAirInfrareds; a repeated key keeps the
	 * last packet, and an empty buffer adds nothing.
	 */
	private static void saveAirInfraredsToMap(byte[] buffer, Map<String, byte[]> irMaps) throws Exception {

		int allLenght = buffer.length;
		int PKT_LEN;
		int POWER_STATUS, AIR_MODE, TEMP, FAN_SPEED, FAN_DIR;
		int position;
		StringBuffer stringBuffer = new StringBuffer();
		int startPos = 0;
		String command;
		while (startPos < allLenght) {
			position = startPos;
			PKT_LEN = checkPacketLength(StringUtil.byte2Int2(buffer, (position += 4)), startPos, allLenght);
			position = position + 2 + 4 + 2 + 2 + 2 + 2;
			POWER_STATUS = 0x00ff & buffer[position++];
			AIR_MODE = 0x00ff & buffer[position++];
			TEMP = 0x00ff & buffer[position++];
			FAN_SPEED = 0x00ff & buffer[position++];
			FAN_DIR = 0x00ff & buffer[position++];
			position = position + 1 + 1; // 跳过AIR_STATUS,reserve1
			stringBuffer.setLength(0);// 清空
			stringBuffer.append("2");
			stringBuffer.append(POWER_STATUS);
			stringBuffer.append(AIR_MODE);
			stringBuffer.append(FAN_SPEED);
			stringBuffer.append(FAN_DIR);
			stringBuffer.append(TEMP);
			command = stringBuffer.toString();
			byte[] ir = Arrays.copyOfRange(buffer, startPos, startPos + PKT_LEN);
			irMaps.put(command, ir);
			startPos = startPos + PKT_LEN;
		}

	}

	/**
	 * Only packets with a zero flag byte and a known command are put in irMaps, keyed by command
	 * with the full packet as value.
	 */
	private static void saveTvinfraredsToMap(byte[] buffer, Map<String, byte[]> irMaps) throws Exception {
		int allLenght = buffer.length;
		int PKT_LEN, ITEM_INDEX, RESERVED0;
		int position = 0;
		int startPos = 0;
		String command;
		Map<String, byte[]> turnIrsMap = new HashMap<String, byte[]>();
		while (position < allLenght) {
			position = startPos;
			PKT_LEN = checkPacketLength(StringUtil.byte2Int2(buffer, (position += 4)), startPos, allLenght);// PKT_LEN=红外码长度
			// Skips TV_INDEX along with the header, landing on ITEM_INDEX at packet offset 14.
			position += 2 + 4 + 2 + 2;
			ITEM_INDEX = StringUtil.byte2Int2(buffer, position);
			position = position + 2 + 2;
			RESERVED0 = buffer[position];// 码标识，跳过RESERVED1
			position += 2;
			startPos = startPos + PKT_LEN;
			position = startPos;
			command = CommandUtil.tvKeynum2Command(ITEM_INDEX);
			if (command != null) {
				// 当前包从 position - PKT_LEN 开始
				byte[] ir = Arrays.copyOfRange(buffer, position - PKT_LEN, position);
				if (RESERVED0 == 0) {
					irMaps.put(command, ir);
				} else {
					turnIrsMap.put(command, ir);
				}
			}
		}
	}

	/**
	 * 保存红外码到map中
	 */
	public static void saveInfraredToMap(Context context, int deviceType, String filename, Map<String, byte[]> irMaps) {
		// A missing or unreadable file leaves irMaps unchanged. A parse error after clearing can
		// leave it holding only the packets read before the bad one.
		if (context == null || filename == null || irMaps == null) {
			return;
		}
		InfraredHelper infraredHelper = new InfraredHelper();
		// initDir runs before getDir so the directory is set up before the file path is built from
		// it.
		infraredHelper.initDir(context);
		String dir = infraredHelper.getDir(context);
		try {
			File file = new File(dir, filename);
			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] buffer;
			try {
				// The buffer is sized from available() and filled by one read call.
				buffer = new byte[fileInputStream.available()];
				fileInputStream.read(buffer);
			} finally {
				fileInputStream.close();
			}
			try {
				saveInfraredsToMap(deviceType, buffer, irMaps);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 从本地文件解析红外码
	 */
	public static List<Infrared> parseInfraredsByFile(Context context, Device device) {
		// Returns null when the file is missing or unreadable, when parsing throws, or when the
		// device type is neither 5 nor 6.
		InfraredHelper infraredHelper = new InfraredHelper();
		infraredHelper.initDir(context);
		String dir = infraredHelper.getDir(context);
		String filename = device.getFilename();
		try {
			File file = new File(dir, filename);
			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] buffer;
			try {
				buffer = new byte[fileInputStream.available()];
				fileInputStream.read(buffer);
			} finally {
				fileInputStream.close();
			}
			try {
				List<Infrared> irs = null;
				int type = device.getDeviceType();
				switch (type) {
					case 6:// 电视
						irs = parseTvInfrareds(context, buffer, device);
						break;
					case 5:// 空调
						irs = parseAirInfrareds(context, buffer, device);
						break;
				}
				return irs;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解析字节码，拆分成小段byte[]，并保存于list
	 */
	public static List<byte[]> obtainFileInfrareds(byte[] buffer) throws Exception {
		// Returns an empty list, not null, for a null or empty buffer.
		List<byte[]> irs = new ArrayList<byte[]>();
		if (buffer != null) {
			if (buffer.length > 0) {
				int allLenght = buffer.length;
				int PKT_LEN;
				int position;
				int startPos = 0;
				do {
					position = startPos;
					PKT_LEN = checkPacketLength(StringUtil.byte2Int2(buffer, (position += 4)), startPos, allLenght);
					String inputByte ="";
					// Each packet is formatted as two-digit uppercase hex, e.g. byte 0x0A becomes
					// "0A", and then decoded by StringUtil.hexStringToBytes into the list element.
					for (int i = 0; i < PKT_LEN; i++) {
						String out = Integer.toHexString(buffer[startPos + i] & 0xFF).toUpperCase();
						if (out.length() == 1) {
							out = "0" + out;
						}
						inputByte = inputByte + out;
					}
					byte[] ir = StringUtil.hexStringToBytes(inputByte);
					irs.add(ir);
					startPos = startPos + PKT_LEN;
				} while (startPos < allLenght);

			}
		}
		return irs;
	}

	/**
	 * Accepts a length only when 0 < pktLen <= allLength - startPos: zero or less would stop
	 * startPos from advancing, and more would run past the buffer; e.g. with allLength 100 and
	 * startPos 80, 20 passes and 21 throws.
	 */
	private static int checkPacketLength(int pktLen, int startPos, int allLength) throws IOException {
		if (pktLen <= 0 || pktLen > allLength - startPos) {
			throw new IOException("Invalid packet length " + pktLen + " at " + startPos);
		}
		return pktLen;
	}
}
