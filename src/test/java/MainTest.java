/*
 * Drives one running game, started once with its saved preferences wiped, through the same
 * listener calls a player's keys, clicks and window events make: menus, levels, enemies, pausing,
 * options and cheat codes. Each test starts from the main menu with every level uncleared, so no
 * test relies on another's progress. Frames are stepped while holding Main.gameLock, and a
 * waitForDraw pause comes before clicks so the draw thread has laid out the rectangles they read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game as a player starts and uses it, with the shipped levels. */
class MainTest {
	/**
	 * Cleared before start, so the game reads no earlier progress or options; tests later read
	 * what it saved here.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(Main.class);

	@BeforeAll
	static void start() throws Exception {
		prefs.clear();
		Driver.start(null);
	}

	@BeforeEach
	void fromTheMainMenuWithNothingCleared() {
		// Escape leaves any level or menu, and the typed zaqzaq code unclears every level.
		Driver.press(KeyEvent.VK_ESCAPE);
		Driver.type("-zaqzaq");
	}

	private static String menuState() throws Exception {
		return Driver.field(Main.class, "mainMenuState").toString();
	}

	@Test
	void startsOnTheMainMenuWithABoxPerLevel() throws Exception {
		assertTrue(Main.frame.isShowing());
		assertNull(Main.game);
		String text;
		try(InputStream in = Main.class.getClassLoader().getResourceAsStream("levels")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Each match is a level's id line followed by its time line, so matches count the levels
		// in the file in order.
		Matcher m = Pattern.compile("(?m)^(\\d+)\\ntime: (\\d+)\\n").matcher(text);
		Level[] levels = (Level[]) Driver.field(Main.class, "levels");
		Set<Rectangle> boxes = new HashSet<>();
		int count = 0;
		for(; m.find(); count++) {
			assertEquals(Integer.parseInt(m.group(1)), levels[count].id);
			assertEquals(Integer.parseInt(m.group(2)), levels[count].time);
			Rectangle box = Driver.button(Driver.levelInfo()[count]);
			assertFalse(box.isEmpty());
			boxes.add(box);
		}
		assertEquals(10, count);
		assertEquals(count, levels.length);
		assertEquals(count, boxes.size());
	}

	/**
	 * True when an enemy overlaps the player's circle, telling a contact death from one by a shot.
	 */
	private static boolean enemyOnPlayer(Game game) {
		for(Enemy e : game.getEnemies()) {
			if(e.collidesCircle(game.getPlayerX(), game.getPlayerY(), game.getPlayerRadius())) return true;
		}
		return false;
	}

	@Test
	void aLevelSpawnsItsEnemiesKillsOnContactAndAClickStartsItAgain() throws Exception {
		Driver.play(1);
		synchronized(Main.gameLock) {
			// Red and green, with the player kept still; a lost game is restarted with R.
			Set<Class<?>> seen = new HashSet<>();
			// Collects enemy classes as they appear, restarting with R after a loss, until two
			// distinct classes have been seen.
			Driver.stepUntil(() -> {
				for(Enemy e : Main.game.getEnemies()) seen.add(e.getClass());
				if(Main.game.isOver()) Driver.press(KeyEvent.VK_R);
				return seen.size() == 2;
			});
			assertEquals(Set.of(ShooterEnemy.class, ChargerEnemy.class), seen);

			// Steers onto the first enemy until the game ends; a shot may end it first.
			for(int tries = 0; !(Main.game.isOver() && enemyOnPlayer(Main.game)); tries++) {
				// Bounds the retries, since a shot can end a game before contact.
				assertTrue(tries < 50);
				Driver.press(KeyEvent.VK_R);
				Driver.stepUntil(() -> {
					Game game = Main.game;
					for(Enemy e : game.getEnemies()) {
						try {
							Driver.mouseAt(e.getX(), e.getY());
						} catch(Exception ex) {
							throw new RuntimeException(ex);
						}
						break;
					}
					return game.isOver();
				});
			}
			Game lost = Main.game;
			// A click anywhere after a loss must start a fresh game on the same level.
			Driver.listener.mousePressed(Driver.mouse(MouseEvent.MOUSE_PRESSED, 5, 5));
			assertNotSame(lost, Main.game);
			assertSame(lost.level, Main.game.level);
			assertFalse(Main.game.isOver());
		}
	}

