/*
 * A serializable record of an id, a label and a time string, with toString listing all three.
 */
package com.zenlavex.irhost.data;

import java.io.Serializable;

public class RecoveryInfo implements Serializable{

	private static final long serialVersionUID = 5785582551494297007L;
	public int Id;
	public String Label;
	public String Time;
	
	@Override
	public String toString() {
		return "RecoveryInfo [Id=" + Id + ", Label=" + Label + ", Time="
				+ Time + "]";
	}
	
}
