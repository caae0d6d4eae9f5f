/*
 * Tests best times against a local score server, with every plain HTTP request routed through it
 * as a proxy, so the app's own URLs reach it. Scores are sent first, as the app would send them. A
 * puzzle is then solved by adding all but one solution bridge and tapping the last one. That saves
 * the time, asks for a nickname and opens ScoreBoardActivity, whose text views are read in order
 * as rows of position, name and time.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import scoreserver.ScoreServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ScoresTest {

    private ScoreServerStandIn scoreServer;

    @Before
    public void startScoreServer() throws Exception {
        // Port 0 asks for any free port, and getPort gives the one chosen.
        scoreServer = new ScoreServerStandIn(0);
        // URL connections for http honour these proxy properties, so requests to scores.example go
        // to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(scoreServer.getPort()));
        // AsyncTasks run on the calling thread, so uploads and score fetches finish within the
        // click or the setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopScoreServer() {
        scoreServer.stop();
        // Cleared so that later tests in the same JVM do not proxy through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void send(String url) throws Exception {
        // Opening the stream sends the GET; the body is never read.
        new Scanner(new URL(url).openStream(), "UTF-8").close();
    }

    private static List<String> scoreBoard(Intent intent) {
        // setup() starts the fetch, and the idle delivers its result to the UI before the text
        // views are read.
        ScoreBoardActivity board = Robolectric.buildActivity(ScoreBoardActivity.class, intent).setup().get();
        Screens.idle();
        // Rows come back flattened, three texts per row.
        return Screens.texts(board.findViewById(android.R.id.content), TextView.class);
    }

    @Test
    public void solvingSendsTheTimeAndTheScoreboardShowsTheBestTimes() throws Exception {
        // For puzzle 1, Zed has 3725 s and "Cy, Jr" has 59 s; the puzzle 2 entry must not appear
        // on puzzle 1's board.
        send("http://scores.example/hashi3d/save_time.php?name=Zed&puzzle=1&time=3725&platform=android");
        send("http://scores.example/hashi3d/save_time.php?name=Cy,%20Jr&puzzle=1&time=59&platform=ios");
        send("http://scores.example/hashi3d/save_time.php?name=Other&puzzle=2&time=1&platform=android");
        // Ann becomes the default nickname, and 125 s of earlier play are stored for puzzle 1, so
        // the final time is at least 125000 ms.
        Screens.prefs().edit().putString(Hashi3dView.DEFAULT_NICKNAME_KEY, "Ann")
                .putLong("PUZZLE_TIME_KEY1", 125000).commit();
        ActivityController<PuzzleActivity> controller = PuzzleActivityTest.open(1, 1);
        Hashi3dView view = controller.get().hashi3dView;
        List<Bridge> solution = PuzzleActivityTest.solution(controller.get());
        // All solution bridges but the last go straight into the list; only the last is made by
        // taps, so solving runs through the touch path.
        Bridge last = solution.remove(solution.size() - 1);
        view.bridgeList.addAll(solution);

        PuzzleActivityTest.tapIsland(view, PuzzleActivityTest.island(view, last.point1));
        PuzzleActivityTest.tapIsland(view, PuzzleActivityTest.island(view, last.point2));
        // A double bridge needs one more tap on the second island, because the first pair of taps
        // makes a single bridge.
        if (last.isDoubleBridge) {
            PuzzleActivityTest.tapIsland(view, PuzzleActivityTest.island(view, last.point2));
        }
        assertTrue(PuzzleDesc.isCurrentPuzzleSolved(controller.get()));
        long time = PuzzleActivity.getPuzzleTimeAtLastSave(controller.get());
        assertTrue(time >= 125000);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The nickname dialog is prefilled with the saved default.
        TextView nickname = Screens.find(dialog.getWindow().getDecorView(), "Ann");
        nickname.setText("Bob Smith");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ScoreBoardActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Bob Smith", Screens.prefs().getString(Hashi3dView.DEFAULT_NICKNAME_KEY, null));
        // Rows are sorted by time: 59 s, then Bob's time of at least 125 s, then 3725 s, which is
        // 1 h 2 min 5 s, shown as 01 : 02 : 05. The name comes back as "Cy  Jr", with its comma
        // turned into a space.
        assertEquals(Arrays.asList(" Pos. ", "Name", "Time",
                " 1.", "Cy  Jr", "00 : 00 : 59",
                " 2.", "Bob Smith", ScoreBoardActivity.formatTimeToHoursMinutesAndSeconds((int) (time / 1000)),
                " 3.", "Zed", "01 : 02 : 05"), scoreBoard(opened));
    }

    @Test
    public void bestTimesWaitForTheSolvedPuzzle() {
        ActivityController<PuzzleActivity> controller = PuzzleActivityTest.open(1, 1);
        // Before the puzzle is solved, best times shows a dialog and starts nothing.
        shadowOf(controller.get()).clickMenuItem(R.id.best_times);
        assertEquals("Best times for this puzzle are unavailable until it has been solved.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Setting the solved flag is enough; no bridges are needed.
        PuzzleDesc.setCurrentPuzzleSolved(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.best_times);
        assertEquals(ScoreBoardActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noAnswerOrABadOneShowsTheHeaderAlone() throws Exception {
        List<String> header = Arrays.asList(" Pos. ", "Name", "Time");
        // An entry whose time is not a number still leaves a board of only the header.
        send("http://scores.example/hashi3d/save_time.php?name=Ann&puzzle=1&time=soon&platform=android");
        assertEquals(header, scoreBoard(null));

        // With the server stopped the fetch fails, and the board still shows just the header.
        scoreServer.stop();
        assertEquals(header, scoreBoard(null));
    }
}
