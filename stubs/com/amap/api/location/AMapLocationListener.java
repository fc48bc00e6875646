// Stand-in for the AMap location SDK's AMapLocationListener, replacing the closed-source
// com.amap.api.location library.
package com.amap.api.location;

/**
 * Receives the fixes of an {@link AMapLocationClient}.
 */
public interface AMapLocationListener {

	void onLocationChanged(AMapLocation amapLocation);
}
