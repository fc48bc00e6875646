// Stand-in for the AMap location SDK's AMapLocation, replacing the closed-source com.amap.api.location
// library: a position fix as the platform's LocationManager reports it.
package com.amap.api.location;

import android.location.Location;

/**
 * A position fix handed to {@link AMapLocationListener}; carries the platform fix's values.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
