/*
 * Walks through the tutorial. The demo cube's 8 islands and 12 bridges are checked as projected
 * inside the view. The Next button steps through the texts, and at the stage where the bridges are
 * cleared a bridge is made by tapping and is not saved to preferences. After the last stage Next
 * is hidden, and Up returns to the main menu.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class TutorialActivityTest {

    @Test
    public void nextStepsThroughTheTextsOnTheDemoCube() throws InterruptedException {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        Screens.idle();
        TutorialHashi3dView cube = tutorial.hashi3dView;
        TextView text = tutorial.findViewById(R.id.tutorialTextView);
        Button next = tutorial.findViewById(R.id.tutorialButton);
        assertTrue(text.getText().toString().startsWith("Welcome to Hashi 3D."));
        assertEquals(8, cube.bridgesRequiredAtPoint3d.size());
        assertEquals(12, cube.bridgeList.size());
        Set<String> projected = new HashSet<String>();
        for (Hashi3dView.Point2d point : cube.screenCoordsOfPoint3dMap.values()) {
            // Each island lies strictly inside the view, and the set below shows that no two share
            // a screen point.
            assertTrue(point.x > 0 && point.x < cube.getWidth() && point.y > 0 && point.y < cube.getHeight());
            projected.add(point.x + "," + point.y);
        }
        assertEquals(8, projected.size());

        // Each press advances one text; four more presses below reach the stage where bridges are
        // cleared.
        Screens.hold(next, 1, 1);
        assertTrue(text.getText().toString().startsWith("The aim of Hashi 3D"));
        for (int stage = 2; stage <= 5; stage++) {
            Thread.sleep(310);
            Screens.tap(next, 1, 1);
        }
        assertTrue(text.getText().toString().startsWith("Touching an island highlights it"));
        // That stage clears the cube's bridges for the player.
        assertTrue(cube.bridgeList.isEmpty());

        Hashi3dView.Point3d island = cube.bridgesRequiredAtPoint3d.keySet().iterator().next();
        // Keeps the first island selected and taps the first other island it can reach.
        for (Hashi3dView.Point3d other : cube.bridgesRequiredAtPoint3d.keySet()) {
            cube.selectedIsland = island;
            if (other != island && cube.canCreateBridgeFromSelectedIsland(other)) {
                PuzzleActivityTest.tapIsland(cube, other);
                break;
            }
        }
        assertEquals(1, cube.bridgeList.size());
        // Tutorial bridges are not stored under any BRIDGE_LIST_KEY entry.
        assertFalse(Screens.prefs().getAll().keySet().toString().contains("BRIDGE_LIST_KEY"));

        // Eight more presses reach the final text, where Next is hidden.
        for (int stage = 6; stage <= 13; stage++) {
            Thread.sleep(310);
            Screens.tap(next, 1, 1);
        }
        assertTrue(text.getText().toString().startsWith("This concludes the Hashi 3D tutorial."));
        assertEquals(View.INVISIBLE, next.getVisibility());

        shadowOf(tutorial).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
