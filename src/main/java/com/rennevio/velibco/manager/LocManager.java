package com.rennevio.velibco.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** Garde la dernière position connue, alimentée par les mises à jour de {@link LocationManager}. */
public class LocManager {

	/** Dernière position connue, ou null */
	private static Location location;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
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

	/**
	 * Démarre le suivi de la position (ACCESS_FINE_LOCATION accordée)
	 */
	@SuppressWarnings("MissingPermission")
	public static void start(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			location = last;
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, listener);
	}

	/**
	 * @return La dernière position connue, ou null
	 */
	public static Location getLocation() {
		return location;
	}
}
