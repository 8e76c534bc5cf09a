/*
 * Maps numeric codes to drawable resource ids through two public static HashMaps that are filled
 * when the class loads. defaultMap is keyed by numbers that equal the Device_* constants in
 * decimal, plus -1 and 255. customMap is keyed 1 to 15, the values of the Icon_* constants. For a
 * code with no entry, such as 2 to 4 or 7 in defaultMap, get returns null, so callers have to
 * handle the gaps.
 */
package com.zenlavex.irhost.bo;

import com.zenlavex.irhost.R;

import java.util.HashMap;

public class Icon {
	public static final int Icon_Allone = 1;
	public static final int Icon_Socket = 2;
	public static final int Icon_Audio = 3;
	public static final int Icon_Light = 4;
	public static final int Icon_Apple = 5;
	public static final int Icon_Mi = 6;
	public static final int Icon_Air = 7;
	public static final int Icon_Switch = 8;
	public static final int Icon_TV = 9;
	public static final int Icon_TGD = 10;
	public static final int Icon_RF = 11;
	public static final int Icon_JDH = 12;
	public static final int Icon_DVD = 13;
	public static final int Icon_Kepler = 14;
	public static final int Icon_Curtain = 15;
	/**
	 * Uses double-brace initialization: an anonymous HashMap subclass whose instance initializer
	 * runs the put calls, so the map is already filled when the field is assigned. The field is
	 * public and mutable, so any code can change or replace it.
	 */
	public static HashMap<Integer, Integer> defaultMap = new HashMap<Integer, Integer>(){
	{
	    // -1 and 255 lie outside the Device_* values; they select the socket icon and the
	    // universal icon.
	    put(new Integer(-1), new Integer(R.drawable.icon_socket));//插座

	    
	    put(new Integer(255), new Integer(R.drawable.icon_allone));//万能

	    // Keys 0 (Device_TGD) and 1 (Device_Light) share the same light drawable.
	    put(new Integer(0), new Integer(R.drawable.icon_light));//吸灯（退格灯）
	    put(new Integer(1), new Integer(R.drawable.icon_light));//灯

	    put(new Integer(5), new Integer(R.drawable.icon_air_condition));//空调
	    put(new Integer(6), new Integer(R.drawable.icon_tv));//电视

	    put(new Integer(8), new Integer(R.drawable.icon_curtain_normal));//窗帘

	    put(new Integer(16), new Integer(R.drawable.icon_tongyonghongwai));//通用
	    put(new Integer(17), new Integer(R.drawable.icon_audio));//音响
	    put(new Integer(18), new Integer(R.drawable.icon_jidinghe_normal));//机顶盒
	    put(new Integer(19), new Integer(R.drawable.icon_dvd_normal));//dvd
	    put(new Integer(20), new Integer(R.drawable.icon_mi));//mi
	    put(new Integer(21), new Integer(R.drawable.icon_appletv));//appletv

	    put(new Integer(22), new Integer(R.drawable.icon_switch));//开关
	    
	    
		}};
		
		/**
		 * Keys match the Icon_* constants: Icon_Kepler (14) yields icon_kelper and Icon_Curtain
		 * (15) yields icon_curtain_normal. Keys 4 and 10 both yield icon_light, so Icon_Light and
		 * Icon_TGD draw the same.
		 */
		public static HashMap<Integer,Integer> customMap = new HashMap<Integer,Integer>(){
		{
			 //自定义图标 ,对应图标表
			put(new Integer(1),new Integer(R.drawable.icon_allone)); //万能
			
			put(new Integer(2),new Integer(R.drawable.icon_socket)); //插座
			put(new Integer(3),new Integer(R.drawable.icon_audio));//音响
			put(new Integer(4),new Integer(R.drawable.icon_light));//灯
			put(new Integer(5),new Integer(R.drawable.icon_appletv));//appletv
			put(new Integer(6),new Integer(R.drawable.icon_mi));//mi
			put(new Integer(7),new Integer(R.drawable.icon_air_condition));//空调
			put(new Integer(8),new Integer(R.drawable.icon_switch));//开关
			put(new Integer(9),new Integer(R.drawable.icon_tv));//电视
			put(new Integer(10),new Integer(R.drawable.icon_light));//灯
			put(new Integer(11),new Integer(R.drawable.icon_tongyonghongwai));//通用红外
			put(new Integer(12),new Integer(R.drawable.icon_jidinghe_normal));//机顶盒
			put(new Integer(13),new Integer(R.drawable.icon_dvd_normal));//dvd
			put(new Integer(14),new Integer(R.drawable.icon_kelper));
			put(new Integer(15),new Integer(R.drawable.icon_curtain_normal));//窗帘
		}};
}
