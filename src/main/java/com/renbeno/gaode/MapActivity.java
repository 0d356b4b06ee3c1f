/*
 * Picks the user's location for LocationModule.startLocation: the device's last known location
 * and its address, as the string extras that LocationModule reads. Without the permission, a fix
 * or an address it finishes with RESULT_CANCELED.
 */
package com.renbeno.gaode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

public class MapActivity extends AppCompatActivity {

    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        if (hasLocationPermission(this)) {
            pick();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refused permission leaves lastLocation null, so pick finishes cancelled.
        pick();
    }

    private void pick() {
        Location location = lastLocation(this);
        List<Address> addresses = null;
        if (location != null) {
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            setResult(RESULT_OK, new Intent()
                    .putExtra("longitude", String.valueOf(location.getLongitude()))
                    .putExtra("latitude", String.valueOf(location.getLatitude()))
                    .putExtra("address", address.getFeatureName())
                    .putExtra("formattedAddress", address.getAddressLine(0))
                    .putExtra("provinceName", address.getAdminArea())
                    .putExtra("cityName", address.getLocality())
                    .putExtra("regionName", address.getSubLocality())
                    // An Address holds no region code; its postal code comes nearest.
                    .putExtra("adCodeB", address.getPostalCode()));
        }
        finish();
    }

    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The last known location from GPS, else the network; null without the permission. */
    public static Location lastLocation(Context context) {
        if (!hasLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
