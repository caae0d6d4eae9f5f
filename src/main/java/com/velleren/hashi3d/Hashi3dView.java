/*
 * Builds a 3D islands-and-bridges puzzle from a seeded random number generator, draws it as a
 * rotatable perspective projection, and lets the player link islands by tapping them. setup()
 * generates the board, clears the bridges the generator placed, and reloads the player's saved
 * bridges from shared preferences. updateWireframeToCurrentRotation() projects every island into
 * two maps, screen position and diameter, which drawing, depth sorting and tap hit-testing all
 * read, so it must run again after any change of angle, distance or view size. Taps select an
 * island or add or cycle a bridge, save the bridge list and check for a win; a win prompts for a
 * nickname, sends the time in a background request, then opens the scoreboard.
 */
package com.velleren.hashi3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

/**
 * The view registers itself as its own touch listener in setup(), and onTouch feeds every event to
 * both the scale detector and the gesture detector before treating a finger-down as a tap.
 */
public class Hashi3dView extends View implements View.OnTouchListener
{
	/**
	 * Taps that arrive less than this many milliseconds after the previous finger-down are ignored
	 * by onTouch.
	 */
	private static int MIN_MILLISECONDS_BETWEEN_TOUCHES = 200;
	
	public static final String DEFAULT_NICKNAME_KEY = "DefaultNickname";
	
	/**
	 * Time of the last finger-down that reached the tap logic, set whether or not that tap was
	 * accepted.
	 */
	private long epochTimeOfLastTouch = 0;
	private float rotationSwipeSensitivity = 5;	// pixels of drag per degree of rotation
	
	GestureDetector gestureDetector = null;
	ScaleGestureDetector mScaleDetector = null;
	private String defaultNickname;
	
	/**
	 * Set by setup(), so it holds whichever view was constructed most recently.
	 */
	private static Hashi3dView instance = null; 
	
	public static Hashi3dView getInstance()
	{
		return instance;
	}
	
	/**
	 * Non-static inner class, so compareTo can read the enclosing view's diameter map; equals and
	 * hashCode make it usable as a map key by value.
	 */
	public class Point3d implements Comparable<Point3d>
	{
		public int x;
		public int y;
		public int z;
		
		public Point3d(int x, int y, int z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		/**
		 * The board is a cube, not a sphere: with radius 2, (2,-2,1) is inside and (3,0,0) is
		 * outside.
		 */
		public boolean isWithinBoardRadius(int boardRadius)
		{
			return Math.abs(x) <= boardRadius &&
				   Math.abs(y) <= boardRadius &&
				   Math.abs(z) <= boardRadius;
		}
		
		/**
		 * Orders by projected diameter, smallest first; both points must already have an entry in
		 * islandPoint3dToIslandDiameterMap, which updateWireframeToCurrentRotation fills only for
		 * islands.
		 */
		@Override
		public int compareTo(Point3d otherPoint3d)
		{
			int diameterForThis = islandPoint3dToIslandDiameterMap.get(this);
			int diameterForOther = islandPoint3dToIslandDiameterMap.get(otherPoint3d);
			
			if (diameterForThis == diameterForOther)
				return 0;
			return (diameterForThis > diameterForOther) ? 1 : -1;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			boolean equal = false;
			
			if (obj instanceof Point3d)
			{
				Point3d other = (Point3d)obj;
				if (other.x == x &&
					other.y == y &&
					other.z == this.z)
					equal = true;
			}
			
			return equal;
		}
		
		@Override
		public int hashCode()
		{
			// Each coordinate gets its own bits, so points that differ only in y or z fall in
			// different buckets. This stays consistent with equals, which compares all three.
			return x + (y << 8) + (z << 16);
		}
	}
	
	public class Point2d
	{
		public int x;
		public int y;
		
		public Point2d(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
	
	public Hashi3dView(Context context)
	{
		super(context);
		setup();
	}
	public Hashi3dView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}
	public Hashi3dView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}
	
	/**
	 * Island position to the number of bridge ends it needs, a double bridge counting as two; its
	 * key set is the set of islands. Null until randomiseBoard runs.
	 */
	Map<Point3d, Integer> bridgesRequiredAtPoint3d	= null;
	/**
	 * Screen pixel position of each island, rebuilt by updateWireframeToCurrentRotation.
	 */
	Map<Point3d, Point2d> screenCoordsOfPoint3dMap	= new HashMap<Point3d, Point2d>();
	/**
	 * Projected diameter in pixels of each island, rebuilt alongside the screen positions; larger
	 * means nearer.
	 */
	Map<Point3d, Integer> islandPoint3dToIslandDiameterMap	= new HashMap<Point3d, Integer>();
	
	/**
	 * The island last tapped without forming a bridge, or null; it is always a key object taken
	 * from bridgesRequiredAtPoint3d.
	 */
	Point3d selectedIsland		= null;
	/**
	 * Bridges currently on the board: randomiseBoard fills it with the generated solution, and
	 * after restart() it holds the player's bridges.
	 */
	List<Bridge> bridgeList		= new LinkedList<Bridge>();
	
	Paint backgroundPaint;
	Paint singleBridgePaint;
	Paint doubleBridgePaint;
	Paint islandPaint;
	Paint bridgesRequiredTextPaint;
	
	Rect backgroundRect = new Rect();
	
