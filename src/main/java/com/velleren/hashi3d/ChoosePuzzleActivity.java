/*
 * Shows the puzzles of the pack chosen on the main menu as a scrolling grid of numbered buttons
 * over a full-screen background, and marks each solved puzzle. The pack number comes from the
 * shared preference that MainActivity writes before starting this screen. Each puzzle's solved
 * flag comes from a preference key built from its global number, the pack number times 60 plus its
 * place in the pack. Tapping a button stores the puzzle's difficulty, global number and board
 * radius under the keys declared here, then starts PuzzleActivity. onCreate builds the background
 * before the scroll view, so the grid is drawn on top of the image.
 */
package com.velleren.hashi3d;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ChoosePuzzleActivity extends ActionBarActivity {

    private RelativeLayout topLayout;
    private ScrollView scrollView = null;
    
    /**
     * Preference keys under which openPuzzle stores the chosen puzzle; they are public and static,
     * so other classes can use the same names.
     */
    static public final String PUZZLE_DIFFICULTY_KEY = "PUZZLE_DIFFICULTY_KEY";
    static public final String PUZZLE_NUMBER_KEY = "PUZZLE_NUMBER_KEY";
    static public final String PUZZLE_BOARD_RADIUS = "PUZZLE_BOARD_RADIUS";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Keep the menu in portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        topLayout = new RelativeLayout(this);
        createBackgroundImage();
        createScrollView();
        setContentView(topLayout);
    }
    
    private void createBackgroundImage() {
    	// Create background image.
    	
    	// We need the screen's width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

    	ImageView backgroundImageView = new ImageView(this);
    	backgroundImageView.setBackgroundResource(R.drawable.menu_bg);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
    	backgroundImageView.setLayoutParams(params);
    	topLayout.addView(backgroundImageView);
    	
		// The home button shows as an up arrow, and onOptionsItemSelected handles its tap by
		// returning to MainActivity.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Set the name of the puzzle pack in the Action Bar.
    	setTitle("Pack " + getSelectedPuzzlePack(ChoosePuzzleActivity.this));
    	
    	// Display the puzzle pack name & number of solved puzzles in this puzzle pack.
    	int packNumber = getSelectedPuzzlePack(this);
    	// The title depends on the pack: pack 0 is the ten-puzzle welcome pack and any other pack
    	// has 60 puzzles, so pack 2 with 7 solved reads "Pack 2 (7 / 60)".
    	if (packNumber == MainActivity.WELCOME_PUZZLE_PACK) {
    		setTitle("Welcome Pack (" + MainActivity.getNumPuzzlesSolvedInPuzzlePack(this, packNumber) + " / " + 10 + ")");
    	} else {
    		setTitle("Pack " + packNumber + " (" + MainActivity.getNumPuzzlesSolvedInPuzzlePack(this, packNumber) + " / " + 60 + ")");
    	}
    }
    
    /**
     * Difficulty rises with the puzzle's place in its pack, in bands of twelve: 1–12 very easy,
     * 13–24 easy, 25–36 medium, 37–48 hard, and 49 and above very hard. The welcome pack's puzzles
     * 1–10 are therefore all very easy.
     */
    private Difficulty getDifficultyForPuzzleNumber(int puzzleNumber) {
    	if (puzzleNumber <=12) {
    		return Difficulty.VERY_EASY;
    	} else if (puzzleNumber <=24) {
    		return Difficulty.EASY;
    	} else if (puzzleNumber <=36) {
    		return Difficulty.MEDIUM;
    	} else if (puzzleNumber <=48) {
    		return Difficulty.HARD;
    	} else {
    		return Difficulty.VERY_HARD;
    	}
    }
    
    /**
     * Board radius from the puzzle's place in its pack: 1 for 0–4; 2 for 5–9 and for any number
     * whose last digit is 0–4; 3 for numbers from 10 up ending in 5–8; 4 for those ending in 9.
     * Examples: 3 → 1, 7 → 2, 23 → 2, 35 → 3, 59 → 4.
     */
    int getBoardRadiusForPuzzleNumber(int puzzleNumber) {
    	int boardRadius = 2;
    	
    	if (puzzleNumber < 5) {	// 0, 1, 2, 3, 4
    		boardRadius = 1;
    	} else if ((puzzleNumber >= 10) && ((puzzleNumber % 10 >= 5))) {
    		if (puzzleNumber % 10 < 9) {
    			boardRadius = 3;
    		} else {
    			boardRadius = 4;
    		}
    	}
    	
    	return boardRadius;
    }
    
    private GridLayout createGridLayout(int puzzlePackNumber) {
        // We need the screen's width and height.
         Display display = getWindowManager().getDefaultDisplay();
         Point size = new Point();
         display.getSize(size);
         
         // The screen width is split into five equal columns.
         int cellWidth = size.x / 5;
         
         GridLayout layout = new GridLayout(this);
         layout.setColumnCount(5);
         
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    	int puzzlesInPack = (puzzlePackNumber==0) ? 10 : 60; 
         for (int i=1; i<=puzzlesInPack; i++) {
        	 Button b = new Button(this);
        	 
             // Determine if this puzzle has been solved.
        	 String puzzleSolvedKey = PuzzleDesc.getPuzzleSolvedKey(puzzlePackNumber*60 + i);
        	 boolean puzzleSolved = sharedPrefs.getBoolean(puzzleSolvedKey, false);
        	 if (puzzleSolved) {
                 b.setText(i + " (solved)");
        	 } else {
                 b.setText("" + i);
        	 }

        	 b.setWidth(cellWidth);
        	 
        	 // The values are copied into finals so that each listener keeps this iteration's
        	 // puzzle.
        	 final int puzzleIndex = i;
             final int packIndex = puzzlePackNumber;
             final Difficulty difficulty = getDifficultyForPuzzleNumber(i);
             final int boardRadius = getBoardRadiusForPuzzleNumber(i);
             b.setOnTouchListener(new View.OnTouchListener() {
 				@Override
 				public boolean onTouch(View v, MotionEvent event) {
 					// Only the release of a tap opens the puzzle; a scroll cancels the touch.
 					if (event.getAction() != MotionEvent.ACTION_UP) {
 						return true;
 					}
                 	openPuzzle(difficulty, packIndex*60 + puzzleIndex, boardRadius);
 					return true;
 				}
             });

             layout.addView(b);
             
             // Add an empty spacer after each button, except every third one.
             if (i % 3 == 0) {
            	 continue;
             }
             
             // With five columns this gives rows of button, gap, button, gap, button: buttons 1, 2
             // and 3 fill the first row and button 4 starts the next.
             TextView tv = new TextView(this);
             tv.setText("");
             tv.setWidth(cellWidth);
             layout.addView(tv);
         }

         return layout;
    }
    
    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so the
     * values can be read as soon as PuzzleActivity starts. FLAG_ACTIVITY_CLEAR_TOP reuses a
     * PuzzleActivity already in the task and removes the activities above it.
     */
    private void openPuzzle(Difficulty difficulty, int puzzleNumber, int boardRadius) {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString(PUZZLE_DIFFICULTY_KEY, difficulty.toString());
    	editor.putInt(PUZZLE_NUMBER_KEY, puzzleNumber);
    	editor.putInt(PUZZLE_BOARD_RADIUS, boardRadius);
    	editor.apply();

        Intent intent = new Intent(ChoosePuzzleActivity.this, PuzzleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Returns the pack chosen on the main menu, or 1 when nothing has been stored yet.
     */
    static public int getSelectedPuzzlePack(Context app) {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
    	return sharedPrefs.getInt(MainActivity.SELECTED_PUZZLE_PACK, 1);	// Default is 1
    }
    
    private void createScrollView() {
    	scrollView = new ScrollView(this);
    	
    	scrollView.setBackgroundColor(Color.TRANSPARENT);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT,
    			RelativeLayout.LayoutParams.MATCH_PARENT
    	);
    	scrollView.setLayoutParams(params);

    	// The grid is built only once, here, so the solved labels show the state at creation,
    	// while onResume refreshes only the title.
    	GridLayout gridLayout = createGridLayout(getSelectedPuzzlePack(this));
    	scrollView.addView(gridLayout);
    	topLayout.addView(scrollView);
    }

    /**
     * The home button goes back to MainActivity and clears this screen from the task; every item,
     * handled or not, is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            Intent intent = new Intent(this, MainActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            break;
        }
        
        return true;
    }
}
