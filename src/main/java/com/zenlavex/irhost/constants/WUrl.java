/*
 * Fixed service URLs plus two builders that assemble query and download URLs from caller values.
 */
package com.zenlavex.irhost.constants;

import com.zenlavex.irhost.util.StringUtil;

public class WUrl {

	public static final String RECOVERY = "http://service.example/jsp/getBackup.jsp";//恢复网关

	public static final String SERVER_HOST_LIST = "http://service.example/getHostList?source=WiWo";
	public static final String SERVER_HOST = "http://service.example/getHost";
	public static final String URL_BACKUP = "http://service.example/jsp/backup.jsp";//服务器备份网关
	public static final String URL_DELETE = "http://service.example/jsp/delBackup.jsp";//服务器删除备份
	public static final String URL_OBTAIN_BACKUPS = "http://service.example/jsp/getBackupList.jsp";//服务器获取备份列表

	/**
	 * Joins country and city into the query as given, with no encoding; ("CN", "Shenzhen") ends in
	 * ?country=CN&city=Shenzhen.
	 */
	public static String getCityPlaceIdURL(String country,String city){
		StringBuilder urBuilder = new StringBuilder();
		urBuilder.append("http://service.example/getPlaceId?country=");
		urBuilder.append(country);
		urBuilder.append("&city=");
		urBuilder.append(city);
		return urBuilder.toString();
	}
	
	
	/**
	 * Returns null for an empty name or a deviceType other than 5 or 6. A name without ".db" gets
	 * it appended; for type 6 a name lacking "TV_" anywhere gets it prefixed, so ("Sony", 6)
	 * becomes TV_Sony.db under the tv folder.
	 */
	public static String getLoadIrURLByFileName(String fileName ,int deviceType){
		if(!StringUtil.isEmpty(fileName)){
			if(fileName.indexOf(".db")<0){
				fileName= fileName+".db";
			}
			if(deviceType ==5){
				return "http://service.example/irCode/"+fileName;
			}else if(deviceType == 6){
				if(fileName.indexOf("TV_")>=0){
					return "http://service.example/irCode/tv/"+fileName;
				}else{
					return "http://service.example/irCode/tv/TV_"+fileName;
				}

			}
		}
		return null;
	}
}