	private static float MIN_ZOOM = 0.1f;
	private static float MAX_ZOOM = 30.0f;
	
	
	/**
	 * Rotation angles in degrees, changed by dragging: azimuth turns the board left and right,
	 * elevation tilts it up and down.
	 */
	float azimuth = 35;
	float elevation = 30;
	
	/**
	 * The order matters: the board must exist before the saved bridges are parsed against it, and
	 * restart() must empty the generator's solution bridges before loadBridgeList replaces or
	 * keeps that empty list.
	 */
	protected void setup()
	{
		instance = this;
		
		PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(this.getContext());
		randomiseBoard(puzzleDesc.boardRadius, puzzleDesc.puzzleNumber, puzzleDesc.difficulty);
		
		initGraphics();
		setOnTouchListener(this);
		
		gestureDetector = new GestureDetector(new GestureListener());
		createScaleGestureDetector();
		
		loadGameData(PreferenceManager.getDefaultSharedPreferences(this.getContext()));
		
		restart();
		loadBridgeList();
	}
	
	/**
	 * Joins each bridge's toString() with ':' separators, for example "A:B:C" for three bridges;
	 * an empty list gives an empty string.
	 */
	private String getBridgeListAsString()
	{
		String r = "";
		
		boolean isFirst = true;
		for (Bridge bridge : bridgeList)
		{
			if (isFirst)
				isFirst = false;
			else
				r += ":";
			
			r += bridge.toString();
		}
		
		return r;
	}
	
	/**
	 * Stores the joined bridge list under a key for the current puzzle; commit() writes
	 * synchronously.
	 */
	protected void saveBridgeList()
	{
		String bridgeListAsString = getBridgeListAsString();
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
		
		prefs.putString(PuzzleDesc.getBridgeListKeyForCurrentPuzzle(this.getContext()), bridgeListAsString);
		prefs.commit();
	}
	
	/**
	 * Splits on ':' and builds one Bridge per token, the inverse of getBridgeListAsString.
	 */
	private List<Bridge> createBridgeListFromString(String bridgeListAsString)
	{
		List<Bridge> list = new LinkedList<Bridge>();
		
		// An empty string is a saved board with no bridges.
		if (bridgeListAsString.isEmpty())
			return list;
		
		String[] tokens = bridgeListAsString.split(":");
		for (String token : tokens)
		{
			list.add(new Bridge(this, token));
		}
		
		return list;
	}
	
	/**
	 * A missing key (null) leaves bridgeList as it is, which after setup()'s restart() is empty.
	 */
	protected void loadBridgeList()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		String key = PuzzleDesc.getBridgeListKeyForCurrentPuzzle(this.getContext());
		String bridgeListAsString = prefs.getString(key, null);
		
		if (bridgeListAsString != null)
			bridgeList = createBridgeListFromString(bridgeListAsString);
	}
	