	private static Game playToTheStart(int index) throws Exception {
		Game game = Driver.play(index);
		// Steps until survival time passes zero, the point these tests treat as the level's start.
		Driver.stepUntil(() -> game.getSurvivalTime() > 0);
		return game;
	}

	private static List<Enemy> enemies(Game game, Class<?> type) {
		List<Enemy> list = new ArrayList<>();
		for(Enemy e : game.getEnemies()) if(type.isInstance(e)) list.add(e);
		return list;
	}

	@Test
	void seekerAndTargeterLevelsHoldThem() throws Exception {
		// qazqaz clears every level, so all of them are open.
		Driver.type("qazqaz");
		for(int index = 3; index <= 4; index++) {
			List<Enemy> seekers = enemies(playToTheStart(index), SeekerEnemy.class);
			assertEquals(1, seekers.size());
			// Levels at indices 3 and 4 each hold one seeker, and only index 4's predicts.
			assertEquals(index == 4, Driver.field(seekers.get(0), "predict"));
			Driver.press(KeyEvent.VK_ESCAPE);
		}
		Game game = playToTheStart(5);
		Set<Integer> xs = new HashSet<>();
		for(Enemy e : enemies(game, TargeterEnemy.class)) {
			assertEquals(game.getHeight()/2, e.getY());
			xs.add(e.getX());
		}
		// Two targeters at mid-height, each 70 in from a side edge.
		assertEquals(Set.of(70, game.getWidth() - 70), xs);
		Driver.press(KeyEvent.VK_ESCAPE);

		// Orbits the spinner in the middle of the field.
		game = playToTheStart(8);
		Enemy targeter = enemies(game, TargeterEnemy.class).get(0);
		double radius = Utils.distance(targeter.getX(), targeter.getY(), game.getWidth()/2, game.getHeight()/2);
		int x = targeter.getX(), y = targeter.getY();
		Driver.step(10);
		assertTrue(x != targeter.getX() || y != targeter.getY());
		// It moved, yet its distance from the field centre stayed within 1.5 of the start.
		assertEquals(radius, Utils.distance(targeter.getX(), targeter.getY(), game.getWidth()/2, game.getHeight()/2), 1.5);
	}

	@Test
	void theSpinnerKillsOnContact() throws Exception {
		Driver.type("qazqaz");
		Game game = playToTheStart(6);
		synchronized(Main.gameLock) {
			// The spinner sits at the field centre; holding the mouse there must end the game
			// within 3000 survival units, three seconds.
			Driver.mouseAt(game.getWidth()/2, game.getHeight()/2);
			Driver.stepUntil(game::isOver);
			assertTrue(game.getSurvivalTime() < 3000);
		}
	}

	@Test
	void aMirrorLevelShowsTwoFieldsAndMirrorsTheMouse() throws Exception {
		Driver.type("qazqaz");
		Game game = playToTheStart(7);
		Game other = (Game) Driver.field(game, "mirrorGame");
		// The screen is two fields wide; the mouse 100 into the right field puts this player at
		// width minus 100 and the mirror game's player at x 100, with y kept at 300.
		assertEquals(2*game.getWidth(), game.getScreenWidth());
		synchronized(Main.gameLock) {
			Driver.mouseAt(game.getWidth() + 100, 300);
			Driver.step(200);
			assertEquals(game.getWidth() - 100, game.getPlayerX(), 1);
			assertEquals(100, other.getPlayerX(), 1);
			assertEquals(300, other.getPlayerY(), 1);
		}
	}

	private static int laserBeams(Game game) throws Exception {
		int count = 0;
		for(Object o : (Collection<?>) Driver.field(game, "drawables")) if(o instanceof LaserBeam) count++;
		return count;
	}

	@Test
	void theSpinnerFiresLasersInTheLastSixSeconds() throws Exception {
		Driver.type("qazqaz");
		Game game = playToTheStart(9);
		synchronized(Main.gameLock) {
			// No beam yet with six seconds left, then some once under six, while stepBesideSpinner
			// keeps the player clear of the arms.
			Driver.stepBesideSpinner(() -> game.getSecondsRemaining() <= 6);
			assertEquals(0, laserBeams(game));
			Driver.stepBesideSpinner(() -> game.getSecondsRemaining() < 6);
			assertTrue(laserBeams(game) > 0);
		}
	}

