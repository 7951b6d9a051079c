/*
 * Tracks the device position for an AppCompatActivity and turns each fix into a postal address.
 * The constructor sets a placeholder location and an empty address, then initLocationManager
 * checks in turn that location service is on and that permission is held before registering for
 * GPS updates. Each update replaces the stored location and, when the geocoder finds one, the
 * stored address, which callers read through the getters. A lifecycle observer removes the updates
 * when the activity is destroyed, and a provider being switched back on runs the same checks
 * again.
 */
package garsavo.scpinas.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationListener implements android.location.LocationListener {

    /**
     * Request code passed to requestPermissions; the answer reaches the activity's
     * onRequestPermissionsResult with this code, and nothing in this class handles it.
     */
    public static final int REQUEST_LOCATION = 99;
    private LocationManager locationManager;
    private Activity activity;
    private Address address;
    private Location location;
    private Geocoder geocoder;

    public LocationListener(AppCompatActivity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.address = new Address(Locale.getDefault());
        // Placeholder fix with latitude and longitude 0.0, which the getters return until the
        // first real update arrives.
        this.location = new Location("Attendance");
        this.geocoder = new Geocoder(activity, Locale.getDefault());
        initLocationManager();
        // Updates end with the activity.
        activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY)
                    locationManager.removeUpdates(LocationListener.this);
            }
        });
    }

    /**
     * Only the last branch registers updates, so after the settings dialog or the permission
     * request, updates start only when this method runs again, for example through
     * onProviderEnabled.
     */
    public void initLocationManager() {
        if (!checkLocationService())
            enableLocationDialog();
        else if (!checkPermission())
            requestPermissionDialog();
        else
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 3, this);
    }

    public void requestPermissionDialog() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * The dialog cannot be dismissed by cancelling, so its only button, which opens the location
     * settings screen, is the way out.
     */
    private void enableLocationDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Your GPS seems to be disabled.");
        dialog.setMessage("Please enable Location Service.");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).show();
    }

    public boolean checkLocationService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // LOCATION_MODE_OFF means location is off. Before API 19, an empty
                // allowed-providers string means the same.
                return mode == Settings.Secure.LOCATION_MODE_OFF ? false : true;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return TextUtils.isEmpty(locationProviders) ? false : true;
    }

    public boolean checkPermission() {
        // True when either fine or coarse location is granted and false only when both are denied,
        // so coarse granted with fine denied still gives true.
        return !(ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PermissionChecker.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PermissionChecker.PERMISSION_GRANTED);
    }

    public Address getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * getLat and getLng are aliases that box the current fix's coordinates.
     */
    public Double getLat() {
        return getLatitude();
    }

    public Double getLng() {
        return getLongitude();
    }

    public Double getLatitude() {
        return this.location.getLatitude();
    }

    public Double getLongitude() {
        return this.location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), this.location.getLongitude(), 1);
            if (addresses.size() > 0) {
                address = addresses.get(0);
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
        initLocationManager();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Registering again would only report the disabled provider again, so only a location
        // service that is off is asked for.
        if (!checkLocationService())
            enableLocationDialog();
    }
}
