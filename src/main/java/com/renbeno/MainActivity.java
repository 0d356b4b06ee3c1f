/*
 * The React Native screen. As a BaseActivity it takes LocationModule's calls from JS. Without the
 * location permission the location calls see no fix.
 */
package com.renbeno;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.renbeno.gaode.BaseActivity;
import com.renbeno.gaode.LocationModule;
import com.renbeno.gaode.MapActivity;
import com.renbeno.util.SharedPreferencesHelper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Each override is reached from JS while this activity is the current one, and none returns a
 * value: results go back to JS as events or are kept in the settings file.
 */
public class MainActivity extends ReactActivity implements BaseActivity {

    /** How far, in metres, from the fence centre the device still counts as inside. */
    static final float FENCE_RADIUS = 200;

    /**
     * Centre of the single fence. addFence replaces it, and while it is null getGeoFenceStatus
     * reports unknown. It lives only in this activity instance, so it is lost if the activity is
     * recreated.
     */
    private Location fence;

    @Override
    protected String getMainComponentName() {
        return "renbeno";
    }

    @Override
    public void serviceLocation() {
        // Null without the location permission or without any last known location; the method then
        // sends nothing.
        final Location location = MapActivity.lastLocation(this);
        if (location == null) {
            return;
        }
        // The URL and token are read on the calling thread, before the worker thread starts.
        final String url = getString(R.string.location_url);
        final String token = SharedPreferencesHelper.getInstance(getApplicationContext()).getString("token", "");
        // The network call runs on a new thread because Android forbids network I/O on the main
        // thread. Each call starts its own thread, and the caller gets no result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For token token-1 at latitude 30.5 and longitude 114.3, LocationModuleTest
                    // expects the body {"token":"token-1","longitude":114.3,"latitude":30.5}.
                    JSONObject body = new JSONObject();
                    body.put("token", token);
                    body.put("longitude", location.getLongitude());
                    body.put("latitude", location.getLatitude());
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // Closing the stream completes the request body before getResponseCode waits
                    // for the reply.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // The status code is only logged and is not passed on to JS.
                    Log.i("MainActivity", "上传位置: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void addFence(double latitude, double longitude) {
        // The provider name only labels this Location; distanceTo needs only its coordinates.
        fence = new Location("fence");
        fence.setLatitude(latitude);
        fence.setLongitude(longitude);
    }

    @Override
    public void getGeoFenceStatus() {
        Location location = MapActivity.lastLocation(this);
        // The status stays unknown when no fence is set or no location is available.
        String status = "unknown";
        if (fence != null && location != null) {
            // distanceTo measures in metres. A fence at 30.5005,114.3 and a location at 30.5,114.3
            // are about 56 m apart, which is within 200, so the status is in. A location at 30.6
            // is about 11 km away, so it is out.
            status = location.distanceTo(fence) <= FENCE_RADIUS ? "in" : "out";
        }
        LocationModule.sendEvent("GeoFenceStatus", status);
    }

    @Override
    public void userToken(String token) {
        // Stored under the key token, where serviceLocation reads it and removeToken deletes it.
        SharedPreferencesHelper.getInstance(getApplicationContext()).putString("token", token);
    }

    @Override
    public void agreePrivacy() {
        // ProtocolActivityTest expects later launches to skip the consent dialog once FIRST_APP is
        // false.
        SharedPreferencesHelper.getInstance(getApplicationContext()).putBoolean("FIRST_APP", false);
    }

    @Override
    public void removeToken() {
        SharedPreferencesHelper.getInstance(getApplicationContext()).remove("token");
    }

    @Override
    public void goSystem() {
        // The package URI opens this app's own details page, for example package:com.renbeno.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    @Override
    public void getNotice() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The settings page opens only when notifications are off; otherwise the call does
        // nothing.
        if (!manager.areNotificationsEnabled()) {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
    }
}
