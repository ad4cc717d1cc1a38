/*
 * Three RSSI sensitivity levels, each with a signed adjustment: LOW -6, NORMAL 0, HIGH 6.
 */
package com.assaabloy.mobilekeys.api.ble;

public enum RssiSensitivity {
	LOW(-6),
	NORMAL(0),
	HIGH(6);
	
	private int value;
	
	private RssiSensitivity(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
