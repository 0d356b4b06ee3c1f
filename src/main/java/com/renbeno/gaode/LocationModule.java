/*
 * Bridges React Native to native location features. JS calls startLocation to open MapActivity for
 * a result, and the registered listener turns a result with request code 300 into a JSON string
 * sent as the UserLocation event. The other React methods pass through to the current activity
 * only when it implements BaseActivity. The constructor sets the static context that sendEvent
 * relies on.
 */
package com.renbeno.gaode;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;

public class LocationModule extends ReactContextBaseJavaModule {

    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(mActivityResultListener);
        context = reactContext;
    }

    /**
     * Holds the context of the most recently built module. It is static so sendEvent and
     * getContext work without an instance, and it stays null until a LocationModule is
     * constructed.
     */
    private static ReactContext context;


    /**
     * Emits the arguments string to JS listeners of eventName. When no module exists yet, the
     * event is dropped and only a log line is written.
     */
    public static void sendEvent(String eventName, String arguments) {
        if (context == null) {
            Log.i("MapActivity", "reactContext==null");
        } else {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, arguments);
        }
        Log.d("MapActivity", String.format("sendEvent: %s ", eventName) + context);
    }

    public static ReactContext getContext() {
        return context;
    }

    /*
    定位结果的返回
     */
    ActivityEventListener mActivityResultListener = new ActivityEventListener() {
        @Override
        public void onNewIntent(Intent intent) {

        }

        // Every activity result in the React context reaches this listener. It acts only on
        // RESULT_OK together with request code 300, which startLocation uses, and ignores all
        // other results.
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            Log.i("MapActivity", "回调结果::::" + resultCode + "   " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 300) {
                    try {
                        String formattedAddress = intent.getStringExtra("formattedAddress");
                        String address = intent.getStringExtra("address");
                        String longitude = intent.getStringExtra("longitude");
                        String latitude = intent.getStringExtra("latitude");
                        String adCodeB = intent.getStringExtra("adCodeB");
                        String provinceName = intent.getStringExtra("provinceName");
                        String cityName = intent.getStringExtra("cityName");
                        String regionName = intent.getStringExtra("regionName");
                        JSONObject jsonObject = new JSONObject();
                        // Double.valueOf throws on a missing or non-numeric coordinate, and a null
                        // intent throws at the first getStringExtra. In either case the catch
                        // prints the stack trace and no UserLocation event is sent.
                        jsonObject.put("longitude",Double.valueOf(longitude));
                        jsonObject.put("latitude", Double.valueOf(latitude));
                        jsonObject.put("address", address);
                        jsonObject.put("formattedAddress", formattedAddress);
                        // The adCodeB extra reaches JS under the key regionId.
                        jsonObject.put("regionId", adCodeB);
                        jsonObject.put("provinceName", provinceName);
                        jsonObject.put("cityName", cityName);
                        jsonObject.put("regionName", regionName);
                        Log.i("MapActivity", "给RN发送事件::" + jsonObject.toString());
                        sendEvent("UserLocation", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    @ReactMethod
    public void startLocation() {
        Log.i("MapActivity", "RN 调用 原生去定位");
        // 去定位
        Activity activity = getCurrentActivity();
        // With no foreground activity there is nothing to launch MapActivity from, so the call
        // returns silently and JS receives no event.
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, MapActivity.class), 300, null);
    }


    @ReactMethod
    public void postServiceLocation() {
        Log.i("MainActivity", "调用 原生去定位并上传服务器");
        // instanceof is also false for a null activity. So when no activity is shown, or it does
        // not implement BaseActivity, the call does nothing and JS gets no feedback.
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).serviceLocation();
        }
    }

    @ReactMethod
    public void accurateLocation(double latitude, double longitude) {
        Log.i("MainActivity", "RN 调用 原生设置地理围栏");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).addFence(latitude, longitude);
        }
    }

    @ReactMethod
    public void nowLocation() {
        Log.i("MainActivity", "RN 调用 原生获取围栏状态");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).getGeoFenceStatus();
        }
    }

    @ReactMethod
    public void userToken(String token) {
        Log.i("MainActivity", "userToken");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).userToken(token);
        }
    }

    @ReactMethod
    public void removeToken() {
        Log.i("MainActivity", "调用移除removeToken");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).removeToken();
        }
    }

    @ReactMethod
    public void agreePrivacy() {
        Log.i("MainActivity", "RN 弹窗隐私政策");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).agreePrivacy();
        }
    }

    @ReactMethod
    public void goSystem() {
        Log.i("MainActivity", "RN 系统设置");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).goSystem();
        }
    }

    @ReactMethod
    public void getNotice() {
        Log.i("MainActivity", "RN 获取通知权限");
        if (this.getCurrentActivity() instanceof BaseActivity) {
            ((BaseActivity) this.getCurrentActivity()).getNotice();
        }
    }


    @NonNull
    @Override
    public String getName() {
        // JS reaches these methods through the native module registered under this name.
        return "LocationModule";
    }
}