	/**
	 * Empties the bridge list and requests a redraw; the island layout and required counts stay
	 * unchanged.
	 */
	public void restart()
	{
		bridgeList.clear();
		
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The background fills the measured area, and the projection is recomputed for that
		// size, which getWidth() and getHeight() do not hold until layout.
		backgroundRect.set(0, 0, width, height);
		
		updateWireframeToCurrentRotation();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void initGraphics()
	{
		backgroundPaint = new Paint(0);
		backgroundPaint.setColor(Color.BLACK);
		
		singleBridgePaint = new Paint(0);
		singleBridgePaint.setColor(Color.RED);
		
		doubleBridgePaint = new Paint(0);
		doubleBridgePaint.setColor(Color.BLUE);
		
		islandPaint = new Paint(0);
		islandPaint.setColor(Color.WHITE);
		
		bridgesRequiredTextPaint = new Paint(0);
		bridgesRequiredTextPaint.setColor(Color.BLACK);
	}
	
	/**
	 * gets a random point within the puzzle radius
	 */
	private Point3d getRandomStartingPoint(Random random, int boardRadius)
	{
		Point3d point3d;
		
		if (boardRadius == 1)
			point3d = new Point3d(1, 1, 1);
		else
		{
			// boardRadius - nextInt(2r+1) spans -r..r: with r = 3, nextInt(7) returns 0..6, giving
			// coordinates from 3 down to -3.
			int randomStartingX = boardRadius - random.nextInt(boardRadius * 2 + 1);
			int randomStartingY = boardRadius - random.nextInt(boardRadius * 2 + 1);
			int randomStartingZ = boardRadius - random.nextInt(boardRadius * 2 + 1);
			point3d = new Point3d(randomStartingX, randomStartingY, randomStartingZ);
		}
		
		return point3d;
	}
	
	/**
	 * A point is an island exactly when it has a required-bridge count.
	 */
	private boolean doesIslandExistAtPoint3d(Point3d point3d)
	{
		return bridgesRequiredAtPoint3d.get(point3d) != null;
	}
	
	/**
	 * Returns true as soon as any point the candidate bridge passes through is also passed through
	 * by an existing bridge in bridgeList.
	 */
	private boolean doesBridgeIntersectExistingBridge(Bridge bridge)
	{
		List<Point3d> pointsIntersectedByBridge = bridge.getPointsIntersectedByBridge(this);
		
		for (Bridge existingBridge : bridgeList)
		{
			List<Point3d> pointsIntersectedByExistingBridge = existingBridge.getPointsIntersectedByBridge(this);
			 
			for (Point3d pointIntersectedByExistingBridge : pointsIntersectedByExistingBridge)
			{
				if (pointsIntersectedByBridge.contains(pointIntersectedByExistingBridge))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Tries each direction vector offset from the point and stops at the first neighbour that is
	 * an island.
	 */
	boolean isPoint3dAdjacentToIsland(Point3d point3d)
	{
		boolean found = false;
		
		for (DirectionsTested3d.Direction direction : DirectionsTested3d.Direction.values())
		{
			int x = point3d.x + direction.vector.x;
			int y = point3d.y + direction.vector.y;
			int z = point3d.z + direction.vector.z;
			
			Point3d adjacentPoint3d = new Point3d(x, y, z);
			if (doesIslandExistAtPoint3d(adjacentPoint3d))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Grid of squares claimed during generation, indexed by coordinate plus radius; it exists only
	 * while randomiseBoard runs.
	 */
	boolean[][][] isSquareUsed = null;
	
	/**
	 * With radius 2 the array length is 5 and the offset 2, so x = -2 maps to index 0 and x = 2 to
	 * index 4.
	 */
	private boolean isSquareUsedAtPoint3d(Point3d point3d)
	{
		int offset = (isSquareUsed.length - 1) / 2;
		return isSquareUsed[point3d.x + offset][point3d.y + offset][point3d.z + offset];
	}
	
	private void setSquareUsedAtPoint3d(Point3d point3d)
	{
		int offset = (isSquareUsed.length - 1) / 2;
		isSquareUsed[point3d.x + offset][point3d.y + offset][point3d.z + offset] = true;
	}
	
	/**
	 * Grows a connected island network: it repeatedly picks a random island with untested
	 * directions, walks outward from it in one of those directions, and if the walk finds a
	 * destination, records one or two bridges and claims the squares it used.
	 */
	protected void randomiseBoard(int boardRadius, int boardId, Difficulty difficulty)
	{
		// Seeding with boardId makes the random draws repeat for the same puzzle number.
		Random random = new Random(boardId);
		bridgesRequiredAtPoint3d = new HashMap<Point3d, Integer>();
		
		Map<Point3d, DirectionsTested3d> point3dToDirectionsTestedMap = new HashMap<Point3d, DirectionsTested3d>();
		isSquareUsed = new boolean [boardRadius * 2 + 1] [boardRadius * 2 + 1] [boardRadius * 2 + 1];
		
		Point3d startingPoint = getRandomStartingPoint(random, boardRadius);
		point3dToDirectionsTestedMap.put(startingPoint, new DirectionsTested3d());
		bridgesRequiredAtPoint3d.put(startingPoint, 0);
		
		// Runs until every island has had all of its directions tried.
		while (!point3dToDirectionsTestedMap.keySet().isEmpty())
		{
			List<Point3d> possibleIslands = new ArrayList<Point3d>(point3dToDirectionsTestedMap.keySet());
			
			// Any island still holding untested directions can be chosen, including older ones, so
			// branches can start anywhere in the network.
			int randomIslandIndex = random.nextInt(possibleIslands.size());
			Point3d islandToTraverseFrom = possibleIslands.get(randomIslandIndex);
			
			DirectionsTested3d untestedDirections = point3dToDirectionsTestedMap.get(islandToTraverseFrom);
			
			Point3d directionToTraverse;
			
			try
			{
				directionToTraverse = untestedDirections.getRandomUnusedDirection(random).vector;
			}
			catch (DirectionsTested3d.NoUnusedDirectionsException noUnusedDirectionsException)
			{
				// No direction left to try, so the island drops out of the candidates for good.
				point3dToDirectionsTestedMap.remove(islandToTraverseFrom);
				continue;
			}
			
			Point3d newIslandPoint3d = null;
			
			// Steps outward one square at a time. Length 1 is never a destination, so islands are
			// never directly adjacent along the walk.
			int bridgeLength = 1;
			while (true)
			{
				// ensure new point is within radius
				int newX = islandToTraverseFrom.x + directionToTraverse.x * bridgeLength;
				int newY = islandToTraverseFrom.y + directionToTraverse.y * bridgeLength;
				int newZ = islandToTraverseFrom.z + directionToTraverse.z * bridgeLength;
				
				Point3d newPoint3d = new Point3d(newX, newY, newZ);
				if (!newPoint3d.isWithinBoardRadius(boardRadius))
					break;
				
				// ensure point hasn't been used
				if (!isSquareUsedAtPoint3d(newPoint3d) &&
					!doesIslandExistAtPoint3d(newPoint3d))
				{
					if (!isPoint3dAdjacentToIsland(newPoint3d))
					{
						// This position looks good. Make a note of it and
						// randomly decide whether to stop here.
						if (bridgeLength > 1)
							newIslandPoint3d = newPoint3d;
						
						// Each acceptable square may end the walk: with nextFloat in [0,1) and a
						// density of 0.7, the walk stops there with chance 0.3; otherwise it
						// continues and a later square may replace the destination.
						if (newIslandPoint3d != null &&
							random.nextFloat() > difficulty.getDensity())
							break;
					}
					
					// Squares next to an island are passed over rather than chosen, but the walk
					// continues beyond them.
					++bridgeLength;
					continue;
				}
				
				// We found an obstacle. An existing island beyond the first
				// square may randomly become the destination.
				if (bridgeLength > 1 &&
					doesIslandExistAtPoint3d(newPoint3d) &&
					random.nextFloat() > difficulty.getDensity())
					newIslandPoint3d = newPoint3d;
				
				// Out of radius, a claimed square or an island: the walk ends with whatever
				// destination was noted so far.
				break;
			}
			
			// With no destination this direction is simply used up, since DirectionsTested3d gave
			// it out already.
			if (newIslandPoint3d != null)
			{
				// Start putting this new path into the world!
				
				boolean isDoubleBridge = random.nextFloat() < difficulty.getChanceOfDoubleBridge();
				
				// Both ends gain 1, or 2 for a double bridge, so each island's count equals the
				// bridge ends in the generated solution.
				int numBridgesAtIslandTraversedFrom = bridgesRequiredAtPoint3d.get(islandToTraverseFrom);
				numBridgesAtIslandTraversedFrom += isDoubleBridge ? 2 : 1;
				bridgesRequiredAtPoint3d.put(islandToTraverseFrom, numBridgesAtIslandTraversedFrom);
				
				Integer numBridgesAtDestination = bridgesRequiredAtPoint3d.get(newIslandPoint3d);
				// A null count means the destination is new, so it joins the candidates with a
				// fresh set of directions; an existing island only gets its count raised.
				if (numBridgesAtDestination == null)
				{
					numBridgesAtDestination = 0;
					point3dToDirectionsTestedMap.put(newIslandPoint3d, new DirectionsTested3d());
				}
				numBridgesAtDestination += isDoubleBridge ? 2 : 1;
				bridgesRequiredAtPoint3d.put(newIslandPoint3d, numBridgesAtDestination);
				
				// These calls put the solution into bridgeList; a second call turns the single
				// bridge into a double one.
				addBridgeBetweenTwoIslands(islandToTraverseFrom, newIslandPoint3d);
				if (isDoubleBridge)
					addBridgeBetweenTwoIslands(islandToTraverseFrom, newIslandPoint3d);
				
				// Claims steps 0 to bridgeLength-1: from (0,0,0) in direction (1,0,0), stopping at
				// length 3 claims x = 0, 1 and 2, while the destination at x = 3 is guarded by
				// being an island.
				for (int step = 0 ; step < bridgeLength ; ++step)
				{
					int newX = islandToTraverseFrom.x + directionToTraverse.x * step;
					int newY = islandToTraverseFrom.y + directionToTraverse.y * step;
					int newZ = islandToTraverseFrom.z + directionToTraverse.z * step;
					Point3d newPoint3d = new Point3d(newX, newY, newZ);
					
					setSquareUsedAtPoint3d(newPoint3d);
				}
			}
		}
		
		// Released once generation ends; the isSquareUsed helpers must not be called after this.
		isSquareUsed = null;
	}
	
	/**
	 * Builds a fixed board of the eight corners of the radius-1 cube with preset counts.
	 */
	private void randomiseBoard_old()
	{
		bridgesRequiredAtPoint3d = new HashMap<Point3d, Integer>();
		
		bridgesRequiredAtPoint3d.put(new Point3d(-1, -1, -1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d(-1, -1,  1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d(-1,  1, -1), 3);
		bridgesRequiredAtPoint3d.put(new Point3d(-1,  1,  1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d( 1, -1, -1), 5);
		bridgesRequiredAtPoint3d.put(new Point3d( 1, -1,  1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d( 1,  1, -1), 4);
		bridgesRequiredAtPoint3d.put(new Point3d( 1,  1,  1), 4);
	}
	
	/**
	 * Larger values push the board further away and draw it smaller; onScale keeps it between
	 * MIN_ZOOM and MAX_ZOOM.
	 */
	protected float nearToObj = 6.5f; // Viewing distance, changed by pinch zoom
	/**
	 * Does nothing until the board exists, since onMeasure can call it first.
	 */
	private void updateWireframeToCurrentRotation()
	{
		if (bridgesRequiredAtPoint3d != null)
		{
			// Degrees are converted to radians for Math.cos and Math.sin.
			double rTheta = Math.PI * azimuth / 180.0;
			double rPhi   = Math.PI * elevation / 180.0;

			// Compute the sin and cos of the angles theta and phi
			float cosTheta = (float)Math.cos(rTheta);
			float sinTheta = (float)Math.sin(rTheta);
			float cosPhi = (float)Math.cos(rPhi);
			float sinPhi = (float)Math.sin(rPhi);
			
			float cosThetaCosPhi = cosTheta * cosPhi;
			float cosThetaSinPhi = cosTheta * sinPhi;
			float sinThetaCosPhi = sinTheta * cosPhi;
			float sinThetaSinPhi = sinTheta * sinPhi;
			
			// scale the coordinates so that the data look proper on the screen
			int zoom = backgroundRect.width() / 4;
			// Points are divided by (depth + near + nearToObj), so near and nearToObj together set
			// both the perspective strength and the apparent size.
			float near = 3.0f; // Distance to the near viewing plane
			
			// Both maps are cleared and rebuilt, so they hold exactly the current islands.
			screenCoordsOfPoint3dMap.clear();
			islandPoint3dToIslandDiameterMap.clear();
			
			Set<Point3d> islandPoint3dSet = bridgesRequiredAtPoint3d.keySet();
			
			for (Point3d islandPoint3d : islandPoint3dSet)
			{
				int x = islandPoint3d.x;
				int y = islandPoint3d.y;
				int z = islandPoint3d.z;
				
				// Rotate the current model coordinates
				float x1 = x   * cosTheta
						 + z   * sinTheta;

				float y1 = -sinThetaSinPhi * x
						 + y   * cosPhi
						 + z   * cosThetaSinPhi;

				float z1 = z   * cosThetaCosPhi
						 - x   * sinThetaCosPhi
						 - y   * sinPhi;

				// Apply the perspective transform
				x1 = x1 * near / (z1 + near + nearToObj);
				y1 = y1 * near / (z1 + near + nearToObj);

				// With both angles 0 and a 1000-pixel width, island (1,0,0) has x1 = 1*3/(0+3+6.5)
				// ≈ 0.316 and zoom 250, so xs0 = 500 + 79 + 0.5, truncated to 579; the 0.5 rounds.
				// Screen y grows downward, hence the minus.
				int xs0 = (int)(backgroundRect.width()  / 2 + zoom * x1 + 0.5);
				int ys0 = (int)(backgroundRect.height() / 2 - zoom * y1 + 0.5);
				
				Point2d pointOnScreen = new Point2d(xs0, ys0);
				screenCoordsOfPoint3dMap.put(islandPoint3d, pointOnScreen);
				
				// Islands further away are drawn smaller
				int islandDiameter = (int) (175.0f / (z1 + near + nearToObj));
				// The same island gets diameter 175/9.5 ≈ 18.4, truncated to 18 pixels.
				islandPoint3dToIslandDiameterMap.put(islandPoint3d, islandDiameter);
			}
		}
	}
	
	/**
	 * The whole frame is painted black first, since each frame is redrawn from nothing.
	 */
	private void erasePreviousFrame(Canvas canvas)
	{
		canvas.drawRect(backgroundRect, backgroundPaint);
	}
	
	/**
	 * Each bridge is a straight line between the projected centres of its two islands.
	 */
	private void drawBridges(Canvas canvas)
	{
		for (Bridge bridge : bridgeList)
		{
			Point2d island1CoordOnScreen = screenCoordsOfPoint3dMap.get(bridge.point1);
			Point2d island2CoordOnScreen = screenCoordsOfPoint3dMap.get(bridge.point2);

			// A double bridge is two lines shifted 8 pixels left and right of the centres.
			if (bridge.isDoubleBridge)
			{
				canvas.drawLine(island1CoordOnScreen.x - 8, island1CoordOnScreen.y,
								island2CoordOnScreen.x - 8, island2CoordOnScreen.y,
								doubleBridgePaint);
				canvas.drawLine(island1CoordOnScreen.x + 8, island1CoordOnScreen.y,
						island2CoordOnScreen.x + 8, island2CoordOnScreen.y,
						doubleBridgePaint);
			}
			else
			{
				canvas.drawLine(island1CoordOnScreen.x    , island1CoordOnScreen.y,
								island2CoordOnScreen.x    , island2CoordOnScreen.y, singleBridgePaint);
			}
		}
	}
	
	public boolean canCreateBridgeFromSelectedIsland(Point3d secondIsland)
	{
		// Two different islands can be linked only if they share two coordinates and no island lies
		// strictly between them on that line. Existing bridges are not checked here.
		if ((selectedIsland == null) || (secondIsland == null) || secondIsland.equals(selectedIsland))
			return false;
		
		// Ensure they are along the same line
		if (selectedIsland.x == secondIsland.x)
		{
			if (selectedIsland.y == secondIsland.y)
			{
				// Ensure there isn't an island in between them
				int minZ = Math.min(selectedIsland.z, secondIsland.z);
				int maxZ = Math.max(selectedIsland.z, secondIsland.z);
				
				// Only squares strictly between the two ends are checked: from z = 1 to z = 4 it
				// tests z = 2 and 3.
				for (int i = minZ + 1 ; i < maxZ ; ++i)
				{
					Point3d intermediatePoint3d = new Point3d(secondIsland.x, secondIsland.y, i);
					if (bridgesRequiredAtPoint3d.containsKey(intermediatePoint3d))
						return false;
				}
				
				return true;
			}
			else if (selectedIsland.z == secondIsland.z)
			{
				// Ensure there isn't an island in between them
				int minY = Math.min(selectedIsland.y, secondIsland.y);
				int maxY = Math.max(selectedIsland.y, secondIsland.y);
				
				for (int i = minY + 1 ; i < maxY ; ++i)
				{
					Point3d intermediatePoint3d = new Point3d(secondIsland.x, i, secondIsland.z);
					if (bridgesRequiredAtPoint3d.containsKey(intermediatePoint3d))
						return false;
				}
				
				return true;
			}
		}
		else if (selectedIsland.y == secondIsland.y)
		{
			if (selectedIsland.z == secondIsland.z)
			{
				// Ensure there isn't an island in between them
				int minX = Math.min(selectedIsland.x, secondIsland.x);
				int maxX = Math.max(selectedIsland.x, secondIsland.x);
				
				for (int i = minX + 1 ; i < maxX ; ++i)
				{
					Point3d intermediatePoint3d = new Point3d(i, secondIsland.y, secondIsland.z);
					if (bridgesRequiredAtPoint3d.containsKey(intermediatePoint3d))
						return false;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Counts bridge ends touching the island, a double bridge counting 2, and compares the total
	 * with the required number.
	 */
	private boolean doesIslandContainRequiredNumberOfBridges(Point3d islandPos)
	{
		int bridgeCount = 0;
		
		for (Bridge bridge : bridgeList)
		{
			if (bridge.point1.equals(islandPos) ||
				bridge.point2.equals(islandPos))
			{
				bridgeCount += bridge.isDoubleBridge ? 2 : 1;
			}
		}
		
		// Unboxing here requires islandPos to be an island.
		int requiredNumBridges = bridgesRequiredAtPoint3d.get(islandPos);
		return requiredNumBridges == bridgeCount;
	}
	
	private int getColorForIslandWithNumBridges(Point3d islandPos)
	{
		// Identity comparison works because selectedIsland and the sorted list share the same key
		// objects.
		if (islandPos == selectedIsland)
		{
			return Color.YELLOW;
		}
		
		// A satisfied island turns white whatever its number.
		if (doesIslandContainRequiredNumberOfBridges(islandPos))
			return Color.WHITE;
		
		Integer numBridgesRequiredForIsland = bridgesRequiredAtPoint3d.get(islandPos);
		
		switch (numBridgesRequiredForIsland)
		{
			case 1:
			{
				return Color.LTGRAY;
			}
			case 2:
			{
				return Color.GREEN;
			}
			case 3:
			{
				return Color.CYAN;
			}
			case 4:
			{
				return Color.MAGENTA;
			}
			case 5:
			{
				return Color.DKGRAY;
			}
			case 6:
			{
				return Color.GRAY;
			}
			case 7:
			{
				return Color.RED;
			}
			case 8:
			{
				return Color.argb(255, 0, 127, 127);
			}
			case 9:
			{
				return Color.argb(255, 127, 0, 0);
			}
			case 10:
			{
				return Color.argb(255, 0, 127, 0);
			}
			default:
			{
				return Color.BLUE;
			}
		}
	}
					
	/**
	 * Sorts by projected diameter (see compareTo), which shrinks with depth, so nearer islands are
	 * painted over farther ones.
	 */
	private List<Point3d> getIslandPointsBeforeTransformationOrderedByZ()
	{
		Set<Point3d> islandPointsBeforeTransformationUnordered = bridgesRequiredAtPoint3d.keySet();
		
		List<Point3d> list = new ArrayList<Point3d>(islandPointsBeforeTransformationUnordered);
		Collections.sort(list);
		
		return list;
	}
	
	private void drawIslands(Canvas canvas)
	{
		List<Point3d> islandPointsSortedByZOrder = getIslandPointsBeforeTransformationOrderedByZ();
		
		for (Point3d islandPoint3d : islandPointsSortedByZOrder)
		{
			Point2d islandCoordOnScreen = screenCoordsOfPoint3dMap.get(islandPoint3d);
			
			Integer diameter = islandPoint3dToIslandDiameterMap.get(islandPoint3d);
			
			RectF islandOval = new RectF(	islandCoordOnScreen.x - diameter / 2,
											islandCoordOnScreen.y - diameter / 2,
											islandCoordOnScreen.x + diameter / 2,
											islandCoordOnScreen.y + diameter / 2);

			// Islands that could be linked to the selected one get a yellow ring behind them.
			if (canCreateBridgeFromSelectedIsland(islandPoint3d))
			{
				// The halo reaches diameter/1.4 from the centre against diameter/2 for the island:
				// for diameter 18 that is 12 versus 9 pixels.
				RectF islandHaloOval = new RectF(	islandCoordOnScreen.x - (int)(diameter / 1.4),
													islandCoordOnScreen.y - (int)(diameter / 1.4),
													islandCoordOnScreen.x + (int)(diameter / 1.4),
													islandCoordOnScreen.y + (int)(diameter / 1.4));
				
				islandPaint.setColor(Color.YELLOW);
				
				canvas.drawOval  (islandHaloOval, islandPaint);
			}
			
			// Get the color for the contents of the island
			islandPaint.setColor(getColorForIslandWithNumBridges(islandPoint3d));
			
			// islandPaint is shared, so the colour is reset before every oval.
			canvas.drawOval  (islandOval, islandPaint);
		}
		
		// The numbers are drawn after all islands so that no island covers them
		Set<Point3d> pointsBeforeZOrder = bridgesRequiredAtPoint3d.keySet();
		// Sorting again keeps the numbers in the same depth order as the islands.
		List<Point3d> pointsAfterZOrder = new ArrayList<Point3d>(pointsBeforeZOrder);
		Collections.sort(pointsAfterZOrder);
		
		for (Point3d islandPoint3d : pointsAfterZOrder)
		{
			Integer numBridgesRequiredForIsland = bridgesRequiredAtPoint3d.get(islandPoint3d);
			Point2d pointOnScreen = screenCoordsOfPoint3dMap.get(islandPoint3d);
			
			// The count is drawn with its baseline starting at the island's centre.
			canvas.drawText("" + numBridgesRequiredForIsland, pointOnScreen.x, pointOnScreen.y, bridgesRequiredTextPaint);
		}
	}
	
	/**
	 * Bridges come before islands so island discs cover the bridge ends.
	 */
	void drawWireframe(Canvas canvas)
	{
		erasePreviousFrame(canvas);
		
		drawBridges(canvas);
		drawIslands(canvas);
	}
	
	/**
	 * Returns the nearest island (largest diameter) whose hit area contains the point, or null
	 * when none does.
	 */
	private Point3d getIslandAtScreenCoord(Point2d p)
	{
		Point3d islandIntersectionPointWithGreatestDiameter = null;
		int greatestDiameterForIslandIntersectingPoint = -1;
		
		Set<Point3d> pointsBeforeTransformation = bridgesRequiredAtPoint3d.keySet();
		for (Point3d pointBeforeTransformation : pointsBeforeTransformation)
		{
			Point2d pointAfterTransformation = screenCoordsOfPoint3dMap.get(pointBeforeTransformation);
			
			int islandDiameter = islandPoint3dToIslandDiameterMap.get(pointBeforeTransformation);
			
			int xDistFromPointToIslandCenter = Math.abs(p.x - pointAfterTransformation.x);
			int yDistFromPointToIslandCenter = Math.abs(p.y - pointAfterTransformation.y);
			
			int squareOfDistFromPointToCenter = xDistFromPointToIslandCenter * xDistFromPointToIslandCenter + yDistFromPointToIslandCenter * yDistFromPointToIslandCenter;
			int islandDiameterSquared = islandDiameter * islandDiameter;
			
			// The hit area has a radius equal to the full diameter, twice the drawn radius: with
			// diameter 18, a touch 15 pixels away hits (225 < 324).
			if (squareOfDistFromPointToCenter < islandDiameterSquared)
			{
				// Strictly greater, so among islands of equal diameter the first one met in
				// key-set order wins.
				if (islandDiameter > greatestDiameterForIslandIntersectingPoint)
				{
					islandIntersectionPointWithGreatestDiameter = pointBeforeTransformation;
					greatestDiameterForIslandIntersectingPoint = islandDiameter;
				}
			}
		}
		
		return islandIntersectionPointWithGreatestDiameter;
	}

	/**
	 * Repeated calls on the same pair cycle: no bridge, single, double, then removed again.
	 */
	public void addBridgeBetweenTwoIslands(Point3d firstIsland, Point3d secondIsland)
	{
		Bridge bridge = getBridgeBetweenTwoIslands(firstIsland, secondIsland);
		if (bridge == null)
		{
			bridge = new Bridge(firstIsland, secondIsland);
			bridgeList.add(bridge);
		}
		else
		{
			if (bridge.isDoubleBridge)
				bridgeList.remove(bridge);
			else
				bridge.isDoubleBridge = true;
		}
	}

	public Bridge getBridgeBetweenTwoIslands(Point3d firstIsland, Point3d secondIsland)
	{
		for (Bridge bridge : bridgeList)
		{
			// Endpoints are matched by equals(), in either order, so that bridges loaded from a
			// saved string match the board's islands.
			if ((bridge.point1.equals(firstIsland) || bridge.point1.equals(secondIsland)) &&
				(bridge.point2.equals(firstIsland) || bridge.point2.equals(secondIsland)))
			{
				return bridge;
			}
		}
		
		return null;
	}
	
	/**
	 * Every redraw uses the projection last computed; the rotation and zoom handlers recompute it
	 * before invalidating.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		drawWireframe(canvas);
	}
	
	/**
	 * Pinch changes nearToObj: a factor of 1.2 from 6.5 gives 7.8.
	 */
	private void createScaleGestureDetector()
	{
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The zoom is clamped to 0.1..30, and the island projection is recomputed for it
				// as onScroll does for a rotation.
				nearToObj *= detector.getScaleFactor();

				// Don't let the object get too small or too large
				if (nearToObj < MIN_ZOOM)
					nearToObj = MIN_ZOOM;
				else if (nearToObj > MAX_ZOOM)
					nearToObj = MAX_ZOOM;

				updateWireframeToCurrentRotation();
				invalidate();
				
				// true: the next factor is measured from this event, so factors do not compound.
				return true;
			}

			// Returning true is what lets the detector go on to call onScale.
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
			}
		});
	}

    /**
     * Only dragging is handled here; every other gesture uses the default handling.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
        	// The distances run from the previous event to this one, against the finger's
        	// direction, so the board turns as far as the finger moves.
        	float diffY = -distanceY;
            float diffX = -distanceX;

            // A 50-pixel drag to the right turns the azimuth by 50/5 = 10 degrees.
            diffY /= rotationSwipeSensitivity;
            diffX /= rotationSwipeSensitivity;

            // elevation is up/down
            // azimuth is left/right

            elevation += diffY;
        	azimuth   += diffX;
        	
        	updateWireframeToCurrentRotation();
        	invalidate();
        	
            return true;
        }
    }
    
    /**
     * Returns false at the first island whose bridge count differs from its requirement.
     */
    private boolean isPuzzleSolved()
    {
    	boolean solved = true;
    	
    	Set<Point3d> islandPositions = bridgesRequiredAtPoint3d.keySet();
    	for (Point3d island : islandPositions)
    	{
    		if (!doesIslandContainRequiredNumberOfBridges(island))
    		{
    			solved = false;
    			break;
    		}
    	}
    	
    	return solved;
    }
    
    /**
     * Sends the score request off the UI thread, then opens the scoreboard on it.
     */
    private class LoadWebPageASYNC extends AsyncTask<String, Void, String>
    {
        private Hashi3dView hashi3dView;

        public LoadWebPageASYNC(Hashi3dView hashi3dView)
        {
            this.hashi3dView = hashi3dView;
        }

        /**
         * Reads the whole response from the first URL as UTF-8 text.
         */
        @Override
        protected String doInBackground(String... uri)
        {
    		String responseString = "";

       		try (Scanner s = new Scanner(new URL(uri[0]).openStream(), "UTF-8"))
			{
				// The "\A" delimiter makes the whole stream a single token. Failures are caught
				// and yield an empty string; the stream is closed either way.
				responseString = s.useDelimiter("\\A").next();
			}
       		catch (Exception e)
			{
				e.printStackTrace();
			}

            return responseString;
        }

        /**
         * The scoreboard opens whether the response had text or the request failed and gave an
         * empty string.
         */
        @Override
        protected void onPostExecute(String result)
        {
            hashi3dView.openScoreBoard();
        }
    }
    
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing scoreboard activity to the top by clearing the
	 * activities above it rather than stacking another copy.
	 */
	public void openScoreBoard()
	{
       	Intent i = new Intent(this.getContext(), ScoreBoardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(i);
	}
	
    /**
     * An empty string is used when no nickname has been stored yet.
     */
    public void loadGameData(SharedPreferences prefs)
    {
        defaultNickname = prefs.getString(DEFAULT_NICKNAME_KEY, "");
    }
    
    /**
     * Updates the field used to prefill the dialog and stores it for later runs.
     */
    public void saveDefaultNickname(String defaultNickname)
    {
    	this.defaultNickname = defaultNickname;

    	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
		prefs.putString(DEFAULT_NICKNAME_KEY, defaultNickname);
		prefs.commit();
    }
    
    public static String webifyNickname(String nickname)
    {
    	// '=', '&', CR and LF are removed, and Uri.encode percent-encodes the rest (a space becomes
    	// %20, '#' %23, '+' %2B), so the name stays a single query value.
    	return Uri.encode(nickname.replace("=", "")
						.replace("&", "")
						.replace("\n", "")
						.replace("\r", ""));
    }

    /**
     * Asks for a nickname after a win; OK submits the saved time, Cancel does nothing.
     */
    public void showUserNameForScoreboardDialog()
	{
		final EditText txtNickname = new EditText(getContext());
		
		txtNickname.setText(defaultNickname);
		// The whole prefilled name is selected, so typing replaces it.
		txtNickname.setSelection(0, defaultNickname.length());
		
		// The saved time in milliseconds is truncated to whole seconds: 125999 ms becomes 125.
		final long timeTakenInSeconds = PuzzleActivity.getPuzzleTimeAtLastSave(this.getContext()) / 1000;
		Log.v("timeTakenInSeconds = " + timeTakenInSeconds, "hashi3d");
		
		new AlertDialog.Builder(getContext())
			.setTitle("Congratulations!")
			.setMessage("Please enter your nickname to see the best times for this puzzle.")
			.setView(txtNickname)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
				{
					// The nickname is stored as typed, while the request carries its web-safe
					// form.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						final LoadWebPageASYNC task = new LoadWebPageASYNC(Hashi3dView.this);
				    	
						final String nickname = txtNickname.getText().toString();
					    saveDefaultNickname(nickname);

					    final String webNickname = webifyNickname(txtNickname.getText().toString());
					    
				    	// The puzzle number comes from the saved description, the same source
				    	// setup() used to build the board.
				    	final int puzzleNumber = PuzzleDesc.getSavedPuzzleDesc(Hashi3dView.this.getContext()).puzzleNumber;
				    	
				    	final String url =	"http://scores.example/hashi3d/save_time.php" +
				    						"?name=" + webNickname +
				    						"&puzzle=" + puzzleNumber +
				    						"&time=" + timeTakenInSeconds +
				    						"&platform=android";
				    	// The request runs on a background thread; the scoreboard opens when it
				    	// completes.
				    	task.execute(url);
					}
				}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).show();
	}
    
    /**
     * The time is saved before the dialog reads it back.
     */
    protected void checkForVictory()
    {
    	if (isPuzzleSolved())
    	{
    		PuzzleActivity.saveTimeTakenOnPuzzle(getContext());
    		PuzzleDesc.setCurrentPuzzleSolved(getContext());
    		showUserNameForScoreboardDialog();
    	}
    }

	/**
	 * Returns false only for a finger-down rejected as too soon; every other event counts as
	 * handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean handled = true;
		
		// The scale detector sees every event, so a pinch is tracked even while the tap logic
		// below also runs.
		mScaleDetector.onTouchEvent(event);
		
		if (gestureDetector.onTouchEvent(event) == false && event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// This wasn't a "scroll" event, and only its finger down is a tap: the moves and the
			// release of a held tap add nothing.
			
			long epochTimeAtEvent = System.currentTimeMillis();
			long epochTimeSinceLastTouch = epochTimeAtEvent - epochTimeOfLastTouch;
			// The timer resets even for a rejected tap: with taps at 0, 150 and 300 ms, the second
			// is 150 ms after the first and the third 150 ms after the second, so both are
			// ignored.
			epochTimeOfLastTouch = epochTimeAtEvent;
			
			if (epochTimeSinceLastTouch >= MIN_MILLISECONDS_BETWEEN_TOUCHES)
			{
				Point2d touchPos = new Point2d((int)event.getX(), (int)event.getY());
				Point3d touchedIsland = getIslandAtScreenCoord(touchPos);
				
				boolean addedBridge = false;
				// A null touched island or no selection fails this check and falls through to
				// reselection.
				if (canCreateBridgeFromSelectedIsland(touchedIsland))
				{
					addBridgeBetweenTwoIslands(selectedIsland, touchedIsland);
					// Each bridge change is written to preferences at once, so it survives the
					// view being recreated.
					saveBridgeList();
					addedBridge = true;
				}
				else
				{
					// Tapping empty space sets the selection to null; tapping the selected island
					// again keeps it selected.
					selectedIsland = getIslandAtScreenCoord(touchPos);
				}
					
				invalidate();
				
				// A win can only follow a bridge change, so victory is checked only then.
				if (addedBridge)
					checkForVictory();
			}
			else
				handled = false;
		}
		
		return handled;
	}
}
