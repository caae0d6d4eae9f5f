/*
 * Exercises the puzzle board on a fixed 411×731 dp xxhdpi screen, so layout gives the view a real
 * size. Each test stores a puzzle in preferences the way the pack screen does, builds
 * PuzzleActivity, and reaches into its Hashi3dView. Taps on projected island centres build and
 * cycle bridges, swipes and pinches move the camera, and pausing saves play time. The helpers
 * open, tapIsland, solution and island are also used by ScoresTest and TutorialActivityTest.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PuzzleActivityTest {

    /** Saves the puzzle as ChoosePuzzleActivity does, then opens it. */
    static ActivityController<PuzzleActivity> open(int puzzleNumber, int boardRadius) {
        // Difficulty is fixed at VERY_EASY here, and only the number and the radius vary.
        Screens.prefs().edit().putString(ChoosePuzzleActivity.PUZZLE_DIFFICULTY_KEY, "VERY_EASY")
                .putInt(ChoosePuzzleActivity.PUZZLE_NUMBER_KEY, puzzleNumber)
                .putInt(ChoosePuzzleActivity.PUZZLE_BOARD_RADIUS, boardRadius).commit();
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class).setup();
        // Idling lets layout finish, so the view has a size and projected island points.
        Screens.idle();
        return controller;
    }

    /** A tap on the island's projected centre, after the view's pause between touches. */
    static void tapIsland(Hashi3dView view, Hashi3dView.Point3d island) {
        try {
            // Without this wait, back-to-back taps would fall inside the view's pause between
            // touches.
            Thread.sleep(210);
        } catch (InterruptedException e) {
            // Wraps the interrupt so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // The lookup uses the view's own island key; the map is filled when the view projects,
        // which needs a laid-out view.
        Hashi3dView.Point2d centre = view.screenCoordsOfPoint3dMap.get(island);
        Screens.tap(view, centre.x, centre.y);
    }

    /** The generated solution of the board on show: randomiseBoard lays it out in bridgeList. */
    static List<Bridge> solution(PuzzleActivity activity) {
        PuzzleDesc puzzle = PuzzleDesc.getSavedPuzzleDesc(activity);
        // A second view, never attached, rebuilds the board from the same radius, number and
        // difficulty, so its bridgeList holds the answer while the shown view's list stays the
        // player's.
        Hashi3dView solver = new Hashi3dView(activity);
        solver.randomiseBoard(puzzle.boardRadius, puzzle.puzzleNumber, puzzle.difficulty);
        return solver.bridgeList;
    }

    static Hashi3dView.Point3d island(Hashi3dView view, Hashi3dView.Point3d at) {
        // Returns the view's own key instance equal to at, or null if none matches, so assertSame
        // and selectedIsland compare against the instance the view holds.
        for (Hashi3dView.Point3d island : view.bridgesRequiredAtPoint3d.keySet()) {
            if (island.equals(at)) {
                return island;
            }
        }
        return null;
    }

    @Test
    public void tapsCycleABridgeThatIsSavedAndComesBack() throws InterruptedException {
        ActivityController<PuzzleActivity> controller = open(1, 1);
        Hashi3dView view = controller.get().hashi3dView;
        assertTrue(view.getWidth() > 0);
        // The first solution bridge gives two islands that are known to be joinable.
        Bridge solved = solution(controller.get()).get(0);
        Hashi3dView.Point3d first = island(view, solved.point1);
        Hashi3dView.Point3d second = island(view, solved.point2);

        tapIsland(view, first);
        tapIsland(view, first);
        assertSame(first, view.selectedIsland);
        assertTrue(view.bridgeList.isEmpty());
        // With first selected, second is a legal target, yet two taps on first alone made no
        // bridge.
        assertTrue(view.canCreateBridgeFromSelectedIsland(second));
        Hashi3dView.Point2d centre = view.screenCoordsOfPoint3dMap.get(second);
        Thread.sleep(210);
        // A 310 ms hold on the second island creates a single bridge, and a later tap turns it
        // into a double.
        Screens.hold(view, centre.x, centre.y);
        assertEquals(1, view.bridgeList.size());
        assertFalse(view.bridgeList.get(0).isDoubleBridge);
        tapIsland(view, second);
        assertTrue(view.bridgeList.get(0).isDoubleBridge);
        // The bridge list is saved under BRIDGE_LIST_KEY plus the puzzle number, as the bridge's
        // toString.
        String saved = Screens.prefs().getString("BRIDGE_LIST_KEY1", null);
        assertEquals(view.bridgeList.get(0).toString(), saved);

        // Destroying and reopening the same puzzle must regenerate the same islands and restore
        // the saved bridge.
        controller.pause().stop().destroy();
        controller = open(1, 1);
        Hashi3dView reopened = controller.get().hashi3dView;
        assertEquals(view.bridgesRequiredAtPoint3d, reopened.bridgesRequiredAtPoint3d);
        assertEquals(saved, reopened.bridgeList.get(0).toString());

        // island() maps the old instances to the reopened view's keys; tapping first, then second
        // on a double bridge removes it, so the cycle runs single, double, none.
        tapIsland(reopened, island(reopened, first));
        tapIsland(reopened, island(reopened, second));
        assertTrue(reopened.bridgeList.isEmpty());
        controller.pause().stop().destroy();
        // The emptied board is saved too, so a fresh open shows no bridges.
        assertTrue(open(1, 1).get().hashi3dView.bridgeList.isEmpty());
    }

    @Test
    public void restartClearsTheBoardAndUpReturnsToThePack() {
        ActivityController<PuzzleActivity> controller = open(1, 1);
        Hashi3dView view = controller.get().hashi3dView;
        Bridge solved = solution(controller.get()).get(0);
        // Tapping one island and then the other makes a single bridge.
        tapIsland(view, island(view, solved.point1));
        tapIsland(view, island(view, solved.point2));
        assertEquals(1, view.bridgeList.size());

        // Restart empties the same view's bridge list in place.
        shadowOf(controller.get()).clickMenuItem(R.id.restart);
        assertTrue(view.bridgeList.isEmpty());

        // Up returns to the pack screen, not to the main menu.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(ChoosePuzzleActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwipeRotatesAndAPinchZoomsTheProjectedIslands() {
        Hashi3dView view = open(1, 1).get().hashi3dView;
        // Any island will do; its projection must move when the view rotates.
        Hashi3dView.Point3d island = view.bridgesRequiredAtPoint3d.keySet().iterator().next();
        Hashi3dView.Point2d before = view.screenCoordsOfPoint3dMap.get(island);

        long time = SystemClock.uptimeMillis();
        // A horizontal drag from x=100 to x=203, 103 px in two moves, with y held at 500.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 152, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, 203, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 203, 500, 0));
        Hashi3dView.Point2d rotated = view.screenCoordsOfPoint3dMap.get(island);
        assertNotEquals(before.x, rotated.x);
        // The expectation is 35 plus one degree per 5 px of drag: 35 + 103 / 5 = 55.6. Elevation
        // stays 30 because y never changed.
        assertEquals(35 + 103 / 5f, view.azimuth, 0.01);
        assertEquals(30, view.elevation, 0.01);

        // The island's diameter is read before zooming so it can be compared afterwards.
        int diameter = view.islandPoint3dToIslandDiameterMap.get(island);
        pinch(view, 600, 1000);
        // Taking 6.5 as the starting value, a spread from 600 to 1000 px may scale nearToObj by at
        // most 1000 / 600, into (6.5, 10.83].
        assertTrue(view.nearToObj > 6.5f);
        assertTrue(view.nearToObj <= 6.5f * 1000 / 600);
        assertTrue(view.islandPoint3dToIslandDiameterMap.get(island) < diameter);
    }

    /** Two fingers move apart from a span of from pixels to one of to pixels. */
    static void pinch(Hashi3dView view, float from, float to) {
        long time = SystemClock.uptimeMillis();
        float centreX = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(fingers(time, time, MotionEvent.ACTION_DOWN, centreX - from / 2, y));
        // POINTER_DOWN with index 1 shifted into the action's pointer-index bits adds the second
        // finger, while the first stays where it went down.
        view.dispatchTouchEvent(fingers(time, time + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), centreX - from / 2, y, centreX + from / 2, y));
        for (int step = 1; step <= 4; step++) {
            // Four moves widen the span linearly; from 600 to 1000 the spans are 700, 800, 900 and
            // 1000 px, centred on the view.
            float span = from + (to - from) * step / 4;
            view.dispatchTouchEvent(fingers(time, time + 10 + 20 * step, MotionEvent.ACTION_MOVE,
                    centreX - span / 2, y, centreX + span / 2, y));
        }
    }

    /**
     * xy holds x,y pairs, one pointer per pair, each with an id equal to its index and with full
     * pressure and size.
     */
    static MotionEvent fingers(long downTime, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, precision 1 on both axes, device 0, no edge flags, source 0 and
        // no flags.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void anIslandInBetweenBlocksABridge() {
        // Puzzle 125 on radius 3 is used; the test needs three islands that share x and y at
        // increasing z.
        Hashi3dView view = open(125, 3).get().hashi3dView;
        List<Hashi3dView.Point3d> islands = new ArrayList<Hashi3dView.Point3d>(view.bridgesRequiredAtPoint3d.keySet());
        for (Hashi3dView.Point3d a : islands) {
            for (Hashi3dView.Point3d middle : islands) {
                for (Hashi3dView.Point3d b : islands) {
                    // Finds a, middle and b on one line along z, in that order.
                    if (a.x == b.x && a.y == b.y && middle.x == a.x && middle.y == a.y
                            && a.z < middle.z && middle.z < b.z) {
                        view.selectedIsland = a;
                        // middle is reachable from a, but b lies beyond middle, so a bridge to it
                        // is blocked.
                        assertTrue(view.canCreateBridgeFromSelectedIsland(middle));
                        assertFalse(view.canCreateBridgeFromSelectedIsland(b));
                        return;
                    }
                }
            }
        }
        // Fails when the board has no such line, rather than passing with nothing checked.
        throw new AssertionError("no three islands in a line along z");
    }

    @Test
    public void playTimeAddsUpAcrossPauseAndResume() throws InterruptedException {
        ActivityController<PuzzleActivity> controller = open(1, 1);
        // Play time runs from resume to pause and is saved at pause.
        Thread.sleep(300);
        controller.pause();
        long firstStint = PuzzleActivity.getPuzzleTimeAtLastSave(controller.get());
        assertTrue(firstStint >= 300);

        Thread.sleep(1000);
        controller.resume();
        Thread.sleep(300);
        controller.pause();
        long total = PuzzleActivity.getPuzzleTimeAtLastSave(controller.get());
        assertTrue(total >= firstStint + 300);
        // This upper bound keeps the 1000 ms spent paused out of the total, allowing for some
        // slack in the 300 ms stints.
        assertTrue(total < firstStint + 300 + 1000);
    }
}
