/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not rebuilt here): LocationClient
 * reads whether GPS is wanted; the other options are taken and not used.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean mOpenGps;

	// address type, coordinate type, product name and mode change nothing in the stand-in
	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setProdName(String prodName) {
	}

	public void setLocationMode(LocationMode mode) {
	}
}
