/*
 * Tests Level.parse on one block of level text: the fields it fills, that it reads exactly one
 * level and leaves the reader on the following line, and which malformed blocks make it throw
 * IOException; also checks the values getSpawnTime gives across and after a level.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class LevelTest {
	/**
	 * A comment and a blank line come before the id, the three spawn-freq values fill minSpawn,
	 * maxSpawn and afterSpawn, and the enemy shares sum to exactly 1.
	 */
	private static final String LEVEL = "# a comment\n\n2\ntime: 30\nwidth: 800\nheight: 600\n"
			+ "spawn-freq: 90 -> 40 -> 20\nboss, spinner\nred: 0.5\ngreen: 0.25\npurple: 0.25\nnext line\n";

	private static Level parse(String text, int expectedID) throws IOException {
		return Level.parse(new BufferedReader(new StringReader(text)), expectedID);
	}

	@Test
	void parsesAWellFormedLevelAndStopsAfterIt() throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(LEVEL));
		Level level = Level.parse(in, 2);
		assertEquals(2, level.id);
		assertEquals(30, level.time);
		assertEquals(800, level.width);
		assertEquals(600, level.height);
		assertEquals(90, level.minSpawn);
		assertEquals(40, level.maxSpawn);
		assertEquals(20, level.afterSpawn);
		assertTrue(level.isBossLevel());
		assertTrue(level.hasFlag("spinner"));
		assertFalse(level.hasFlag("mirror"));
		assertEquals("next line", in.readLine());

		// Tenths that fall just below 1 in floating point still end the enemy list.
		in = new BufferedReader(new StringReader(LEVEL.replace("red: 0.5\ngreen: 0.25\npurple: 0.25",
				"red: 0.7\ngreen: 0.2\npurple: 0.1")));
		assertEquals(2, Level.parse(in, 2).id);
		assertEquals("next line", in.readLine());
	}

	@Test
	void rejectsMalformedLevels() {
		assertThrows(IOException.class, () -> parse(LEVEL, 3), "wrong id");
		// 0.5 + 0.375 + 0.25 is 1.125, past 1.
		assertThrows(IOException.class, () -> parse(LEVEL.replace("green: 0.25", "green: 0.375"), 2),
				"shares past 1");
		assertThrows(IOException.class, () -> parse(LEVEL.replace("green:", "blue:"), 2), "unknown type");
		// Swapping time and width must fail, so the keys have to come in a fixed order.
		assertThrows(IOException.class, () -> parse(LEVEL.replace("time: 30\nwidth: 800", "width: 800\ntime: 30"), 2),
				"line out of order");
	}

	@Test
	void spawnTimeRampsThenMovesToItsSettledValue() {
		// The asserts fit a ramp from 100 at time 0 to 40 at 60: at 30, halfway, that gives 70;
		// past 60 the value moves from 40 to 10, halfway at 65 (25) and there by 70.
		Level level = new Level(1, 800, 600, 60, 100, 40, 10, new TreeSet<String>(),
				new ArrayList<EnemyFactory>(), new ArrayList<Double>());
		assertEquals(70, level.getSpawnTime(30));
		assertEquals(25, level.getSpawnTime(65));
		assertEquals(10, level.getSpawnTime(70));
	}
}
