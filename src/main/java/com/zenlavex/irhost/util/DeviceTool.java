/*
 * Helpers for device records: converting a Gateway to a Device, mapping numeric device types to IR
 * types, cloud-library support and localized labels, checking user-entered names, and dropping a
 * device's entries from MinaService's static maps. The type codes tie together: 5, 6 and 18 are
 * the only types with an IR type, 5 and 6 also report a cloud IR library, and -1 and 255 are the
 * types gateway2Device assigns.
 */
package com.zenlavex.irhost.util;

import android.content.Context;
import android.widget.Toast;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.mina.MinaService;

public class DeviceTool {
	
	private static final String TAG = "DeviceTool";
	
    /**
     * Gateway转换成Device
     */
    public static Device gateway2Device(Gateway gateway) {
        Device device;
        if (gateway == null) {
            device = null;
        } else {
            // Only uid, rfid, name and model are copied; the device type depends on
            // AppTool.obtainProduct.
            device = new Device();
            device.setUid(gateway.getUid());
            device.setRfid(gateway.getRfid());
            device.setName(gateway.getName());
            device.setModel(gateway.getModel());
            int pro = AppTool.obtainProduct(gateway.getModel());
            // Product 0 becomes type -1 and 1 becomes 255; any other value leaves the type unset.
            if (pro == 0) {
                device.setDeviceType(-1);
            } else if (pro == 1) {
                device.setDeviceType(255);
            }
        }
        return device;
    }

    public static int deviceType2IrType(int deviceType) {
        // Types 5, 6 and 18 map to IR types 0, 1 and 2; everything else gives -1.
        int irType = -1;
        switch (deviceType) {
        case 5:
            irType = 0;
            break;
        case 6:
            irType = 1;
            break;
        case 18:
            irType = 2;
            break;
        default:
            break;
        }
        return irType;
    }
    public static void deleteDevice(String uid) {
        // Either static map may be null, and it is skipped in that case.
        if (MinaService.timeMap != null) {
            MinaService.timeMap.remove(uid);
        }
        if (MinaService.ipsMap != null) {
            MinaService.ipsMap.remove(uid);
        }
    }
    
    public static boolean checkName(Context context, String newName, String oldName) {
        boolean temp = true;
        if (newName == null) {
            ToastUtil.showToast(context, R.string.outletName_null);
            temp = false;
        } else if (StringUtil.isBlank(newName)) {
            ToastUtil.show(context, R.string.name_contain_blank, Toast.LENGTH_LONG);
            temp = false;
        } else {
            // An unchanged name returns false with no toast, so callers can skip saving.
            if (newName.equals(oldName)) {
                return false;
            }
            
            int len;
            try {
                // GBK length counts a Chinese character as 2 bytes, so the 16-byte limit allows 16
                // ASCII or 8 Chinese characters; the default charset is used if GBK fails.
                len = newName.getBytes("GBK").length;
            } catch (Exception e) {
                len = newName.getBytes().length;
            }
            if (newName.equals("")) {
                ToastUtil.showToast(context, R.string.outletName_null);
                temp = false;
            } else if (len > 16) {
                ToastUtil.showToast(context, R.string.outletNameLen_tooLong_error);
                temp = false;
            } else if (StringUtil.checkInvalidChars(newName) != 0 || !StringUtil.isConSpeCharacters(newName)) {
                ToastUtil.showToast(context, R.string.outletNameillegal_error);
                temp = false;
            }
        }
        return temp;
    }

    /**
     * 判断设备是否有云端红外码库
     */
    public static boolean hasCloudInfraredLib(int deviceType) {
        // Only types 5 and 6 report a cloud library; type 18 has an IR type but returns false
        // here.
        switch (deviceType) {
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    public static String getTypeName(Context context, int type) {
    	// Types with no case return null, so callers must handle a missing label.
    	String name = null;
    	switch (type) {
		case -1:
			name = context.getString(R.string.new_socket);
			break;
		case 0:
			name = context.getString(R.string.new_tgd);
			break;
		case 1:
			name = context.getString(R.string.new_light);
			break;
		case 5:
			name = context.getString(R.string.new_air);
			break;
		case 6:
			name = context.getString(R.string.new_tv);
			break;
		case 8:
			name = context.getString(R.string.new_curtain);
			break;
		case 16:
			name = context.getString(R.string.new_if);
			break;
		case 17:
			name = context.getString(R.string.new_audio);
			break;
		case 18:
			name = context.getString(R.string.new_stb);
			break;
		case 19:
			name = context.getString(R.string.new_dvd);
			break;
		case 20:
			name = context.getString(R.string.new_mi);
			break;
		case 21:
			name = context.getString(R.string.new_apple);
			break;
		case 22:
			name = context.getString(R.string.new_switch);
			break;
		case 255:
			name = context.getString(R.string.new_allone);
			break;
		default:
			break;
		}
    	return name;
    }
}
