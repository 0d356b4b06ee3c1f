/*
 * Callbacks that LocationModule forwards its React Native calls to when the current activity
 * implements them.
 */
package com.renbeno.gaode;

public interface BaseActivity {

    void serviceLocation();

    void addFence(double latitude, double longitude);

    void getGeoFenceStatus();

    void userToken(String token);

    void agreePrivacy();

    void removeToken();

    void goSystem();

    void getNotice();

}
