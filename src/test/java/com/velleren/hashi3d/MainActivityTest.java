/*
 * Checks the main menu: its title, its five buttons with solved counts, that Tutorial starts
 * TutorialActivity, and that a solved flag written to preferences shows in the Welcome Pack count
 * once a new menu is built.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainMenuShowsItsButtonsWithSolvedCounts() {
        Screens.bindPlayBilling();
        MainActivity menu = Screens.startMenu();

        assertEquals("Hashi 3D", menu.getTitle().toString());
        assertEquals(Arrays.asList("Tutorial", "Welcome Pack (0 / 10)", "Puzzle Pack 1 (0 / 60)",
                "Puzzle Pack 2 (0 / 60)", "Puzzle Pack 3 (0 / 60)"),
                Screens.texts(menu.getWindow().getDecorView(), Button.class));

        Screens.tap(Screens.find(menu.getWindow().getDecorView(), "Tutorial"), 1, 1);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // One tap starts exactly one activity.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Counts are read when the menu is built, so a fresh menu is started after the flag is
        // written.
        Screens.prefs().edit().putBoolean(PuzzleDesc.getPuzzleSolvedKey(3), true).commit();
        menu = Screens.startMenu();
        assertEquals("Welcome Pack (1 / 10)",
                Screens.texts(menu.getWindow().getDecorView(), Button.class).get(1));
    }
}
