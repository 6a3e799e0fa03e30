/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not rebuilt here): keeps
 * the options the app sets; LocationClient reads whether GPS is wanted.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	String mAddrType;
	String mCoorType;
	boolean mOpenGps;
	String mProdName;
	LocationMode mLocationMode;

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setProdName(String prodName) {
		mProdName = prodName;
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}
}
