package com.velnodor;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The device's location from the GPS and network providers: the newest known fix, kept up to date
 * while the service runs.
 */
class GPSTracker implements LocationListener {

    private static final long MIN_TIME = 60000; //ms between updates
    private static final float MIN_DISTANCE = 10; //m between updates
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private Location location;
    private double latitude;
    private double longitude;

    GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                }
            }
        } catch (SecurityException e) {
            //location permission refused: only the last known fixes are used
        }
        getLocation();
    }

    //true when a location provider is on and a fix is known
    boolean canGetLocation() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                && getLocation() != null;
    }

    //takes the newest fix that the providers know
    Location getLocation() {
        try {
            for (String provider : PROVIDERS) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (location == null || fix.getTime() > location.getTime())) {
                    onLocationChanged(fix);
                }
            }
        } catch (SecurityException e) {
            //location permission refused
        }
        return location;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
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
}
