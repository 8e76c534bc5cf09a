/*
 * Maps seven fixed command strings to fixed byte sequences and returns them through the static
 * getCode. Each private builder holds its sequence as an int literal array and copies it, element
 * by element with a narrowing cast, into a new byte array. Every call therefore returns a fresh
 * array that a caller may change without affecting later calls. No state is kept between calls,
 * and the constructor does nothing.
 */
package com.zenlavex.irhost.infrared;

public class AppleTvCode {
	
	/**
	 * Instances hold no fields, so creating one is never needed; all lookups go through the static
	 * getCode.
	 */
	public AppleTvCode(){
		
	}

	/**
	 * Chooses a builder by exact string comparison against seven keys and returns that builder's
	 * newly built array, or null when nothing matches.
	 */
	public static byte[] getCode(String cmd){
		byte[] codes=null;
		// Null or empty input yields null rather than an empty array, so callers must null-check
		// the result before reading its length.
		if(cmd==null||cmd.length()==0){
			return codes;
		}
		// equals is exact and case-sensitive, so a key with surrounding spaces or extra digits,
		// such as "350000 ", falls through every branch.
		if(cmd.equals("350000")){
			codes=getUpCode();
		}else if(cmd.equals("350001")){
			codes=getDownCode();
		}else if(cmd.equals("350002")){
			codes=getLeftCode();
		}else if(cmd.equals("350003")){
			codes=getRightCode();
		}else if(cmd.equals("350004")){
			codes=getConfirmCode();
		}else if(cmd.equals("350005")){
			codes=getMenuCode();
		}else if(cmd.equals("350006")){
			codes=getPlay_pauseCode();
		}
		
		// Still null here if no branch matched, the same result as for null or empty input.
		return codes;
	}

	/**
	 * Builds the sequence for the "350000" key; the literal is recreated on each call, so no
	 * shared array can be altered by a caller.
	 */
	private static byte[] getUpCode(){
		int[] up_=new int[]{ 0, 0, 0, 0,-96, 0, 0, 0, 0, 0, 0, 0, 0, 0,-112, 0,-56, 35,-43, 17, 19, 2, 79, 2, 18, 2,
								-81, 6, 19, 2,-83, 6, 20, 2,-82, 6, 30, 2, 69, 2, 18, 2,-82, 6, 21, 2,-83, 6, 20, 2,
								-75, 6, 13, 2,-82, 6, 20, 2,-84, 6, 20, 2,-82, 6, 20, 2, 77, 2, 21, 2, 78, 2, 18, 2,
								79, 2, 19, 2, 78, 2, 19, 2,-82, 6, 20, 2, 78, 2, 19, 2,-79, 6, 16, 2, 78, 2, 19, 2,
								-82, 6, 19, 2, 79, 2, 18, 2, 79, 2, 20, 2, 77, 2, 19, 2, 78, 2, 19, 2,-82, 6, 19, 2,
								-80, 6, 19, 2, 78, 2, 19, 2,-82, 6, 21, 2, 77, 2, 19, 2, 78, 2, 19, 2, 79, 2, 19, 2, 
								95, 2, 20, 2, 0,-95,-68, 35,-12, 8, 22, 2, 0, 0};
		// The target array has the same length and order as the literal, so the byte at index i is
		// the cast of element i.
		byte[] up=new byte[up_.length];
		for (int i = 0; i < up_.length; i++) {
			// The cast keeps only the low 8 bits of the int; a value outside -128..127 would wrap,
			// for example 160 would be stored as -96.
			up[i]=(byte) up_[i];
		}
		return up;
	}

	/**
	 * Builds the sequence for the "350001" key, using the same literal-then-cast copy as
	 * getUpCode.
	 */
	private static byte[] getDownCode(){
		int[] down_=new int[]{ 0, 0, 0, 0,-96, 0, 0, 0, 0, 0, 0, 0, 0, 0,-112, 0,-90, 35, 0, 18,-23, 1, 121, 2,-23, 1,
								-40, 6,-23, 1,-40, 6,-23, 1,-39, 6,-23, 1, 121, 2,-23, 1,-39, 6,-24, 1,-39, 6,-23, 1,
								-40, 6,-23, 1,-40, 6,-22, 1,-40, 6,-23, 1,-39, 6,-23, 1, 121, 2,-24, 1, 121, 2,-24, 1,
								122, 2,-24, 1, 121, 2,-24, 1,-39, 6,-23, 1, 121, 2,-24, 1, 121, 2,-23, 1,-39, 6,-24, 1,
								-39, 6,-23, 1, 121, 2,-24, 1, 121, 2,-23, 1, 123, 2,-26, 1, 121, 2,-25, 1,-39, 6,-23, 1,
								-40, 6,-23, 1, 122, 2,-24, 1,-40, 6,-23, 1, 122, 2,-24, 1, 121, 2,-22, 1, 119, 2,-23, 1,
								-118, 2,-24, 1, 46,-95,125, 35, 33, 9,-24, 1, 0, 0};
		byte[] down=new byte[down_.length];
		for (int i = 0; i < down_.length; i++) {
			down[i]=(byte) down_[i];
		}
		return down;
	}

