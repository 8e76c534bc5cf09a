/*
 * Serializable record linking one scene to one device, with a delay and the command to send, keyed
 * by its own binding index plus scene and device indexes. Accessors store and return values as
 * given, except uid, which goes through AppTool.toUpper on each set and get.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.util.AppTool;

import java.io.Serializable;

public class SceneBind implements Serializable{
	/**序列*/
	private static final long serialVersionUID = 8557456052249156923L;
	//场景绑定索引
    private int scenebindIndex;
    //场景索引
    private int sceneIndex;
    //设备索引
    private int deviceIndex;
    //设备名
    private String deviceName;
    //延时时间
	private int delay;
	//设备id
    private int rfid;
    //指令集
    private String command;
    //网关UID
    private String uid;
	public int getScenebindIndex() {
		return scenebindIndex;
	}
	public void setScenebindIndex(int scenebindIndex) {
		this.scenebindIndex = scenebindIndex;
	}
	public int getSceneIndex() {
		return sceneIndex;
	}
	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
	}
	
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public int getRfid() {
		return rfid;
	}
	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getUid() {
		// The getter writes its normalized result back into the field, so even a uid restored by
		// deserialization is stored in normalized form after this call.
		return uid=AppTool.toUpper(uid);
	}
	public void setUid(String uid) {
		this.uid = AppTool.toUpper(uid);
	}
	@Override
	public String toString() {
		// Uses the raw uid field, so it may show a value never passed through getUid.
		return "SceneBind [scenebindIndex=" + scenebindIndex + ", sceneIndex="
				+ sceneIndex + ", deviceIndex=" + deviceIndex + ", deviceName="
				+ deviceName + ", delay=" + delay + ", rfid=" + rfid
				+ ", command=" + command + ", uid=" + uid + "]";
	}
}
