package com.velleren.hashi3d;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: the launcher activity, with the billing stand-in
 * bound as Google Play's service. It prints what the main menu shows. Run it with
 * mvn -q test -Dtest=StartApp (see README.md); it is no test and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Screens.bindPlayBilling();
        MainActivity menu = Screens.startMenu();
        System.out.println(menu.getTitle());
        for (String text : Screens.texts(menu.getWindow().getDecorView(), Button.class)) {
            System.out.println("[ " + text + " ]");
        }
    }
}