	/**
	 * Builds the sequence for the "350002" key; copying follows the same pattern, one cast per
	 * element.
	 */
	private static byte[] getLeftCode(){
		int[] left_=new int[]{ 0, 0, 0, 0,-96, 0, 0, 0, 0, 0, 0, 0, 0, 0,-112, 0,-119, 35,-4, 17,-23, 1, 121, 2,-24, 1,
								-40, 6,-23, 1,-39, 6,-23, 1,-40, 6,-23, 1, 122, 2,-24, 1,-39, 6,-23, 1,-40, 6,-23, 1,
								-40, 6,-23, 1,-40, 6,-23, 1,-39, 6,-23, 1,-39, 6,-24, 1, 122, 2,-24, 1, 121, 2,-23, 1,
								121, 2,-24, 1, 121, 2,-23, 1,-34, 6,-29, 1,-40, 6,-26, 1,-124, 2, -24, 1, 122, 2,-24, 1,
								-40, 6,-23, 1, 121, 2,-24, 1, 122, 2,-24, 1, 121, 2,-24, 1, 121, 2,-23, 1,-40, 6,-23, 1,
								-40, 6,-23, 1, 121, 2,-23, 1,-40, 6,-23, 1, 122, 2,-24, 1, 121, 2,-24, 1, 121, 2,-24, 1,
								-118, 2,-24, 1, 38,-95,-114, 35, 33, 9,-24, 1, 0, 0};
		byte[] left=new byte[left_.length];
		for (int i = 0; i < left_.length; i++) {
			left[i]=(byte) left_[i];
		}
		return left;
	}

	/**
	 * Builds the sequence for the "350003" key; the result is a new array on every call.
	 */
	private static byte[] getRightCode(){
		int[] right_=new int[]{ 0, 0, 0, 0,-96, 0, 0, 0, 0, 0, 0, 0, 0, 0,-112, 0,-98, 35,-1, 17,-23, 1, 121, 2,-24, 1,
								-40, 6,-22, 1,-40, 6,-23, 1,-40, 6,-23, 1, 121, 2,-24, 1,-40, 6,-23, 1,-39, 6,-23, 1,
								-39, 6,-23, 1,-40, 6,-22, 1,-41, 6,-22, 1,-40, 6,-23, 1, 121, 2,-23, 1, 121, 2,-24, 1,
								121, 2,-23, 1, 121, 2,-24, 1,-39, 6,-24, 1, 121, 2,-23, 1,-28, 6,-35, 1,-40, 6,-23, 1,
								121, 2,-24, 1, 121, 2,-24, 1, 122, 2,-24, 1, 121, 2,-11, 1, 108, 2,-24, 1,-39, 6,-23, 1,
								-28, 6,-34, 1, 121, 2,-24, 1,-39, 6,-23, 1, 121, 2, 2, 2, 96, 2,-1, 1, 98, 2,-25, 1,
								-117, 2,-24, 1, 13,-95,-88, 35, 9, 9,-24, 1, 0, 0};
		byte[] right=new byte[right_.length];
		for (int i = 0; i < right_.length; i++) {
			right[i]=(byte) right_[i];
		}
		return right;
	}

	/**
	 * Builds the sequence for the "350004" key; its literal is longer than the directional ones,
	 * but the copy loop is driven by its length, so no size is hard-coded.
	 */
	private static byte[] getConfirmCode(){
		int[] confirm_=new int[]{ 0, 0, 0, 0, 32, 1, 0, 0, 0, 0, 0, 0, 0, 0, 16, 1,-81, 35,-18, 17,-23, 1, 122, 2,-24, 1,
								-39, 6,-22, 1,-40, 6,-22, 1,-39, 6,-23, 1, 122, 2,-23, 1,-39, 6,-23, 1,-39, 6,-23, 1,
								-39, 6,-23, 1,-38, 6,-23, 1,-39, 6,-23, 1,-35, 6,-26, 1, 121, 2,-23, 1, 121, 2,-23, 1,
								121, 2,-23, 1, 121, 2,-23, 1,-40, 6,-23, 1, 122, 2,-24, 1, 122, 2,-22, 1,-40, 6,-23, 1,
								-39, 6,-23, 1,-39, 6,-23, 1, 122, 2,-24, 1,-39, 6,-23, 1, 122, 2,-24, 1,-39, 6,-23, 1,
								-39, 6,-23, 1, 122, 2,-24, 1,-39, 6,-23, 1, 121, 2,-23, 1, 121, 2,-23, 1, 121, 2,
								-23, 1,-119, 2,-23, 1,-29,-104,-111, 35,-1, 17,-23, 1, 121, 2,-23, 1,-39, 6,-24, 1,
								-39, 6,-23, 1,-39, 6,-23, 1, 121, 2,-24, 1,-39, 6,-23, 1,-39, 6,-18, 1,-45, 6,-23, 1,
								-39, 6,-23, 1,-39, 6,-23, 1,-39, 6,-23, 1, 121, 2,-23, 1, 121, 2,-24, 1, 121, 2,-23, 1,
								122, 2,-24, 1,-39, 6,-23, 1,-39, 6,-23, 1, 121, 2,-24, 1,-39, 6,-23, 1, 121, 2,-24, 1,
								122, 2,-24, 1, 121, 2,-24, 1, 121, 2,-24, 1, 121, 2,-23, 1,-39, 6,-24, 1,-39, 6,-23, 1,
								122, 2,-24, 1,-31, 6,-31, 1, 121, 2,-24, 1, 122, 2,-24, 1, 121, 2,-23, 1,-119, 2,-24, 1, 
								0, 0};
		byte[] confirm=new byte[confirm_.length];
		for (int i = 0; i < confirm_.length; i++) {
			confirm[i]=(byte) confirm_[i];
		}
		return confirm;
	}

