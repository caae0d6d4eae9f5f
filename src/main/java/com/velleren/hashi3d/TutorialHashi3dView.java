/*
 * Turns the puzzle view into a guided tutorial on a fixed board: the eight corners of a cube with
 * coordinates of plus or minus one, already joined by demonstration bridges. setup wires the view
 * to the hosting activity's text view and button and shows the first stage. Each release of the
 * button advances a stage; stage 5 clears the demo bridges so the user can build their own, and
 * the button hides after the last tip. Saving, loading and the victory check are overridden to do
 * nothing, so tutorial play leaves no stored state.
 */
package com.velleren.hashi3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class TutorialHashi3dView extends Hashi3dView implements View.OnTouchListener {

	/**
	 * The most recently set-up tutorial view. It is static, so getInstance and getTutorialInstance
	 * return it until another view is set up.
	 */
	private static TutorialHashi3dView instance = null;
	
	private Button nextButton;
	
	private Paint textPaint;
	
	public static Hashi3dView getInstance(){
	    
	    return getTutorialInstance();
		
	}
	
	/**
	 * The minimum gap, in milliseconds, between accepted button releases.
	 */
	private static final long MIN_MILLISECONDS_BETWEEN_NEXT_TOUCHES = 300;
	
	private long timeOfLastNextButtonTouch = 0;
	
	/**
	 * Each constructor ends in setup(), so every way of building the view gets the tutorial board,
	 * text and button.
	 */
	public TutorialHashi3dView(Context context) {
		super(context);
		
		setup();
	}

	public TutorialHashi3dView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public TutorialHashi3dView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	
	public static TutorialHashi3dView getTutorialInstance() {
		return instance;
	}

	@Override
	protected void setup() {
		
		nearToObj = 3;
		instance = this;
		
		super.setup();
		
		createBridgesForDemo();
		
		textPaint = new Paint(0);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(24);
		

		// This works only when the context is the hosting activity and its layout already contains
		// tutorialTextView and tutorialButton.
		Activity parentActivity = (Activity)getContext();
		textView = (TextView)parentActivity.findViewById(R.id.tutorialTextView);
		
		textView.setText(getTextForStage());

		nextButton = (Button)parentActivity.findViewById(R.id.tutorialButton);
		// An OnTouchListener receives every MotionEvent (down, move, up), not just taps; only the
		// release advances a stage, and goToNextStage ignores releases that come too soon.
		nextButton.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View view, MotionEvent event)
		    {		
		    	if (event.getAction() == MotionEvent.ACTION_UP)
		    		goToNextStage();
		    	// Returning true consumes every event on the button.
		    	return true;
		    }
		});
		
	}
	
	private void goToNextStage(){
		
    	// For example, releases at 1000 ms and 1120 ms advance only once.
    	long currentTimeMillis = System.currentTimeMillis();
		
		// Ignore touches that arrive too soon after the previous one
		if(currentTimeMillis - timeOfLastNextButtonTouch >= MIN_MILLISECONDS_BETWEEN_NEXT_TOUCHES){
			
			timeOfLastNextButtonTouch = currentTimeMillis;
			
			stage++;
				
		    String text = getTextForStage();
		    
		    // Stage 13 is the closing message, so the button hides as soon as it is shown and the
		    // stage cannot advance past it.
		    if(stage > LAST_STAGE){
		    	nextButton.setVisibility(View.INVISIBLE);
		    }
			
			textView.setText(text);
			
			// From stage 5 on, the user touches islands and builds bridges, so the demo bridges
			// are removed and the view is redrawn without them.
			if(stage == 5){
				bridgeList.clear();
				invalidate();
			}
		}		
		
	}
	  
	private TextView textView = null;
	
	
	/**
	 * Index into the stage texts, from 0 to 13; any other value shows the error text.
	 */
	private int stage = 0;

	/**
	 * The last stage that still shows the button; stage LAST_STAGE + 1 is the closing message.
	 */
	private static final int LAST_STAGE = 12;
	
	private String getTextForStage(){
		
		String str = "";
		
		switch (stage) {
		
		case 0:
			str = "Welcome to Hashi 3D.\nThis tutorial will introduce you to the game.";
			break;
		case 1:
			str = "The aim of Hashi 3D is to join up all the islands using bridges as shown in the example below.";
			break;
		case 2:
			str = "Bridges must be parallel to the x-, y- or z-axis. That is, not diagonal. Also, bridges may not cross each other.";
			break;
		case 3:
			str = "The board may be rotated by swiping anywhere the game area. Try this now.";
			break;
		case 4:
			str = "Zoom in and out by using two fingers to make a pinch gesture. Try this now.";
			break;
		case 5:
			str = "Touching an island highlights it in yellow. All islands which may have a bridge joining this island are given yellow haloes. Try touching an island now.";
			break;
		case 6:
			str = "Pairs of islands may be connected by either one or two bridges.";
			break;
		case 7:
			str = "Touching one of the islands with a halo will create a bridge between the two islands. Touching it a second time will create a second bridge. Touching it a third time will remove both bridges. Try this now.";
			break;
		case 8:
			str = "Each island contains a number between one and twelve. The puzzle is solved when the number of bridges joining each island matches the number displayed on it.";
			break;
		case 9:
			str = "The colour of an island depends on the number displayed on it. An island will turn white when the number of bridges joining it matches this number";
			break;
		case 10:
			str = "Tip: islands in the corner of the board which contain a six must have two bridges joining each of their neighbouring islands.";
			break;
		case 11:
			str = "Tip: islands along the edge of the board which contain an eight must have two bridges joining each of their neighbouring islands.";
			break;
		case 12:
			str = "When you solve a puzzle you will be invited to submit your time and a nickname to the online scoreboard and compare times with other players around the world.";
			break;
		case 13:
					str = "This concludes the Hashi 3D tutorial. We hope you enjoy our game. If you have any comments or questions please contact us on Twitter @examplegames.";
			break;
				
		default:
			str = "Internal Error";
			break;
		}
		
		return str;
	}

	@Override
	protected void saveBridgeList() {
		
		return;
	}

	@Override
	protected void loadBridgeList() {
		return;
	}
	
	@Override
	protected void checkForVictory() {
		return;
	}
	
	@Override
	protected void randomiseBoard(int boardRadius, int boardId, Difficulty difficulty) {
		
		// Ignores its arguments: the tutorial board is always these eight corners. Their required
		// counts sum to 38, which is 19 bridges, since each bridge counts at both of its ends.
		bridgesRequiredAtPoint3d = new HashMap<>();
		
		bridgesRequiredAtPoint3d.put(new Point3d(-1,-1,-1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d(-1,-1,1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d(-1,1,-1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d(-1,1,1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d(1,-1,-1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d(1,-1,1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d(1,1,-1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d(1,1,1), 5);
	}

	/**
	 * Each string is two corners followed by the double-bridge flag. Counting true as two bridges,
	 * every corner gets exactly its required number, e.g. (-1,-1,-1): 2+1+2 = 5 and (-1,-1,1):
	 * 2+1+1 = 4.
	 */
	private void createBridgesForDemo(){
		
		// The twelve strings are the twelve edges of the cube, each pair of corners differing in
		// one coordinate, so every bridge is axis-parallel. Seven doubles and five singles give
		// 7×2 + 5 = 19 bridges, matching the 38 required ends.
		Bridge b = new Bridge(this, "-1,-1,-1,1,-1,-1,true"); bridgeList.add(b);
		b		= new Bridge(this, "-1,-1,-1,-1,1,-1,false"); bridgeList.add(b);
		b		= new Bridge(this, "-1,-1,-1,-1,-1,1,true"); bridgeList.add(b);
		
		b		= new Bridge(this, "1,-1,-1,1,-1,1,true"); bridgeList.add(b);
		b		= new Bridge(this, "1,-1,-1,1,1,-1,false"); bridgeList.add(b);
		b		= new Bridge(this, "1,-1,1,1,1,1,true"); bridgeList.add(b);
		
		b		= new Bridge(this, "1,1,1,-1,1,1,false"); bridgeList.add(b);
		b		= new Bridge(this, "-1,-1,1,1,-1,1,false"); bridgeList.add(b);
		b		= new Bridge(this, "-1,-1,1,-1,1,1,false"); bridgeList.add(b);
		
		b		= new Bridge(this, "-1,1,-1,-1,1,1,true"); bridgeList.add(b);
		b		= new Bridge(this, "-1,1,-1,1,1,-1,true"); bridgeList.add(b);
		b		= new Bridge(this, "1,1,1,1,1,-1,true"); bridgeList.add(b);
				
	}
	
}
