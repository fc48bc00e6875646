// Stand-in for the AMap maps SDK's AMapUtils, replacing the closed-source com.amap.api.maps library.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

/**
 * Map helpers.
 */
public class AMapUtils {

	/**
	 * The straight-line (geodesic) distance in metres between two points, as the platform's
	 * Location.distanceBetween computes it on the WGS84 ellipsoid.
	 */
	public static float calculateLineDistance(LatLng from, LatLng to) {
		float[] result = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
		return result[0];
	}
}
