/*
 * Drives ProtocolActivity's consent dialog on Robolectric. launch starts the activity from the
 * manifest's launch intent, and nextActivity reads which activity it started. The tests check four
 * things: agreeing stores FIRST_APP as false and forwards to MainActivity, later launches skip the
 * dialog, cancelling forwards without storing so the dialog returns, and each linked title in the
 * notice opens WebViewActivity on its own page. Robolectric gives each test a fresh application
 * with empty preferences, so each test starts without consent.
 */
package com.renbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.renbeno.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher as the system does. */
    public ProtocolActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so its dialog is already up
        // when this returns.
        return Robolectric.buildActivity(ProtocolActivity.class, launch).setup().get();
    }

    public static String nextActivity(Activity activity) {
        // getNextStartedActivity consumes the intent it returns; when nothing was started it
        // returns null and getComponent throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void agreeSavesConsentAndLaterLaunchesForwardAtOnce() {
        ProtocolActivity first = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(first));
        assertTrue(first.isFinishing());
        // The default is true, so the assertion passes only if false was actually written.
        assertFalse(SharedPreferencesHelper.getInstance(app).getBoolean("FIRST_APP", true));

        ProtocolActivity later = launch();
        // Passes as long as the latest dialog, whichever launch created it, is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), nextActivity(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void cancelGoesOnWithoutSavingAndTheDialogComesBack() {
        ProtocolActivity first = launch();
        // Cancel forwards just as agree does, but the showing dialog on the next launch proves no
        // consent was stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(first));
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachRedTitleOpensItsPolicyPageAndBackClosesIt() {
        ProtocolActivity activity = launch();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.tv_1);
        Spanned text = (Spanned) notice.getText();
        // The loop pairs spans with pages by index, so the privacy title's span must come back
        // first.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] pages = {
                {"《隐私权政策》", "隐私权政策", "https://policy.example/privacy-policy.html"},
                {"《用户协议》", "用户协议", "https://policy.example/agreement.html"}};
        assertEquals(pages.length, spans.length);
        for (int type = 0; type < pages.length; type++) {
            assertEquals(pages[type][0],
                    text.subSequence(text.getSpanStart(spans[type]), text.getSpanEnd(spans[type])).toString());
            // Calling onClick directly has the same effect as tapping the title.
            spans[type].onClick(notice);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            // The page index travels as the int extra type; -1 would mean the extra was absent.
            assertEquals(type, intent.getIntExtra("type", -1));
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(pages[type][1], ((TextView) page.findViewById(R.id.title)).getText().toString());
            // The title and the loaded URL show that WebViewActivity maps each type to its own
            // page.
            assertEquals(pages[type][2], shadowOf((WebView) page.findViewById(R.id.authWebView)).getLastLoadedUrl());
            page.findViewById(R.id.back).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
