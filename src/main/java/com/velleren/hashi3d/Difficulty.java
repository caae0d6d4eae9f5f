package com.velleren.hashi3d;

public enum Difficulty {
	// Double bridge chance, and density.
	VERY_EASY("very easy",0.9f,0.35f),
	EASY("easy",0.65f,0.50f),
	MEDIUM("medium",0.45f,0.75f),
	HARD("hard",0.30f,0.85f),
	VERY_HARD("very hard",0.25f,0.95f);
	
	private final String description;
	private final float chanceOfDoubleBridge;
	private final float density;
	private Difficulty(String description, float chanceOfDoubleBridge, float density) {
		this.description = description;
		this.chanceOfDoubleBridge = chanceOfDoubleBridge;
		this.density = density;
	}
	
	// Chance from 0.0-1.0 that a bridge connecting two stepping stones will be a double-bridge.
	public float getChanceOfDoubleBridge() { return this.chanceOfDoubleBridge; }
	
	// Density of the puzzle, from 0.0-1.0.
	public float getDensity() { return this.density; }
	
	public String getDescription() { return this.description; }
}
