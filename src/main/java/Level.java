/*
 * Reads a level description from text and keeps, per level, the field size, the spawn timing
 * curve, the flags and a weighted list of enemy types. parse takes, in order: a positive ID line,
 * then "time:", "width:", "height:" and "spawn-freq:" lines, then an optional flag line, then
 * "type: share" lines until the shares reach 1. Shares are stored as running totals, which
 * getRandomEnemy compares against one uniform random number to pick a type. getSpawnTime turns the
 * elapsed time into a spawn interval along that curve.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class Level {
	/**
	 * Level with no enemy types and spawn values of Integer.MAX_VALUE, built once in the static
	 * block.
	 */
	public static final Level emptyLevel;
	
	public final int id, width, height,
		time, minSpawn, maxSpawn, afterSpawn;
	private final Set<String> flags;
	
	// Types of enemies for each level.
	private final ArrayList<? extends EnemyFactory> enemies;
	
	// Cumulative frequencies, one per enemy type.
	private final ArrayList<Double> freqs;
	
	static {
		// Default arguments for an empty level.
		int id = 0, width = 1920, height = 1080, time = 60;
		// Used for all three spawn values of the empty level.
		int spawn = Integer.MAX_VALUE;
		
		ArrayList<EnemyFactory> enemies = new ArrayList<EnemyFactory>();
		ArrayList<Double> freqs = new ArrayList<Double>();
		
		emptyLevel = new Level(id, width, height, time,
			spawn, spawn, spawn, new TreeSet<String>(), enemies, freqs);
	}
	
	public Level(int id, int width, int height, int time,
		int minSpawn, int maxSpawn, int afterSpawn, Set<String> flags,
		ArrayList<? extends EnemyFactory> enemies,
		ArrayList<Double> freqs) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.time = time;
		this.minSpawn = minSpawn;
		this.maxSpawn = maxSpawn;
		this.afterSpawn = afterSpawn;
		this.flags = flags;
		this.enemies = enemies;
		this.freqs = freqs;
	}
	
	/**
	 * Reads a level without checking its ID.
	 */
	public static Level parse(BufferedReader in) throws IOException {
		return parse(in, 0);
	}
	
	public boolean hasFlag(String flag) {
		return flags.contains(flag);
	}
	
	public boolean isBossLevel() {
		return hasFlag("boss");
	}
	
	/**
	 * Interpolates linearly from minSpawn to maxSpawn over time, then from maxSpawn to afterSpawn
	 * over a further 10 units, and holds afterSpawn after that; integer division truncates.
	 * Example: min 60, max 20, time 60, t 30 gives 60 + (-40)*30/60 = 40.
	 */
	public int getSpawnTime(int t) {
		if (t >= time) {
			t -= time;
			if (t >= 10) {
				return afterSpawn;
			} else {
				// Example: max 20, after 10, five units past time gives 20 + (-10)*5/10 = 15.
				return maxSpawn + (afterSpawn - maxSpawn) * t / 10;
			}
		} else {
			return minSpawn + (maxSpawn - minSpawn) * t / time;
		}
	}
	
	/**
	 * Returns a new enemy of the first type whose running total exceeds r. Example: totals [0.5,
	 * 0.8, 1.0] and r 0.65 pick index 1.
	 */
	public Enemy getRandomEnemy(Game game) {
		double r = Math.random();
		for (int i = 0; i < enemies.size(); i++) {
			if (r < freqs.get(i)) {
				return enemies.get(i).make(game);
			}
		}
		// Reached when no total exceeds r, as with the empty level's empty list.
		throw new RuntimeException();
	}
	
	// If expectedID is positive, throws an exception if this is not matched.
	public static Level parse(BufferedReader in, int expectedID) throws IOException {
		// An ID of zero or below is rejected, which is why zero can mean "don't check" in
		// expectedID.
		int id = Integer.parseInt(readLine(in));
		if (id <= 0) throw new IOException("Invalid level ID: " + id);
		
		if (expectedID > 0 && id != expectedID) {
			throw new IOException("Level ID was " + id + "; expected " + expectedID);
		}
		
		int time = Integer.parseInt(removeStart(readLine(in), "time:").trim());
		int width = Integer.parseInt(removeStart(readLine(in), "width:").trim());
		int height = Integer.parseInt(removeStart(readLine(in), "height:").trim());
		String spawns = removeStart(readLine(in), "spawn-freq:").trim();
		String[] halves = spawns.split("->");
		
		// Accepts "start -> end" or "start -> end -> after"; with two values the rate after the
		// time limit stays at end.
		if (halves.length != 2 && halves.length != 3) throw new IOException();
		
		int startingSpawn, endingSpawn, afterSpawn;
		if (halves.length == 2) {
			startingSpawn = Integer.parseInt(halves[0].trim());
			endingSpawn = Integer.parseInt(halves[1].trim());
			afterSpawn = endingSpawn;
		} else {
			startingSpawn = Integer.parseInt(halves[0].trim());
			endingSpawn = Integer.parseInt(halves[1].trim());
			afterSpawn = Integer.parseInt(halves[2].trim());
		}
		
		String line = readLine(in);
		Set<String> flagSet = new TreeSet<>();
		// A line with no colon is a flag list; a line with a colon is already the first enemy
		// line, so flags can't contain colons.
		if (line.indexOf(':') < 0) {
			// Treat this as a comma-separated list of level flags.
			String[] flags = line.split(",");
			for (String flag : flags) flagSet.add(flag.trim());
			line = readLine(in);
		}
		
		double totalFreq = 0;
		
		ArrayList<EnemyFactory> enemies = new ArrayList<EnemyFactory>();
		ArrayList<Double> freqs = new ArrayList<Double>();
		// Stops as soon as the running total reaches 1 or more, so a total that overshoots, like
		// 0.6 + 0.5, ends the loop and fails the check below.
		while (totalFreq < 1) {
			halves = line.split(":");
			String type = halves[0].trim();
			double val = Double.parseDouble(halves[1].trim());
			
			EnemyFactory factory = getFactory(type);
			
			// Rounded to nine decimals, so that shares such as tenths add up to exactly 1.
			totalFreq = Math.round((totalFreq + val) * 1e9) / 1e9;
			enemies.add(factory);
			freqs.add(totalFreq);
			// The line after the last enemy isn't read, so a following parse call on the same
			// reader starts at the next level's ID line.
			if (totalFreq < 1) line = readLine(in);
		}
		
		// Shares that do not add up to 1 on paper are rejected here.
		if (totalFreq != 1) {
			throw new IOException(id + ": frequencies should add up to 1.0, but they add up to " + totalFreq);
		}
		
		return new Level(id, width, height, time, startingSpawn,
			endingSpawn, afterSpawn, flagSet, enemies, freqs);
	}
	
	/**
	 * Matches the three colour names in any letter case.
	 */
	private static EnemyFactory getFactory(String type) throws IOException {
		if (type.equalsIgnoreCase("red")) return ShooterEnemy.factory;
		if (type.equalsIgnoreCase("green")) return ChargerEnemy.factory;
		if (type.equalsIgnoreCase("purple")) return LaserEnemy.factory;
		
		throw new IOException("Unrecognized enemy type: " + type);
	}
	
	/**
	 * The prefix must match exactly and case-sensitively at the very start; callers trim what
	 * follows.
	 */
	private static String removeStart(String s, String start) throws IOException {
		if (!s.startsWith(start)) {
			throw new IOException(s + " does not start with " + start);
		}
		
		return s.substring(start.length());
	}
	
	/**
	 * Skips empty lines and lines starting with '#', and returns null at end of input; lines of
	 * only spaces aren't skipped.
	 */
	private static String readLine(BufferedReader in) throws IOException {
		String ans;
		
		do {
			ans = in.readLine();
		} while (ans != null && (ans.length() == 0 || ans.charAt(0) == '#'));
		
		return ans;
	}
}
