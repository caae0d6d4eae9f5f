package com.velleren.hashi3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a person does and sees on the app's screens, as the tests use it. */
final class Screens {

    private Screens() {
    }

    /** Binds the billing stand-in as Google Play's billing service, as a device's Play Store would. */
    static BillingServiceStandIn bindPlayBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn playBilling = new BillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(BillingServiceStandIn.PLAY_PACKAGE, "InAppBillingService"), playBilling);
        return playBilling;
    }

    /** Opens the main menu, the launcher activity, and lets it read Google Play's purchases. */
    static MainActivity startMenu() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return menu;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views of exactly this type under root, in order. */
    static List<String> texts(View root, Class<? extends TextView> type) {
        List<String> texts = new ArrayList<String>();
        if (root.getClass() == type) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return texts;
    }

    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up again at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger held down at (x, y) of the view for longer than its pause between touches, then lifted. */
    static void hold(View view, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(310);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 310, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
