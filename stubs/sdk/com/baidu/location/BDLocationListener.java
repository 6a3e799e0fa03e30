/*
 * Stand-in for the Baidu location SDK's listener interface (the SDK is not rebuilt here).
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
