/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK and its location service are not
 * rebuilt here): it hands on to Android's LocationManager and reports one fix per start() to the
 * registered listeners, as the SDK does without a scan span, a GPS fix as type 61 and a network
 * fix as type 161; stop() ends a start that has had no fix yet. Coordinates are passed on as the
 * device gives them; no conversion to Baidu's coordinate system is made.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager mLocationManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocationManager.removeUpdates(this);
			int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
			BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), type);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(fix);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		String provider = mOption.mOpenGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		mLocationManager.removeUpdates(mLocationListener);
	}
}
