// Stand-in for the AMap location SDK's AMapLocationClient, replacing the closed-source
// com.amap.api.location library: a device stand-in that reads the platform's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Reports the platform's newest last known location to the listener (on the main thread); when
 * none is known yet it waits for the first update of the platform's providers. With
 * setOnceLocation(true) it stops after one fix.
 */
public class AMapLocationClient {

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AMapLocationClientOption mOption = new AMapLocationClientOption();
	private AMapLocationListener mListener;
	private boolean mStarted;

	private final LocationListener mPlatformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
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

	public AMapLocationClient(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void startLocation() {
		mStarted = true;
		final Location last = lastKnownLocation();
		if (last != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					report(last);
				}
			});
			if (mOption.isOnceLocation()) {
				return;
			}
		}
		requestUpdates();
	}

	public void stopLocation() {
		mStarted = false;
		try {
			mLocationManager.removeUpdates(mPlatformListener);
		} catch (RuntimeException e) {
			// no updates were registered
		}
	}

	private void report(Location location) {
		if (!mStarted || location == null) {
			return;
		}
		if (mOption.isOnceLocation()) {
			stopLocation();
		}
		if (mListener != null) {
			mListener.onLocationChanged(new AMapLocation(location));
		}
	}

	private Location lastKnownLocation() {
		Location best = null;
		try {
			List<String> providers = mLocationManager.getAllProviders();
			for (String provider : providers) {
				Location l = mLocationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	private void requestUpdates() {
		try {
			for (String provider : mLocationManager.getAllProviders()) {
				if (mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, 2000, 0, mPlatformListener,
							Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			mStarted = false;
		}
	}
}
