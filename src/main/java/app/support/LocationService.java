/*
 * Tracks the device position for the given context. The constructor records which providers are on
 * and registers for updates, trying the network provider first and the GPS provider only if no
 * network fix was known. It seeds the coordinates from a last known fix. Later fixes arrive
 * through onLocationChanged until stopUpdates removes the listener.
 */
package app.support;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationService extends Service implements LocationListener {
    public final Context context;
    /**
     * The latest fix and its coordinates; latitude and longitude stay 0.0 until a fix is known or
     * reported.
     */
    public Location lastLocation;
    public double latitude;
    public double longitude;
    public LocationManager locationManager;
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;
    /**
     * True when either provider was on at construction, even before any fix arrives.
     */
    public boolean locationAvailable = false;

    public LocationService(Context context) {
        this.context = context;
        try {
            this.locationManager = (LocationManager) context.getSystemService("location");
            boolean gpsProviderEnabled = this.locationManager.isProviderEnabled("gps");
            this.gpsEnabled = gpsProviderEnabled;
            boolean networkProviderEnabled = this.locationManager.isProviderEnabled("network");
            this.networkEnabled = networkProviderEnabled;
            if (gpsProviderEnabled || networkProviderEnabled) {
                this.locationAvailable = true;
                if (networkProviderEnabled) {
                    // Asks for updates no more often than every 300000 ms (five minutes) and only
                    // after 50 metres of movement.
                    this.locationManager.requestLocationUpdates("network", 300000, 50.0f, this);
                    Log.d("Network", "Network");
                    if (this.locationManager != null) {
                        Location lastKnownLocation = this.locationManager.getLastKnownLocation("network");
                        this.lastLocation = lastKnownLocation;
                        if (lastKnownLocation != null) {
                            this.latitude = lastKnownLocation.getLatitude();
                            this.longitude = this.lastLocation.getLongitude();
                        }
                    }
                }
                // Fall back to GPS only when the network gave no location
                if (this.gpsEnabled && this.lastLocation == null) {
                    // Both listeners can end up registered, when the network is on but has no last
                    // fix; onLocationChanged takes whichever reports.
                    this.locationManager.requestLocationUpdates("gps", 300000, 50.0f, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (this.locationManager != null) {
                        Location gpsLocation = this.locationManager.getLastKnownLocation("gps");
                        this.lastLocation = gpsLocation;
                        if (gpsLocation != null) {
                            this.latitude = gpsLocation.getLatitude();
                            this.longitude = this.lastLocation.getLongitude();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure, such as a missing location permission, ends setup at that step; the flags
            // keep what was set before it.
            e.printStackTrace();
        }
    }

    /**
     * Stops the updates the constructor asked for; the coordinates stay as they are.
     */
    public void stopUpdates() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored, keeping the previous fix.
        if (location != null) {
            this.lastLocation = location;
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    /**
     * Provider changes are not tracked, so gpsEnabled and networkEnabled keep their
     * construction-time values.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
