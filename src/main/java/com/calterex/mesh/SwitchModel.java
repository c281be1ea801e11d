package com.calterex.mesh;

/**
 * Wrapper class to contain software attributes and methods specific to the Switch
 */
public final class SwitchModel {
	
	/**
	 * The Model Number for this device.
	 */
	public static final int MODEL_NUMBER = 0x0015;

}
