/*
 * Hosts one puzzle. onCreate reads the selected puzzle from shared preferences, titles the screen
 * with it and adds a Hashi3dView to the layout. The action bar offers a way back to the puzzle
 * list, a restart, and the best times. Play time is tracked across visits: onResume stamps the
 * static timeAtLastSave, and onPause calls saveTimeTakenOnPuzzle, which adds the elapsed
 * milliseconds to the per-puzzle total and moves the stamp forward. The best-times item opens the
 * view's scoreboard only once the puzzle's solved flag is set; otherwise it shows a dialog.
 */
package com.velleren.hashi3d;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/*
* Activity in which the puzzle takes place.
* 
* This class is responsible for the general framework in which the 
* puzzle takes place, but the core of the functionality is handled by the Hashi3dView.
*/

public class PuzzleActivity extends Activity implements View.OnTouchListener {

Hashi3dView hashi3dView = null;



/**
 * Wall-clock milliseconds at which the current play stretch began. It is static, so every instance
 * and the static save method share it.
 */
private static long timeAtLastSave = 0;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(this);
    setTitle(puzzleDesc.toString());
    
    hashi3dView = new Hashi3dView(this);
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.Hashi3dViewId);
    rl.addView(hashi3dView);
    
    ActionBar actionBar = getActionBar();
    
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);
}

@Override
protected void onResume() {
	super.onResume();
	
	// Starts a new stretch, so time spent away from the activity is not counted by the next save.
	timeAtLastSave = System.currentTimeMillis();
}


private void showBestTimesUnavailableDialog() {
	new AlertDialog.Builder(this)	
	.setTitle(PuzzleDesc.getSavedPuzzleDesc(this).getScoreBoardTitle())
	.setMessage("Best times for this puzzle are unavailable until it has been solved.")
	.setPositiveButton("OK", null)
	.show();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
    switch (item.getItemId()){
    case android.R.id.home:
        Intent intent = new Intent(this, ChoosePuzzleActivity.class);
        // CLEAR_TOP finishes the activities above an existing ChoosePuzzleActivity in the task, so
        // Back does not return to this puzzle.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        break;
        
	case R.id.restart:
		hashi3dView.restart();
		break;
		
	case R.id.best_times:
        if(PuzzleDesc.isCurrentPuzzleSolved(this)){
        	hashi3dView.openScoreBoard();
        }else{
        	showBestTimesUnavailableDialog();
        }		
		break;
	}
    
	// Returns true for every item, including ones that no case matches.
	return true;
}

public static long getPuzzleTimeAtLastSave(Context context){
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	// Totals are kept in milliseconds under a key for each puzzle number, and read as 0 when
	// nothing has been saved yet.
	return prefs.getLong(PuzzleDesc.getKeyForCurrentPuzzleTime(context), 0);
}

/**
 * Example: with a stored total of 60000 and a stamp of 1000, a call at 31000 writes 60000 + 30000
 * = 90000 and moves the stamp to 31000, so a second call straight after adds almost nothing.
 */
public static void saveTimeTakenOnPuzzle(Context context) {
	
	long currentTime = System.currentTimeMillis();
	long timeSinceLastSave = currentTime - timeAtLastSave;
	long puzzleTimeAtLastSave = getPuzzleTimeAtLastSave(context);
	long newPuzzleTime = puzzleTimeAtLastSave + timeSinceLastSave;
	
	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

	String puzzleTimeKey = PuzzleDesc.getKeyForCurrentPuzzleTime(context);
	edit.putLong(puzzleTimeKey, newPuzzleTime);
	// commit writes synchronously, so the new total is stored before this method returns.
	edit.commit();
	
	timeAtLastSave = currentTime;
}

@Override
protected void onPause() {
	super.onPause();
	
	saveTimeTakenOnPuzzle(this);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
}

@Override
public boolean onTouch(View v, MotionEvent event) {
	// Returning false leaves the event unconsumed.
	return false;
}

public void saveGame() {
}


}
