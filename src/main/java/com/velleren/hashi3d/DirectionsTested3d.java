package com.velleren.hashi3d;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Keeps track of which of the six directions have not been tried yet, and hands them
 * out in random order.
 */
public class DirectionsTested3d {
	public class NoUnusedDirectionsException extends Exception {}
	
	List<Direction> unusedDirections = new LinkedList<Direction>(Arrays.asList(Direction.values()));	// Initially, all directions are unused.
	
	// Purpose: Choose a random direction from the enum Direction. This method will only return
	// directions that are UNUSED, and marks the returned direction as used.
	public Direction getRandomUnusedDirection(Random gen) throws NoUnusedDirectionsException {
		if (unusedDirections.isEmpty()) {
			throw new NoUnusedDirectionsException();
		}
		
		int potentialDirection = gen.nextInt(unusedDirections.size());
		Direction direction = unusedDirections.get(potentialDirection);
		unusedDirections.remove(potentialDirection);
		
		return direction;
	}

	// Six directions in which points can be connected in a 3d puzzle.
	public enum Direction {
		UP(Hashi3dView.getInstance().new Point3d(0,-1,0)),
		DOWN(Hashi3dView.getInstance().new Point3d(0,1,0)),
		LEFT(Hashi3dView.getInstance().new Point3d(-1,0,0)),
		RIGHT(Hashi3dView.getInstance().new Point3d(1,0,0)),
		BACKWARDS(Hashi3dView.getInstance().new Point3d(0,0,-1)),
		FORWARDS(Hashi3dView.getInstance().new Point3d(0,0,1));
		
		public Hashi3dView.Point3d vector;	// Unit vector for this direction.
		
		Direction(Hashi3dView.Point3d unitVector) {
			this.vector = unitVector;
		}
	}
}
