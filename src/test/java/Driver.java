import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Test helper: starts the game in this JVM and drives it through its own listener, as the canvas
 * and frame do. As a main class it runs the game in a child JVM and performs the given actions.
 */
final class Driver {
	/** Three one-second levels with a spinner and no spawns before the level ends. */
	static final String EASY_LEVELS = "1\n2\n3\n".replaceAll("(\\d)\n",
			"$1\ntime: 1\nwidth: 1920\nheight: 1080\nspawn-freq: 100000 -> 100000\nspinner\nred: 1.0\n");

	static Main listener;

	/** Runs Main.init as main() does; levels replaces the shipped level list when not null. */
	static void start(String levels) throws Exception {
		ClassLoader shipped = Main.class.getClassLoader();
		// Only the "levels" resource is replaced; every other name goes to the shipped loader.
		ClassLoader loader = levels == null ? shipped : new ClassLoader(shipped) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return name.equals("levels")
						? new ByteArrayInputStream(levels.getBytes(StandardCharsets.UTF_8))
						: super.getResourceAsStream(name);
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			// The replacement loader is set only while Main.init runs, and is put back even when
			// init throws.
			Thread.currentThread().setContextClassLoader(loader);
			try {
				Main.init();
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				Thread.currentThread().setContextClassLoader(shipped);
			}
		});
		// The first mouse listener on the canvas must be the Main instance, or this cast fails.
		listener = (Main) Main.canvas.getMouseListeners()[0];
		listener.windowActivated(null);
		// Polls for up to 10 s (500 × 20 ms) until the first level's box has a size. It returns
		// without failing if it never does.
		for(int i = 0; i < 500 && button(levelInfo()[0]).isEmpty(); i++) Thread.sleep(20);
	}

	/** Reads a private field of an object, or a static one of a class. */
	static Object field(Object owner, String name) throws Exception {
		// A Class stands for its own static field, read with a null instance.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		// Only fields declared on this exact class are found, not inherited ones.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static Main.LevelInfo[] levelInfo() throws Exception {
		return (Main.LevelInfo[]) field(Main.class, "levelInfo");
	}

	static Rectangle button(Object button) throws Exception {
		if(button instanceof Main.LevelInfo) button = ((Main.LevelInfo) button).button;
		return (Rectangle) field(button, "rect");
	}

	/** Lets the draw thread show the current screen, so that its buttons are laid out. */
	static void waitForDraw() throws InterruptedException {
		Thread.sleep(200);
	}

	static void press(int code) {
		press(code, 0);
	}

	static void press(int code, int modifiers) {
		listener.keyPressed(new KeyEvent(Main.canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code,
				KeyEvent.CHAR_UNDEFINED));
	}

	static void type(String keys) {
		for(char c : keys.toCharArray()) {
			listener.keyTyped(new KeyEvent(Main.canvas, KeyEvent.KEY_TYPED, 0, 0,
					KeyEvent.VK_UNDEFINED, c));
		}
	}

	static MouseEvent mouse(int id, int x, int y) {
		// Button 0, click count 1, no modifiers and no popup trigger.
		return new MouseEvent(Main.canvas, id, 0, 0, x, y, 1, false);
	}

	/** Clicks the middle of a button (or of a level's box) as the draw thread laid it out. */
	static void click(Object button) throws Exception {
		Rectangle r = button(button);
		// Sent on the caller's thread; callers that need the event thread wrap it, as clickOption
		// does.
		listener.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, (int) r.getCenterX(), (int) r.getCenterY()));
	}

	/** Clicks an option on the event thread, as a real click is, and waits out the fade time. */
	static void clickOption(String button) throws Exception {
		waitForDraw();
		Object b = field(Main.class, button);
		SwingUtilities.invokeAndWait(() -> {
			try {
				click(b);
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		// Full screen ignores a second switch within its fade time.
		Thread.sleep(Main.FADE_TIME);
	}

	/** Moves the mouse to a point of the running game's field. */
	static void mouseAt(double x, double y) throws Exception {
		double scale = (Double) field(Main.class, "scale");
		// Field to screen: offset plus field times scale. With offset 100 and scale 0.5, field x
		// 960 is screen x 580.
		listener.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, (int) Math.round(Main.xOffset + x*scale),
				(int) Math.round(Main.yOffset + y*scale)));
	}

	/** Opens a level from the main menu and keeps the player where the game puts it. */
	static Game play(int index) throws Exception {
		listener.windowActivated(null);
		waitForDraw();
		// Holding the lock keeps the update thread from changing the game between these calls.
		synchronized(Main.gameLock) {
			click(levelInfo()[index]);
		}
		waitForDraw();
		synchronized(Main.gameLock) {
			// Puts the mouse on the player's start, so the player stays still.
			mouseAt(Main.game.getPlayerX(), Main.game.getPlayerY());
			return Main.game;
		}
	}

	/** Advances the game by n frames, as the update thread does. */
	static void step(int n) {
		synchronized(Main.gameLock) {
			for(int i = 0; i < n; i++) Main.game.nextFrame();
		}
	}

	/** Advances the game until the condition holds, failing after a bounded number of frames. */
	static void stepUntil(BooleanSupplier condition) {
		synchronized(Main.gameLock) {
			for(int i = 0; !condition.getAsBoolean(); i++) {
				// Fails instead of spinning forever when the condition is never met.
				if(i == 20000) throw new IllegalStateException("not reached in " + i + " frames");
				Main.game.nextFrame();
			}
		}
	}

	/** Advances the game until the condition holds, keeping the player between two spinner arms. */
	static void stepBesideSpinner(BooleanSupplier condition) throws Exception {
		synchronized(Main.gameLock) {
			Spinner spinner = (Spinner) field(Main.game, "spinner");
			for(int i = 0; !condition.getAsBoolean(); i++) {
				// Unlike stepUntil, this also fails if the game ends first.
				if(i == 20000 || Main.game.isOver()) throw new IllegalStateException("not reached");
				// Aims 300 units from the spinner at 225° past its angle, recomputed every frame
				// so the target turns with it.
				double a = spinner.getAngle() + Math.PI*5/4;
				mouseAt(spinner.getX() + 300*Math.cos(a), spinner.getY() + 300*Math.sin(a));
				Main.game.nextFrame();
			}
		}
	}

	/** On an easy level: survives to victory and half a second longer, then dies on the spinner. */
	static void winAndDie() throws Exception {
		synchronized(Main.gameLock) {
			Game game = Main.game;
			stepBesideSpinner(game::isVictorious);
			// Survival time is in milliseconds, so 500 is half a second.
			int end = game.getSurvivalTime() + 500;
			stepBesideSpinner(() -> game.getSurvivalTime() >= end);
			// The easy levels' spinner sits in the middle of the field.
			mouseAt(game.getWidth()/2, game.getHeight()/2);
			stepUntil(game::isOver);
		}
	}

	/**
	 * Child JVM: starts the easy levels, then for each argument: "qazqaz" types it, "win" wins
	 * level 1 and plays on, "fps" and "fullscreen" click those options, "show" prints the saved
	 * state, "quit", "ctrl-q" and "close" end the program by that path.
	 */
	public static void main(String[] args) throws Exception {
		try {
			act(args);
		} finally {
			// The game's own threads would keep this JVM alive.
			Thread.sleep(3000);
			// Exit code 3 means the actions did not end the program within three seconds.
			// ProgressTest expects the game's own exit code 0.
			System.exit(3);
		}
	}

	private static void act(String[] args) throws Exception {
		start(EASY_LEVELS);
		for(String arg : args) {
			switch(arg) {
				case "win":
					play(0);
					Game game = Main.game;
					// The easy levels last one second, so 1500 ms is past victory.
					stepBesideSpinner(() -> game.getSurvivalTime() >= 1500);
					break;
				case "fps":
				case "fullscreen":
					// Escape goes to the main menu, O opens options and backspace returns.
					press(KeyEvent.VK_ESCAPE);
					press(KeyEvent.VK_O);
					clickOption(arg.equals("fps") ? "fpsButton" : "fullScreenButton");
					press(KeyEvent.VK_BACK_SPACE);
					break;
				case "show":
					StringBuilder sb = new StringBuilder();
					for(Main.LevelInfo info : levelInfo()) {
						// One token per level: 'c' or '-', then the high score or '-'.
						sb.append(info.cleared ? 'c' : '-');
						sb.append(info.hasHighScore() ? info.getHighScore() + " " : "- ");
					}
					System.out.println(sb + "fps=" + field(Main.class, "showFPS") + " fullscreen=" + Main.isFullScreen());
					break;
				case "quit":
					press(KeyEvent.VK_ESCAPE);
					waitForDraw();
					click(field(Main.class, "quitButton"));
					break;
				case "ctrl-q":
					press(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK);
					break;
				case "close":
					// Sent straight to the listener, as the frame would on a close.
					listener.windowClosing(new WindowEvent(Main.frame, WindowEvent.WINDOW_CLOSING));
					break;
				default:
					type(arg);
			}
		}
	}
}
