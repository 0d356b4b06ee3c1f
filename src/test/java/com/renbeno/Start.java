/*
 * README's start command: runs the app on Robolectric, the device's stand-in (see README).
 */
package com.renbeno;

import android.app.Dialog;
import android.widget.TextView;

import com.renbeno.gaode.LocationModuleTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints the notice, cancel and agree texts, agrees, prints the activity started next, then
     * plays one location pick and prints what JS received.
     */
    @Test
    public void start() {
        ProtocolActivity launcher = new ProtocolActivityTest().launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.tv_1, R.id.tv_cancel, R.id.tv_agree}) {
            System.out.println(((TextView) dialog.findViewById(id)).getText());
        }
        dialog.findViewById(R.id.tv_agree).performClick();
        System.out.println("同意 -> " + ProtocolActivityTest.nextActivity(launcher));

        // The test class is used here as a plain object, not run by JUnit, so its @Before method
        // makeMainCurrent has to be called by hand before pick.
        LocationModuleTest js = new LocationModuleTest();
        js.makeMainCurrent();
        js.pick(LocationModuleTest.fix(30.5444, 114.3019), LocationModuleTest.address());
        // emitted holds a single UserLocation entry with the JSON that pickSendsUserLocationToJs
        // asserts.
        System.out.println("JS <- " + js.emitted);
    }
}
