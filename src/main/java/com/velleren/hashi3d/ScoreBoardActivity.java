/*
 * Shows the online best times for the selected puzzle. onCreate titles the screen and starts
 * LoadWebPageASYNC, which fetches the score text for the puzzle number off the UI thread.
 * onPostExecute then hands that text to createScrollView, which parses it into entries sorted by
 * ascending time, lays them out as a three-column grid and replaces the activity's content with
 * it. A failed fetch yields an empty string, which produces a grid holding only the header row.
 */
package com.velleren.hashi3d;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Scanner;

public class ScoreBoardActivity extends ActionBarActivity {
	
	private ScrollView scrollView = null;
	
	public static final String PUZZLE_FOR_SCOREBOARD = "PUZZLE_FOR_SCOREBOARD";
	
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        
        PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(this);	
        setTitle(puzzleDesc.getScoreBoardTitle());
        
		// Keeps the screen in portrait, or reverse portrait where the sensor and the user's
		// rotation setting allow it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        
        loadScoreData();
	}
	
	private void loadScoreData() {
		
		int puzzleNumber = PuzzleDesc.getSavedPuzzleDesc(this).puzzleNumber;
		
		String url = "http://hashi3d.example/hashi3d/return_best_times.php?puzzle="+puzzleNumber;
    	
		LoadWebPageASYNC loadWebPageASYNC = new LoadWebPageASYNC(this);
    	loadWebPageASYNC.execute(url);
		
	}

	
	/**
	 * Takes whole seconds. Example: 3725 gives 1 h, 2 min, 5 s, shown as "01 : 02 : 05". Hours are
	 * capped at 99 so the field stays two digits, while minutes and seconds still come from the
	 * full value.
	 */
	public static String formatTimeToHoursMinutesAndSeconds(int time){
		
		int hours = time/3600;
		if(hours > 99){
			hours = 99;
		}
		
		int minutes = (time/60) % 60;
		
		int seconds = time%60;
		
		return String.format("%02d : %02d : %02d", hours, minutes, seconds);
	}
	
	private class ScoreBoardEntry implements Comparable<ScoreBoardEntry>{
		
		String name;
		int time;

		@Override
		public int compareTo(ScoreBoardEntry scoreBoardEntry) {
			
			return time > scoreBoardEntry.time ? 1 : -1;
		}
		
		
	}
	
	
	private GridLayout createGridLayout(ScoreBoardEntry[] scoreBoardEntrys){
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		

		GridLayout gridLayout = new GridLayout(this);
		// With three columns, GridLayout places children row by row, so each group of three
		// addView calls forms one row: position, name, time.
		gridLayout.setColumnCount(3);
		
		
		
		TextView tv = new TextView(this);
		tv.setText(" Pos. ");
		gridLayout.addView(tv);
		
		tv = new TextView(this);
		tv.setText("Name");
		// The name column is given half the screen width.
		tv.setWidth(size.x/2);
		gridLayout.addView(tv);
		
		tv = new TextView(this);
		tv.setText("Time");
		gridLayout.addView(tv);
		
		
		int pos = 1;
		
		for(ScoreBoardEntry scoreBoardEntry : scoreBoardEntrys){
			
			tv = new TextView(this);
			// pos++ yields the value before incrementing, so rows are numbered from 1.
			tv.setText(" "+pos+++".");
			gridLayout.addView(tv);
	        
			tv = new TextView(this);
			tv.setText(scoreBoardEntry.name);
			gridLayout.addView(tv);
	        
			tv = new TextView(this);
			String formattedTime = formatTimeToHoursMinutesAndSeconds(scoreBoardEntry.time);
			tv.setText(formattedTime);
			gridLayout.addView(tv);
			
		}
		        
        return gridLayout;
    }

	// Input is comma-separated, three fields per entry: name, time, and an unused field
	private ScoreBoardEntry[] getSortedScoreBoardEntryArray(String input) {
		
		LinkedList<ScoreBoardEntry> scoreBoardEntryList = new LinkedList<ScoreBoardEntry>();
		
        String array[] = input.split(",");
        
        // Stepping by three and stopping before the last element means an entry needs both its
        // name and its time, so a trailing name without a time is dropped. Example:
        // "amy,75,x,bob,60,y" gives amy 75 and bob 60, sorted bob then amy. An empty input splits
        // to one element, so it yields no entries.
        for(int c=0; c<array.length-1; c+=3){
        	ScoreBoardEntry scoreBoardEntry = new ScoreBoardEntry();
        	scoreBoardEntry.name = array[c];
        	try {
        		scoreBoardEntry.time = Integer.parseInt(array[c+1]);
        	} catch (NumberFormatException e) {
        		// An entry whose time is not an integer is skipped, and the rest of the list is
        		// still parsed.
        		continue;
        	}
        	
        	scoreBoardEntryList.add(scoreBoardEntry);
        }
        
        ScoreBoardEntry[] scoreBoardEntrys = new ScoreBoardEntry[scoreBoardEntryList.size()];
        scoreBoardEntryList.toArray(scoreBoardEntrys);
        
        // Sorts by ascending time with this comparator; the entries' own compareTo is not used
        // here.
        Arrays.sort(scoreBoardEntrys, new Comparator<ScoreBoardEntry>() {
			@Override
			public int compare(ScoreBoardEntry a, ScoreBoardEntry b) {
				return Integer.compare(a.time, b.time);
		}});
		
		return scoreBoardEntrys;
	}

	private void createScrollView(String input) {
		
		
		scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		GridLayout gl = createGridLayout(getSortedScoreBoardEntryArray(input));
        scrollView.addView(gl);
		
		// Replaces the layout set in onCreate with the score grid.
		setContentView(scrollView);
	}
	
	private class LoadWebPageASYNC extends AsyncTask<String, Void, String>{

		
		private ScoreBoardActivity scoreBoardActivity;

		public LoadWebPageASYNC(ScoreBoardActivity scoreBoardActivity) {
			this.scoreBoardActivity = scoreBoardActivity;
		}
		
		@Override
		protected String doInBackground(String... urls) {
			
			String html = "";
	    	try (Scanner scanner = new Scanner(new URL(urls[0]).openStream(), "UTF-8")) {
				// "\\A" matches only the start of input, so the whole stream is one token. An
				// empty response makes next() throw, which is caught below; the stream is closed
				// either way.
				html = scanner.useDelimiter("\\A").next();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return html;
		}

        @Override
        protected void onPostExecute(String result) {        	
			Log.v("result = " + result, "djn");
			
			// onPostExecute runs on the UI thread, where the views can be built and set.
			scoreBoardActivity.createScrollView(result);
        }
    }
}
