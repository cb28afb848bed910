/*
 * Drives the game through Driver on the easy levels, after emptying the stored preferences. Before
 * each test it returns to the main menu and wipes every level's cleared flag and high score in
 * memory. The tests then play levels to a win and check three things: progress and moving on, the
 * rows drawn on the high-score screen, and the reset confirmation that must empty the stored keys.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Winning, high scores and resetting them, on three one-second levels. */
class WinTest {
	/**
	 * This is the node under Main's package, where levels_cleared and high_scores are read back at
	 * the end.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);

	@BeforeAll
	static void start() throws Exception {
		prefs.clear();
		Driver.start(Driver.EASY_LEVELS);
	}

	@BeforeEach
	void fromTheMainMenuWithNoProgress() throws Exception {
		Driver.press(KeyEvent.VK_ESCAPE);
		for(Main.LevelInfo info : Driver.levelInfo()) {
			info.cleared = false;
			info.clearHighScore();
		}
	}

	private static void click() {
		// After a win, this press moves to the next level. After the third level it leaves the
		// game.
		Driver.listener.mousePressed(Driver.mouse(MouseEvent.MOUSE_PRESSED, 5, 5));
	}

	@Test
	void winningClearsTheLevelSavesTheTimeAndGoesOn() throws Exception {
		Main.LevelInfo first = Driver.levelInfo()[0];
		assertFalse(Main.isLevelUnlocked(2));
		Game game = Driver.play(0);
		// Holding Main.gameLock stops any other thread that locks it from changing the game
		// between these steps and the checks.
		synchronized(Main.gameLock) {
			Driver.stepBesideSpinner(game::isVictorious);
			assertTrue(first.cleared);
			assertTrue(Main.isLevelUnlocked(2));
			// A victorious game is not over yet. Only winAndDie ends it, and the high score is
			// saved at that point.
			assertFalse(game.isOver());
			Driver.winAndDie();
			// Saved as the game ends, a frame before its clock stops.
			assertEquals(Double.parseDouble(game.getFormattedSurvivalTime()), first.getHighScore(), 0.02);
			assertTrue(first.getHighScore() >= 1.5);

			// T starts a new game on the same level, with id 1. C and the clicks then go on to
			// levels 2 and 3.
			Driver.press(KeyEvent.VK_T);
			assertNotSame(game, Main.game);
			assertEquals(1, Main.game.level.id);
			Driver.winAndDie();
			Driver.press(KeyEvent.VK_C);
			assertEquals(2, Main.game.level.id);
			Driver.winAndDie();
			click();
			assertEquals(3, Main.game.level.id);
			Driver.winAndDie();
			click();
			assertNull(Main.game);
		}
	}

	/** Counts the bands of rows that hold pure white pixels, above the "back" button. */
	private static int whiteLines() {
		BufferedImage img = new BufferedImage(Main.canvas.getWidth(), Main.canvas.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Main.render(img.createGraphics());
		int lines = 0;
		boolean inLine = false;
		// The bottom 100 rows are skipped so that the back button is not counted.
		for(int y = 0; y < img.getHeight() - 100; y++) {
			boolean white = false;
			// The alpha byte is masked off, so only pure white counts.
			for(int x = 0; x < img.getWidth(); x++) white |= (img.getRGB(x, y) & 0xffffff) == 0xffffff;
			// A band is counted once, at its top row. For example, white rows 10 to 14 and 20 to
			// 22 give 2.
			if(white && !inLine) lines++;
			inLine = white;
		}
		return lines;
	}

	@Test
	void highScoresShowTheSavedBestTimes() throws Exception {
		Driver.press(KeyEvent.VK_H);
		assertEquals("HIGH_SCORE", Driver.field(Main.class, "mainMenuState").toString());
		// There is no saved time yet, so no white rows appear. After one win there is exactly one
		// band.
		assertEquals(0, whiteLines());
		Driver.press(KeyEvent.VK_ESCAPE);
		Driver.play(1);
		Driver.winAndDie();
		Driver.press(KeyEvent.VK_ESCAPE);
		Driver.press(KeyEvent.VK_H);
		assertEquals(1, whiteLines());
	}

	@Test
	void resetProgressAsksAndOnlyYClears() throws Exception {
		Driver.play(0);
		Driver.winAndDie();
		Driver.press(KeyEvent.VK_ESCAPE);
		Driver.press(KeyEvent.VK_O);
		Main.LevelInfo first = Driver.levelInfo()[0];
		// No confirmation has been opened yet, so Y here leaves the progress as it is.
		Driver.press(KeyEvent.VK_Y);
		assertTrue(first.cleared && first.hasHighScore());
		Driver.waitForDraw();
		synchronized(Main.gameLock) {
			Driver.click(Driver.field(Main.class, "resetProgressButton"));
			// N declines the reset, and only the later Y clears the progress.
			Driver.press(KeyEvent.VK_N);
			assertTrue(first.cleared && first.hasHighScore());
			Driver.press(KeyEvent.VK_Y);
		}
		assertFalse(first.cleared || first.hasHighScore());
		// After a reset, both keys are stored as empty strings rather than removed.
		assertEquals("", prefs.get("levels_cleared", null));
		assertEquals("", prefs.get("high_scores", null));
	}
}
