/*
 * Tests LocationModule from the JS side on Robolectric. A ReactApplicationContext whose JS modules
 * are proxies records each emitted event. MainActivity is made the current activity before every
 * test, so the module's calls land on it. Helpers build a GPS location and an address, grant the
 * permission with a last known location, and play a whole pick through MapActivity and back
 * through onActivityResult. The tests cover the UserLocation payload, ignored results, the upload,
 * token storage, fence status, consent, the settings intents and the registration in
 * MainApplication.
 */
package com.renbeno.gaode;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.renbeno.MainActivity;
import com.renbeno.R;
import com.renbeno.util.SharedPreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Calls LocationModule as JS does, with MainActivity current; JS's side records the emitted events. */
@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    public final List<String> emitted = new ArrayList<>();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app) {
        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Any call on any JS module is recorded as its first two arguments joined by a space;
            // emitting GeoFenceStatus with in becomes "GeoFenceStatus in".
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, args) -> emitted.add(args[0] + " " + args[1])));
        }
    };
    /**
     * Taken from LocationPackage, so the test also covers how the package builds the module.
     */
    private final LocationModule module = (LocationModule) new LocationPackage().createNativeModules(reactContext).get(0);
    /**
     * The activity is only constructed, not taken through onCreate, so no React Native screen
     * loads.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
    private final SharedPreferencesHelper preferences = SharedPreferencesHelper.getInstance(app);

    @Before
    public void makeMainCurrent() {
        // Resuming the host with main makes it the context's current activity;
        // appRegistersTheModuleAndOnlyABaseActivityIsCalled later swaps in another activity.
        reactContext.onHostResume(main);
    }

    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    public static Address address() {
        // Each field becomes one extra of MapActivity's result; the postal code 430061 comes back
        // to JS as regionId.
        Address address = new Address(Locale.CHINA);
        address.setFeatureName("Tower");
        address.setAddressLine(0, "1 Snake Hill");
        address.setAdminArea("Hubei");
        address.setLocality("Wuhan");
        address.setSubLocality("Wuchang");
        address.setPostalCode("430061");
        return address;
    }

    /** Grants the location permission and gives the device its last known location. */
    private void locate(Location fix) {
        // Both steps are needed: MapActivity.lastLocation returns null without the permission,
        // even when a location is set.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A pick as JS, the user and React Native play it: the user grants the permission asked for. */
    public void pick(Location fix, Address address) {
        // startLocation is expected to start MapActivity for a result from main.
        module.startLocation();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, started.intent).setup().get();
        // No permission has been granted yet, so MapActivity's onCreate requests fine location
        // instead of picking.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The geocoder answer is set first, because the permission callback below runs pick, which
        // queries it.
        shadowOf(map.geocoder).setFromLocation(Collections.singletonList(address));
        locate(fix);
        // The user's grant is replayed here; pick then sets the result and finishes.
        map.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric does not deliver the result to main, so it is handed to the React context
        // under the original request code.
        reactContext.onActivityResult(main, started.requestCode, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    @Test
    public void pickSendsUserLocationToJs() {
        pick(fix(30.5444, 114.3019), address());
        // Coordinates come back as JSON numbers, not the string extras, and the postal code comes
        // back under the key regionId.
        assertEquals(Collections.singletonList("UserLocation {\"longitude\":114.3019,\"latitude\":30.5444,"
                + "\"address\":\"Tower\",\"formattedAddress\":\"1 Snake Hill\",\"regionId\":\"430061\","
                + "\"provinceName\":\"Hubei\",\"cityName\":\"Wuhan\",\"regionName\":\"Wuchang\"}"), emitted);
    }

    @Test
    public void pickSendsNothingWithoutFixOrForAnotherRequest() {
        // With a null location, lastLocation finds nothing, MapActivity finishes with
        // RESULT_CANCELED and no event follows.
        pick(null, address());
        // Request code 301 was not used by startLocation, so even an OK result carrying
        // coordinates must be ignored.
        reactContext.onActivityResult(main, 301, Activity.RESULT_OK,
                new Intent().putExtra("longitude", "114.3").putExtra("latitude", "30.5"));
        assertTrue(emitted.isEmpty());
    }

    @Test
    public void uploadCarriesTokenAndLocationToTheSetServer() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        URL url = new URL(app.getString(R.string.location_url));
        // Listens on the host and port of the app's location_url, so the upload goes through the
        // app's real URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends no body, so the upload thread's getResponseCode returns at
            // once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            bodies.add(body);
        });
        server.start();
        try {
            locate(fix(30.5, 114.3));
            module.userToken("token-1");
            module.postServiceLocation();
            // poll waits up to ten seconds because the upload runs on its own thread; a null means
            // nothing arrived.
            assertEquals("{\"token\":\"token-1\",\"longitude\":114.3,\"latitude\":30.5}", bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping the server in finally frees the port even if the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void tokenIsSavedAndRemoved() {
        module.userToken("token-1");
        assertEquals("token-1", preferences.getString("token", null));
        module.removeToken();
        assertNull(preferences.getString("token", null));
    }

    @Test
    public void fenceStatusIsUnknownInOrOut() {
        locate(fix(30.5, 114.3));
        // No fence is set yet, so the status is unknown.
        module.nowLocation();
        // The fence is about 56 m north of the location, within the 200 m radius, so the status is
        // in.
        module.accurateLocation(30.5005, 114.3);
        module.nowLocation();
        // At latitude 30.6 the location is about 11 km from the fence, so the status is out.
        locate(fix(30.6, 114.3));
        module.nowLocation();
        assertEquals(Arrays.asList("GeoFenceStatus unknown", "GeoFenceStatus in", "GeoFenceStatus out"), emitted);
    }

    @Test
    public void agreePrivacyRecordsConsent() {
        module.agreePrivacy();
        // The default is true, so the assertion passes only if consent was stored.
        assertFalse(preferences.getBoolean("FIRST_APP", true));
    }

    @Test
    public void settingsOpenForThisAppAndNotificationSettingsOnlyWhenOff() {
        module.goSystem();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renbeno", settings.getDataString());
        module.getNotice();
        // Robolectric starts with notifications enabled, so nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        module.getNotice();
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notice.getAction());
        assertEquals("com.renbeno", notice.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void appRegistersTheModuleAndOnlyABaseActivityIsCalled() throws Exception {
        // getPackages is protected, so reflection reads MainApplication's package list.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<?> packages = (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost());
        assertTrue(packages.get(1) instanceof LocationPackage);
        assertEquals("LocationModule", module.getName());
        Activity other = Robolectric.buildActivity(Activity.class).get();
        // With a plain Activity current, goSystem must start nothing, since the module calls only
        // a BaseActivity.
        reactContext.onHostResume(other);
        module.goSystem();
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
