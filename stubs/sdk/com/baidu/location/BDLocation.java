/*
 * Stand-in for the Baidu location SDK's BDLocation (the SDK is not rebuilt here): one fix with its
 * latitude, longitude and location type (61 for a GPS fix, 161 for a network fix).
 */
package com.baidu.location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final int mLocType;

	public BDLocation(double latitude, double longitude, int locType) {
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLocType() {
		return mLocType;
	}
}
