/*
 * Manages a directory named ir where infrared byte files are written and read, and turns
 * air-conditioner infrared bytes into a command string. initDir picks external storage when it is
 * mounted, otherwise the app's files directory, and stores the path in the static PATH_IR, which
 * every instance shares. getDir, getPath and getAllPath only concatenate onto PATH_IR, so before
 * any initDir call their results begin with the text null. saveFile and getFileInfrared call
 * initDir themselves, and getFileInfrared hands the whole file to
 * ParseCommand.obtainFileInfrareds.
 */
package com.zenlavex.irhost.infrared;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InfraredHelper {
	
	private static final String DIR_NAME="ir";
	/**
	 * Set only by initDir and read by every path method; it is recomputed on each initDir call.
	 */
	private static String PATH_IR;
	private static final String TAG = "InfraredHelper";
	
	public InfraredHelper() {
		super();
	}
	
	/**
	 * Because the location is decided anew on every call, a change in storage state between calls
	 * moves later reads and writes to the other directory.
	 */
	public void initDir(final Context context) {
		if(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)){//如果有内置卡，则下载到内置卡
			PATH_IR = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + DIR_NAME;
		}else{
			PATH_IR = context.getFilesDir().getAbsolutePath() + File.separator
					+ DIR_NAME;//不然存到手机上
		}

		File file = new File(PATH_IR);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	public static boolean checkFileExit(String filename){
		return false;
	}

	/**
	 * A null bytes argument throws NullPointerException at the length read, before anything is
	 * written.
	 */
	public void saveFile(final Context context, String name, byte[] bytes) {
		initDir(context);
		int byteLength=bytes.length;
		byte[] buf =new byte[byteLength];
		String inputByte="";
		int inputInt=0;
		for (int i = 0; i < buf.length; i++) {
			inputInt=bytes[i]&0xFF;
			inputByte+=Integer.toHexString(inputInt)+",";
			buf[i]=bytes[i];
		}
		
		try {
			// name is resolved inside PATH_IR; a name containing separators points into a
			// subdirectory, which is not created here.
			File myFile = new File(PATH_IR, name);
			if (!myFile.exists()) {
				myFile.createNewFile();
			}
			// Opening the stream truncates any existing file of the same name, so a save replaces
			// earlier content. IOExceptions are only printed, and the stream is closed either way.
			FileOutputStream fos = new FileOutputStream(myFile);
			try {
				fos.write(bytes);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getDir(final Context context) {
		return PATH_IR;
	}
	
	/**
	 * Appends only the last path segment of url; for a null or empty url the segment is null,
	 * giving a path ending in the text null.
	 */
	public String getPath(final Context context, String url) {
		return PATH_IR + File.separator + parseFileName(url);
	}
	
	public String getAllPath(final Context context, String name) {
		return PATH_IR + File.separator + name;
	}
	
	
	/**
	 * Returns the text after the last slash, for example "a/b/ir.bin" gives "ir.bin" and "a/b/"
	 * gives "b" because split drops trailing empty strings; "/" splits to an empty array and
	 * yields null.
	 */
	public static String parseFileName(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String fileName = null;
		String[] fileNames = url.split("/");

		if (fileNames != null && fileNames.length > 0) {
			int len = fileNames.length;
			fileName = fileNames[len - 1];
		}

		return fileName;

	}
	
	public static String parseFileName2(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String fileName = null;
		String[] fileNames = url.split("/");
		
		if (fileNames != null && fileNames.length > 0) {
			int len = fileNames.length;
			fileName = fileNames[len - 1];
			
			if (fileName != null && fileName.length() > 0) {
				// The first dot is used, so "remote.v2.bin" becomes "remote", and ".bin" becomes
				// an empty string.
				int index=fileName.indexOf(".");
				// strip the extension, if any
				if (index >= 0) {
					fileName=fileName.substring(0, index);
				}
			}
		}
		
		return fileName;
		
	}

	
	/**获取红外文件转换的红外码
	  * @param context
	  * @param filename
	  * @return
	  */
	public static List<byte[]> getFileInfrared(Context context,String filename) {
		// On a missing file, a read error or a parse failure the exceptions are printed and this
		// empty list is returned.
		List<byte[]> irs= new ArrayList<byte[]>();
		InfraredHelper ih=new InfraredHelper();
		ih.initDir(context);
		String dir = ih.getDir(context);
		try {
			File file = new File(dir, filename);
			FileInputStream fis;
			fis = new FileInputStream(file);
			byte[] buffer;
			try {
				// The buffer is sized by available() and filled by a single read, so the whole
				// file is expected to arrive in one call.
				buffer = new byte[fis.available()];
				fis.read(buffer);
			} finally {
				fis.close();
			}
			try {
				irs = ParseCommand
						.obtainFileInfrareds(buffer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return irs;
	}
	
	/**
	 * 根据红外码获取对应指令
	 * deviceTyp 设备类型
	 * 
	 */
	public static String getCommandByInfrared(byte[] infrared, int deviceTyp) {
		String command = null;

		// Null or empty input yields null, as does any device type other than 5.
		if (infrared == null || infrared.length <= 0) {
			return command;
		}

		
		switch (deviceTyp) {
		case 5: // air conditioner
			command = getAirCommandByInfrared(infrared);
			break;

		default:
			break;
		}

		return command;
	}

	/**
	 * 根据空调红外码获取对应指令
	 * @param infrared
	 * @return
	 */
	private static String getAirCommandByInfrared(byte[] infrared) {
		String command = null;

		// Fewer than 23 bytes gives null.
		if (infrared != null && infrared.length >= 23) {
			// bytes 18-22: power, mode, temperature, wind speed, wind swing
			int power = infrared[18]&0xFF;
			int mode = infrared[19]&0xFF;
			int temp = infrared[20]&0xFF;
			int speed = infrared[21]&0xFF;
			int scanWind = infrared[22]&0xFF;
			// Fields are joined as decimal numbers with no separators, and temperature goes last
			// although it is read third; power 1, mode 0, temp 26, speed 2, swing 0 gives
			// "2102026", and since values may have several digits, the fields are not fixed width.
			command = "2"+power+mode+speed+scanWind+temp;
		}

		return command;
	}
}