	/**
	 * Builds the sequence for the "350005" key with the same length-driven copy.
	 */
	private static byte[] getMenuCode(){
		int[]menu_=new int[]{ 0, 0, 0, 0,-104, 0, 0, 0, 0, 0, 0, 0, 0, 0,-120, 0,-128, 35,-2, 17,-23, 1, 121, 2,-24, 1,
								-40, 6,-23, 1,-39, 6,-24, 1,-40, 6,-23, 1, 122, 2,-24, 1,-43, 6,-23, 1,-40, 6,-23, 1,
								-37, 6,-26, 1,-39, 6,-23, 1,-39, 6,-23, 1,-39, 6,-12, 1, 110, 2,-24, 1, 121, 2,-23, 1,
								121, 2,-24, 1, 122, 2,-24, 1,-39, 6,-23, 1,-40, 6,-23, 1,-39, 6,-23, 1, 121, 2,-24, 1,
								121, 2,-23, 1, 121, 2,-22, 1, 119, 2,-23, 1, 121, 2,-24, 1, 121, 2,-23, 1,-40, 6,-23, 1,
								-35, 6,-26, 1, 121, 2,-24, 1,-39, 6,-23, 1, 121, 2,-24, 1, 121, 2,-24, 1, 121, 2,-19, 1,
								-123, 2,-23, 1, 0, 0};
		byte[] menu=new byte[menu_.length];
		for (int i = 0; i < menu_.length; i++) {
			menu[i]=(byte) menu_[i];
		}
		return menu;
	}

	/**
	 * Builds the sequence for the "350006" key, the last branch in getCode.
	 */
	private static byte[] getPlay_pauseCode(){
		int[] play_pause_=new int[]{ 0, 0, 0, 0, 32, 1, 0, 0, 0, 0, 0, 0, 0, 0, 16, 1,-97, 35, 1, 18,-24, 1, 122, 2,-25, 1,
									-38, 6,-24, 1,-39, 6,-24, 1,-39, 6, 2, 2, 96, 2,-24, 1,-39, 6,-24, 1,-39, 6,-24, 1,-38, 6,
									-24, 1,-39, 6,-23, 1,-39, 6,-24, 1,-38, 6,-25, 1, 122, 2,-24, 1, 122, 2, 0, 2, 97, 2,-24, 1,
									-119, 2,-40, 1,-38, 6,-24, 1,-38, 6,-24, 1,-39, 6,-24, 1,-38, 6,-24, 1,-39, 6,-23, 1,-39, 6,
									-23, 1, 121, 2,-24, 1,-39, 6, 1, 2, 96, 2,-23, 1,-40, 6,-22, 1,-40, 6,-23, 1, 122, 2,-24, 1,
									-39, 6,-23, 1, 121, 2,-24, 1, 121, 2,-23, 1, 121, 2,-24, 1,-118, 2,-24, 1,-29,-113,-112, 35,
									-1, 17,-23, 1, 121, 2,-24, 1,-39, 6,-23, 1,-39, 6,-15, 1,-47, 6,-23, 1, 121, 2,-23, 1,-29, 6,
									-33, 1,-40, 6,-23, 1,-39, 6,-23, 1,-40, 6,-23, 1,-40, 6,-23, 1,-39, 6,-24, 1, 121, 2,-23, 1,
									121, 2,-24, 1, 121, 2,-24, 1, 121, 2,-25, 1,-39, 6,-24, 1,-39, 6,-23, 1, 121, 2,-24, 1,-39, 6,
									1, 2, 97, 2,-25, 1, 122, 2,-23, 1, 120, 2,-1, 1, 98, 2, 1, 2, 97, 2,-25, 1,-39, 6, 2, 2,-64, 6,
									2, 2, 96, 2, 2, 2,-65, 6, 3, 2, 95, 2, 3, 2, 95, 2, 2, 2, 96, 2, 2, 2,112, 2, 23, 2, 0, 0};
		
		byte[] play_pause=new byte[play_pause_.length];
		for (int i = 0; i < play_pause_.length; i++) {
			play_pause[i]=(byte) play_pause_[i];
		}
		return play_pause;
	}

}
