/*
 * Drives the puzzle-pack screen under Robolectric. The first test reaches it from the main menu by
 * tapping the Welcome Pack button and passes the menu's intent on. The second opens it directly
 * after storing a pack number in default preferences. Both tap numbered buttons, read back the
 * puzzle description that the tap saved, and build a PuzzleActivity from it to check its title.
 * Solved flags and the pack choice reach the screens through shared preferences.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoosePuzzleActivityTest {

    @Test
    public void welcomePackListsItsPuzzlesAndATapOpensOne() {
        // Marks puzzle 2 solved before the menu is built, so the pack title counts 1 of 10 and the
        // second button reads "2 (solved)".
        Screens.prefs().edit().putBoolean(PuzzleDesc.getPuzzleSolvedKey(2), true).commit();
        Screens.bindPlayBilling();
        MainActivity menu = Screens.startMenu();
        // Screens.tap sends a down and an up at (1, 1) inside the button, then runs the main
        // looper so the click's startActivity is recorded.
        Screens.tap(Screens.find(menu.getWindow().getDecorView(), "Welcome Pack (1 / 10)"), 1, 1);
        // Robolectric records started activities instead of launching them; this intent is handed
        // to the pack screen below, so it sees what the menu sent.
        Intent chosen = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChoosePuzzleActivity.class.getName(), chosen.getComponent().getClassName());

        // setup() runs create, start, resume and visible, so the buttons exist before they are
        // read.
        ChoosePuzzleActivity pack = Robolectric.buildActivity(ChoosePuzzleActivity.class, chosen).setup().get();
        assertEquals("Welcome Pack (1 / 10)", pack.getTitle().toString());
        // Collects the texts of exact Button instances in layout order, so index 0 is puzzle 1.
        List<String> buttons = Screens.texts(pack.getWindow().getDecorView(), Button.class);
        assertEquals(10, buttons.size());
        assertEquals("1", buttons.get(0));
        assertEquals("2 (solved)", buttons.get(1));

        Button three = (Button) Screens.find(pack.getWindow().getDecorView(), "3");
        long time = SystemClock.uptimeMillis();
        // A down, a drag 89 px downward, then a cancel: the gesture ends without an up, so no
        // click fires and nothing starts.
        three.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        three.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 1, 90, 0));
        three.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_CANCEL, 1, 90, 0));
        assertNull(shadowOf(pack).getNextStartedActivity());

        Screens.tap(Screens.find(pack.getWindow().getDecorView(), "5"), 1, 1);
        Intent opened = shadowOf(pack).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), opened.getComponent().getClassName());
        // A second null shows that the single tap started exactly one activity.
        assertNull(shadowOf(pack).getNextStartedActivity());
        // The tap stores the chosen puzzle in preferences, and getSavedPuzzleDesc reads it back
        // through the pack's context.
        PuzzleDesc puzzle = PuzzleDesc.getSavedPuzzleDesc(pack);
        assertEquals(5, puzzle.puzzleNumber);
        assertEquals(Difficulty.VERY_EASY, puzzle.difficulty);
        assertEquals(2, puzzle.boardRadius);
        PuzzleActivity board = Robolectric.buildActivity(PuzzleActivity.class, opened).setup().get();
        // The welcome title names the pack and the number but no difficulty, unlike the numbered
        // packs below.
        assertEquals("Welcome Pack Puzzle 5", board.getTitle().toString());

        shadowOf(pack).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(pack).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPuzzlePackListsSixtyPuzzlesWithTheirDifficultyAndRadius() {
        // Pack 1 is selected straight through preferences, which skips the menu and its purchase
        // dialog.
        Screens.prefs().edit().putInt(MainActivity.SELECTED_PUZZLE_PACK, 1).commit();
        // No intent is passed, so the screen takes its pack from the stored selection.
        ChoosePuzzleActivity pack = Robolectric.buildActivity(ChoosePuzzleActivity.class).setup().get();
        assertEquals("Pack 1 (0 / 60)", pack.getTitle().toString());
        assertEquals(60, Screens.texts(pack.getWindow().getDecorView(), Button.class).size());

        // Here the saved puzzle number is the button's 29 plus 60 for pack 1, giving 89.
        Screens.tap(Screens.find(pack.getWindow().getDecorView(), "29"), 1, 1);
        PuzzleDesc puzzle = PuzzleDesc.getSavedPuzzleDesc(pack);
        assertEquals(89, puzzle.puzzleNumber);
        assertEquals(Difficulty.MEDIUM, puzzle.difficulty);
        assertEquals(4, puzzle.boardRadius);
        // Built without an intent, PuzzleActivity reads the puzzle the tap saved, and its title
        // shows the in-pack number 29, not 89.
        PuzzleActivity board = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        assertEquals("Puzzle 29 Pack 1 (medium)", board.getTitle().toString());

        Screens.tap(Screens.find(pack.getWindow().getDecorView(), "60"), 1, 1);
        assertEquals(Difficulty.VERY_HARD, PuzzleDesc.getSavedPuzzleDesc(pack).difficulty);
        board = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
        assertEquals("Puzzle 60 Pack 1 (very hard)", board.getTitle().toString());
    }
}
