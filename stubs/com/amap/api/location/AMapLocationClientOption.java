// Stand-in for the AMap location SDK's AMapLocationClientOption, replacing the closed-source
// com.amap.api.location library: the options the app sets on its location client.
package com.amap.api.location;

/**
 * Location request options: accuracy mode, one fix only, and whether an address is wanted.
 */
public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	private boolean onceLocation = false;
	private boolean needAddress = true;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		this.locationMode = mode;
		return this;
	}

	public AMapLocationMode getLocationMode() {
		return locationMode;
	}

	public AMapLocationClientOption setOnceLocation(boolean once) {
		this.onceLocation = once;
		return this;
	}

	public boolean isOnceLocation() {
		return onceLocation;
	}

	/** The stand-in has no geocoder: the flag is kept, fixes carry coordinates only. */
	public AMapLocationClientOption setNeedAddress(boolean need) {
		this.needAddress = need;
		return this;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}
}