	@Test
	void levelsUnlockByCountUntilAnUnclearedBossExceptInTheFinalBossRun() throws Exception {
		Main.LevelInfo[] info = Driver.levelInfo();
		assertFalse(Main.isLevelUnlocked(-1));
		assertFalse(Main.isLevelUnlocked(info.length));
		// With nothing cleared, index 1 is open but index 2 is not; index -1 and the array length
		// are out of range.
		assertTrue(Main.isLevelUnlocked(1));
		assertFalse(Main.isLevelUnlocked(2));
		for(int i = 0; i < 3; i++) info[i].cleared = true;
		assertTrue(Main.isLevelUnlocked(3));
		assertFalse(Main.isLevelUnlocked(4));
		for(int i = 3; i < 8; i++) info[i].cleared = true;
		// With indices 0 to 7 cleared, index 9 opens although index 8 is still uncleared.
		assertTrue(Main.isLevelUnlocked(9));
	}

	@Test
	void pausesOnPAndWhenTheWindowLosesFocus() throws Exception {
		Game game = playToTheStart(0);
		synchronized(Main.gameLock) {
			Driver.press(KeyEvent.VK_P);
			// P pauses: thirty stepped frames leave survival time unchanged until a second P
			// resumes it.
			int time = game.getSurvivalTime();
			Driver.step(30);
			assertEquals(time, game.getSurvivalTime());
			Driver.press(KeyEvent.VK_P);
			Driver.step(30);
			assertTrue(game.getSurvivalTime() > time);
		}
		// Losing focus pauses as well; activating again leaves the window as the later tests
		// expect.
		Driver.listener.windowDeactivated(null);
		Driver.waitForDraw();
		assertTrue(game.isPaused());
		Driver.listener.windowActivated(null);
	}

	@Test
	void instructionsOpenFromKeyAndButtonWithAHeroThatFollowsTheMouse() throws Exception {
		Driver.press(KeyEvent.VK_I);
		assertEquals("INSTRUCTIONS", menuState());
		Game demo = (Game) Driver.field(Main.class, "instructionsGame");
		Driver.listener.mouseMoved(Driver.mouse(MouseEvent.MOUSE_MOVED, 300, 200));
		// The demo hero is moved by the running game, not by this test, so poll for up to five
		// seconds until it reaches the mouse.
		for(int i = 0; i < 100 && (demo.getPlayerX() != 300 || demo.getPlayerY() != 200); i++) Thread.sleep(50);
		assertEquals(300, demo.getPlayerX());
		assertEquals(200, demo.getPlayerY());
		Driver.press(KeyEvent.VK_BACK_SPACE);
		assertEquals("MAIN_MENU", menuState());

		Driver.waitForDraw();
		// Clicked after a draw and under gameLock, so the rectangle read is the one laid out.
		synchronized(Main.gameLock) {
			Driver.click(Driver.field(Main.class, "instructionsButton"));
		}
		assertEquals("INSTRUCTIONS", menuState());
		Driver.waitForDraw();
		synchronized(Main.gameLock) {
			Driver.click(Driver.field(Main.class, "mainMenuButton"));
		}
		assertEquals("MAIN_MENU", menuState());
	}

	@Test
	void optionsToggleFullScreenAndTheFpsCounterAndSaveThem() throws Exception {
		Driver.press(KeyEvent.VK_O);
		assertEquals("OPTIONS", menuState());
		// Each pass flips both options, on then off; the default given to getBoolean is the
		// opposite value, so a missing key fails the assert.
		for(boolean on : new boolean[] {true, false}) {
			Driver.clickOption("fpsButton");
			assertEquals(on, Driver.field(Main.class, "showFPS"));
			assertEquals(on, prefs.getBoolean("show_fps_counter", !on));
			Driver.clickOption("fullScreenButton");
			assertEquals(on, Main.isFullScreen());
			assertEquals(on, prefs.getBoolean("start_in_fullscreen", !on));
		}
	}

	@Test
	void cheatCodesClearOrUnclearEveryLevel() throws Exception {
		Driver.type("qazqaz");
		for(Main.LevelInfo info : Driver.levelInfo()) assertTrue(info.cleared);
		Driver.type("zaqzaq");
		for(Main.LevelInfo info : Driver.levelInfo()) assertFalse(info.cleared);
		// The stray x breaks the code, so nothing is cleared, and the saved list stays empty after
		// zaqzaq.
		Driver.type("qazxqaz");
		for(Main.LevelInfo info : Driver.levelInfo()) assertFalse(info.cleared);
		assertEquals("", prefs.get("levels_cleared", null));
	}
}
