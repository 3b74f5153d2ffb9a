/*
 * Keeps the current city in the "config" preferences under location. onCreate asks the network
 * provider for updates at most every 60 s or 1000 m. Geocoder turns each fix into an address whose
 * locality is stored, and onDestroy stops the updates. The service is only started, never bound.
 */
package it.cloud.dami.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位：把所在城市写入配置的 location，开直播时用
 */
public class LocationService extends Service implements LocationListener {
    LocationManager locationManager;
    Geocoder geocoder;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Locale.CHINA asks Geocoder for place names in Chinese.
        geocoder = new Geocoder(this, Locale.CHINA);
        try {
            // A missing permission or provider is printed, and the service stays up without
            // receiving updates.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, this);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Only a non-null locality is written, so a failed or empty lookup keeps the previous
            // city.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                getSharedPreferences("config", MODE_PRIVATE).edit().putString("location", addresses.get(0).getLocality()).commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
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

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
