/*
 * Describes a puzzle by difficulty, number and board radius, and builds the labels and
 * shared-preference keys for the puzzle currently selected. getSavedPuzzleDesc rebuilds the
 * description from the values ChoosePuzzleActivity stores. Every static key helper calls it again,
 * so each returns the key for whatever puzzle is selected at that moment. Keys are a fixed prefix
 * plus the puzzle number alone, such as PUZZLE_SOLVED_KEY7 for puzzle 7, so the difficulty plays
 * no part in them.
 */
package com.velleren.hashi3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PuzzleDesc{
	
	private static final String PUZZLE_TIME_KEY = "PUZZLE_TIME_KEY";
	private static final String PUZZLE_SOLVED_KEY = "PUZZLE_SOLVED_KEY";
	
	private static final String BRIDGE_LIST_KEY = "BRIDGE_LIST_KEY";
	
	Difficulty difficulty;
	int puzzleNumber;
	int boardRadius;
	
	PuzzleDesc(Difficulty difficulty, int puzzleNumber, int boardRadius){
		this.difficulty = difficulty;
		this.puzzleNumber = puzzleNumber;
		this.boardRadius = boardRadius;
	}
	
	public String getScoreBoardTitle(){
		
		// 60 puzzles per pack, and pack 0 is the welcome pack. For example, 125 gives pack 2,
		// puzzle 5; numbers within a pack run 1 to 60, as ChoosePuzzleActivity numbers them.
		int puzzlePack = (puzzleNumber - 1) / 60;
		int puzzleNumberWithinPack = (puzzleNumber - 1) % 60 + 1;
		
		return puzzlePack == 0 ?
				
				"Welcome Pack Puzzle "+ puzzleNumberWithinPack
				:
				
				"Puzzle "+puzzleNumberWithinPack+" Pack "+puzzlePack
				;
	}
	
	public String toString(){
		
		// Uses the same pack arithmetic as getScoreBoardTitle, but outside the welcome pack it
		// appends the difficulty's description; for example, 61 gives "Puzzle 1 Pack 1 (" plus the
		// description plus ")".
		int puzzlePack = (puzzleNumber - 1) / 60;
		int puzzleNumberWithinPack = (puzzleNumber - 1) % 60 + 1;
		
		return puzzlePack == 0 ?
				
				"Welcome Pack Puzzle "+puzzleNumberWithinPack
				:
				
				"Puzzle "+puzzleNumberWithinPack+" Pack "+puzzlePack+" ("+difficulty.getDescription()+")"
				;
	}
	
	public static String getKeyForCurrentPuzzleTime(Context context){
		
		PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(context);
		
		return PUZZLE_TIME_KEY+puzzleDesc.puzzleNumber;
	}
	
	public static void setCurrentPuzzleSolved(Context context){
		
		PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(context);
		String puzzleSolvedKey = PUZZLE_SOLVED_KEY + puzzleDesc.puzzleNumber;
		
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
						
		edit.putBoolean(puzzleSolvedKey, true);
		
		// commit writes synchronously, so isCurrentPuzzleSolved sees the flag as soon as this
		// returns.
		edit.commit();		
	}
	
	public static boolean isCurrentPuzzleSolved(Context context){
		
		PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(context);
		String puzzleSolvedKey = PUZZLE_SOLVED_KEY + puzzleDesc.puzzleNumber;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(puzzleSolvedKey, false);
	}
	
	/**
	 * Builds the same key format as isCurrentPuzzleSolved, but for any puzzle number rather than
	 * only the selected one.
	 */
	public static String getPuzzleSolvedKey(int puzzleNumber){
		
		return PUZZLE_SOLVED_KEY + puzzleNumber;		
	}
	
	public static PuzzleDesc getSavedPuzzleDesc(Context context){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String difficultyString = prefs.getString(ChoosePuzzleActivity.PUZZLE_DIFFICULTY_KEY, Difficulty.VERY_EASY.toString());		
		// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
		// Difficulty constant.
		Difficulty difficulty = Enum.valueOf(Difficulty.class, difficultyString);
		
		// The defaults apply when no puzzle has been chosen yet: puzzle 1, board radius 2, and
		// VERY_EASY from the line above.
		int puzzleNumber = prefs.getInt(ChoosePuzzleActivity.PUZZLE_NUMBER_KEY, 1);		
		int boardRadius = prefs.getInt(ChoosePuzzleActivity.PUZZLE_BOARD_RADIUS, 2);
		
		return new PuzzleDesc(difficulty, puzzleNumber, boardRadius);
	}
	
	public static String getBridgeListKeyForCurrentPuzzle(Context context){
		
		PuzzleDesc puzzleDesc = PuzzleDesc.getSavedPuzzleDesc(context);
		
		return BRIDGE_LIST_KEY + puzzleDesc.puzzleNumber;
	}

}
