/*
 * Runs the game shell: it shows a loading screen, loads images and levels from the class path,
 * then rebuilds the frame around a canvas and starts two threads. The update thread calls
 * processFrame roughly every FRAME_DELAY and signals the draw thread through a FrameLock. The draw
 * thread then renders either the current Game or one of the main menu screens through a two-buffer
 * strategy. gameLock is the monitor that both threads and the AWT input handlers share around the
 * current game and menu state, while drawLock keeps drawing apart from resolution and full screen
 * changes. Level progress, high scores and options are read from user Preferences at start and
 * written back on changes and by a shutdown hook.
 */
import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Every field is static; the single instance made in init only serves as the key, mouse, window
 * and component listener for the canvas and frame.
 */
public class Main implements KeyListener, MouseListener, MouseMotionListener, WindowListener, ComponentListener {
	/** The maximum number of FPS to aim for. */
	public static final int FPS = 60;
	/** The time delay in milliseconds for a frame of constant speed (a tick),
	  * as rounded down from the delay given by the FPS. */
	public static final int FRAME_DELAY = 1000/FPS;
	/** The time delay in milliseconds as accurately represented by a double. */
	public static final double DEC_FRAME_DELAY = 1000.0/FPS;
	
	/**
	 * Printed next to TITLE in the first debug trace.
	 */
	public static final String VERSION = "0.1";
	
	/** Decodes one character of an encoded string. */
	private static final char charFor(int code) {
		return (char) ((code - 17)/12);
	}
	/**
	 * Cleared by loadImage on any failed image; init checks it after loading and shows an error
	 * dialog, then exits with status 1 when it is false.
	 */
	public static boolean loadSuccess = true;
	
	/** Time for full screen transition in milliseconds. */
	public static final int FADE_TIME = 400;
	/** Debug mode, where traces are printed and errors end the program. */
	public static final boolean DEBUG =
			"true".equalsIgnoreCase(System.getProperty("debug"));
	
	/**
	 * Used as the window title, as the fallback load screen text and as the title of the error
	 * dialog.
	 */
	public static final String TITLE = "DODGE";
	
	
	/** Small bottom text string. */
	private static final String bottomString = "" + charFor(1193) + charFor(1469)
			+ charFor(401) + charFor(905) +
			charFor(1181) + charFor(1205) + charFor(1349)
			+ charFor(1193) + charFor(401) + charFor(905) +
			charFor(1181) + charFor(1205) + charFor(1301)
			+ charFor(1397) + charFor(1349) + charFor(1337);
	
	/**
	 * Preference keys under the node for Main's package; renaming them makes saved progress,
	 * options and scores unreadable to loadLevels.
	 */
	private static final String LEVEL_SAVE_ID = "levels_cleared",
			START_IN_FULLSCREEN_ID = "start_in_fullscreen",
			SHOW_FPS_ID = "show_fps_counter", HIGH_SCORE_ID = "high_scores";
	
	/**
	 * Vertices of the checkmark polygon, paired index by index with CHECKMARK_Y; the image is
	 * drawn in the bottom-right corner while a won game is shown.
	 */
	private static final int[] CHECKMARK_X = {
		10, 32, 41, 60, 36, 30, 3
	};
	private static final int[] CHECKMARK_Y = {
		28, 49, 0, 0, 60, 60, 34
	};
	public static final BufferedImage CHECKMARK = Utils.makeImageFromShape(30, 30,
			CHECKMARK_X, CHECKMARK_Y, null, Color.white, 0.5);
	/**
	 * Set in loadAllImages before the canvas is built; makeCursor reads CURSOR, so it must run
	 * after loading.
	 */
	private static BufferedImage CURSOR, TITLE_IMG, INSTRUCTIONS_IMG, GLOW_IMG;
	/**
	 * Color of menu text while the mouse is over it.
	 */
	private static final Color active_color = new Color(255, 106, 0);
	
	/**
	 * Last mouse position in canvas pixels, written by mouseMoved and read by Button.mousedOver
	 * and updateMouse.
	 */
	private static int mouseX, mouseY;
	/**
	 * Top-left corner of the scaled game field inside the canvas, set by render whenever a game is
	 * drawn; updateMouse subtracts these to map canvas to field coordinates.
	 */
	public static int xOffset = 0;
	public static int yOffset = 0;
	/** Current scale; how much more or less we magnify graphics. */
	private static double scale = 1.0;
	public static long fadeStart;
	/** True when the back buffer strategy is valid: the resolution has not changed. */
	public static boolean strategyValid = false;
	/** Current back buffer. May be outdated. */
	private static BufferStrategy strategy = null;
	/** True when the window is in focus. */
	private static boolean focus = true;
	/** Main frame. */
	public static final JFrame frame = new JFrame(TITLE);
	/** Drawing surface. */
	public static final Canvas canvas = new Canvas();
	/** Local graphics environment. */
	public static final GraphicsEnvironment environment =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
	/** The default graphics device. */
	public static final GraphicsDevice device = environment.getDefaultScreenDevice();
	/** Graphics configuration used for hardware-accelerated images. */
	public static final GraphicsConfiguration configuration = device.getDefaultConfiguration();
	
	public static int framesDrawn = 0;
	/** The last time full screen was toggled (milliseconds). */
	public static long fullScreenTime = 0;
	public static long frameTime = System.currentTimeMillis();
	/** Game object updated and rendered. Null indicates main menu. */
	static Game game;
	/**
	 * Monitor shared by the update thread, the draw thread and the input handlers; taken around
	 * reads and changes of game, the buttons list and level progress.
	 */
	static final Object gameLock = new Object();
	/** All available levels. */
	private static Level[] levels;
	/** Information about all levels and records. */
	private static LevelInfo[] levelInfo;
	/**
	 * Buttons shown in the last rendered frame; render clears and refills it under gameLock, and
	 * mousePressed copies it to find clicks.
	 */
	private static ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * Installs Handler for uncaught exceptions first, then builds the UI on the event dispatch
	 * thread; any exception from init is passed to Handler.handle.
	 */
	public static void main(String[] args) {
		Thread.setDefaultUncaughtExceptionHandler(new Handler());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					init();
				} catch(Exception ex) {
					System.err.println("Could not start game:");
					Handler.handle(ex);
				}
			}
		});
	}
	/**
	 * Runs on the event dispatch thread, as main arranges. The frame is first packed around the
	 * load screen image, or a plain title label when load_screen.png cannot be read. It is
	 * refilled with the canvas only after images and levels have loaded. If any image failed, an
	 * error dialog is shown and the program exits with status 1.
	 */
	public static void init() throws AWTException {
		trace(TITLE + " v" + VERSION);
		trace((new SimpleDateFormat("h:mm a")).format(new Date()));
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		BufferedImage loadScreenImage = loadImage(loader, "load_screen.png");
		loadSuccess = true;
		if(loadScreenImage == null) {
			JLabel label = new JLabel(TITLE);
			label.setFont(new Font("SansSerif", Font.PLAIN, 72));
			label.setForeground(Color.WHITE);
			JPanel panel = new JPanel();
			panel.add(label);
			panel.setBackground(Color.BLACK);
			panel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
			frame.add(panel);
		} else {
			JLabel label = new JLabel(new ImageIcon(loadScreenImage,
					TITLE + " load screen"));
			frame.add(label);
		}
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		long time = System.currentTimeMillis();
		Main.loadAllImages(loader);
		long after = System.currentTimeMillis();
		Main.loadLevels(loader);
		trace("Images: " + (after - time) + " ms");
		time = after;
		if(loadSuccess) {
			after = System.currentTimeMillis();
			trace("Classes: " + (after - time) + " ms");
		}
		if(!loadSuccess) {
			JOptionPane.showMessageDialog(frame, "There was an error loading resources " +
					"and the program must exit.", TITLE, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// Disposing removes the native window so the same frame can be rebuilt around the canvas,
		// now resizable and with closing left to windowClosing.
		frame.getContentPane().removeAll();
		frame.setVisible(false);
		frame.dispose();
		Main listener = new Main();
		canvas.addMouseListener(listener);
		canvas.addMouseMotionListener(listener);
		canvas.addKeyListener(listener);
		canvas.addComponentListener(listener);
		canvas.setCursor(makeCursor());
		frame.addKeyListener(listener);
		frame.addWindowListener(listener);
		// With focus traversal keys disabled, Tab and Shift+Tab arrive as key events instead of
		// moving focus.
		canvas.setFocusTraversalKeysEnabled(false);
		frame.setFocusTraversalKeysEnabled(false);
		frame.add(canvas);
		frame.setResizable(true);
		// DO_NOTHING_ON_CLOSE hands closing to windowClosing, which calls System.exit so the
		// shutdown hook saves progress.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Add the icon images.
		ArrayList<Image> icons = new ArrayList<Image>();
		// Icons are read largest first; if any read throws, the rest are skipped, the open stream
		// is closed and the frame gets only the icons read so far.
		InputStream input = null;
		try {
			input = loader.getResourceAsStream("icon64x64.png");
			icons.add(ImageIO.read(input));
			input.close();
			input = loader.getResourceAsStream("icon32x32.png");
			icons.add(ImageIO.read(input));
			input.close();
			input = loader.getResourceAsStream("icon16x16.png");
			icons.add(ImageIO.read(input));
			input.close();
		} catch(Exception ex) {
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {}
			}
		}
		frame.setIconImages(icons);
		// The default size leaves a margin of 150 by 200 pixels inside the screen bounds and is
		// capped at 1536 by 864: a 1920 by 1080 screen gives 1536 by 864, a 1366 by 768 screen
		// gives 1216 by 568.
		int sw = Math.min(configuration.getBounds().width - 150, 1536);
		int sh = Math.min(configuration.getBounds().height - 200, 864);
		setResolution(sw, sh);
		frame.setMinimumSize(new Dimension(800, 600));
		frame.setLocationRelativeTo(null);
		// startsInFullscreen is read from preferences in loadLevels, so levels must already be
		// loaded here.
		if(startsInFullscreen) {
			setFullScreen(true);
		} else {
			frame.setVisible(true);
		}
		// Create the threads which update the game and draw it. The updater runs
		// about every 16 ms and signals the drawer after each frame.
		final FrameLock frameLock = new FrameLock();
		// Each pass processes one tick, sets drew and wakes the drawer, then sleeps for what is
		// left of FRAME_DELAY: a pass taking 5 ms sleeps 11 ms, one taking 16 ms or more does not
		// sleep. The diff >= 0 check skips sleeping if the clock stepped backwards.
		Thread updater = new Thread(new Runnable() {
			public void run() {
				while(true) {
					// Don't do the updates too fast.
					long time = System.currentTimeMillis();
					processFrame();
					synchronized(frameLock) {
						frameLock.drew = true;
						frameLock.notifyAll();
					}
					long diff = System.currentTimeMillis() - time;
					if(diff < FRAME_DELAY && diff >= 0) {
						ssleep(FRAME_DELAY - diff);
					}
				}
			}
		});
		updater.setName("Update-Thread");
		updater.setPriority(Thread.MAX_PRIORITY);
		updater.start();
		// Waits on frameLock until the updater sets drew, rechecking at least every 10 ms, then
		// clears it. Rendering happens outside the lock, so the updater is never blocked by a
		// draw; ticks that pass during one draw collapse into a single further draw.
		Thread drawer = new Thread(new Runnable() {
			public void run() {
				// Counts the signals received; this local shadows the static frame field inside
				// the loop.
				int frame = 0;
				while(true) {
					synchronized(frameLock) {
						while(frameLock.drew == false) {
							try {
								frameLock.wait(10);
							} catch(InterruptedException ex) {
								return;
							}
						}
						frameLock.drew = false;
					}
					// Without focus only every third signal draws, cutting rendering to about a
					// third while updates continue.
					if(Main.focus || frame%3 == 0) {
						updateScreen();
					}
					frame++;
				}
			}
		});
		drawer.setName("Draw-Thread");
		drawer.start();
		// Writes progress and options on any normal exit, including System.exit from window
		// closing, the quit button or Ctrl+Q.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				updateSaveFile();
			}
		}));
	}
	/** Edits various game values, handles main menu. */
	private static void processFrame() {
		// Runs on the update thread. Leaving the options screen disarms the reset confirmation,
		// and losing focus pauses a running game. The instructions game advances on every tick,
		// even during a level. Throwables are swallowed unless DEBUG, where they are reported and
		// end the program. The quit button only sets shouldExit, and the exit happens here on the
		// next tick.
		final long time = System.nanoTime();
		try {
			synchronized(gameLock) {
				updateMouse();
				if(mainMenuState != MainMenuState.OPTIONS) {
					queryResetProgress = false;
				}
				if(game != null) {
					if(!focus) game.setPaused(true);
					game.nextFrame();
				}
				// Update the main menu game regardless.
				instructionsGame.nextFrame();
				instructionsGame.mouseAt(mouseX, mouseY);
			}
			if(shouldExit) System.exit(0);
		} catch(Throwable t) {
			if(DEBUG) {
				Handler.handle(t);
				System.exit(1);
			}
		}
		// Adds this tick's nanoseconds to the debug frame time average, including ticks that
		// threw.
		frameTimes += System.nanoTime() - time;
		frameCount++;
	}
	/** Render the screen and all variables to a frame. */
	private static void render(Graphics2D g, int width, int height) {
		// Draw the game.
		if(System.currentTimeMillis() - lastResizeTime < 75) return;
		// Reached only 75 ms or more after the last resize; earlier frames return before anything
		// is drawn, not even the black fill.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setColor(new Color(0, 0, 0));
		g.fillRect(0, 0, width, height);
		synchronized(gameLock) {
			// The list is rebuilt every frame from what is drawn, so a button can only be clicked
			// while its screen is shown.
			buttons.clear();
			if(game != null) {
				// The menu state is reset while a game runs, so leaving a game always lands on the
				// main menu screen.
				mainMenuState = MainMenuState.MAIN_MENU;
				// The field is scaled to fit without distortion and never enlarged: a 1000 by 800
				// field in an 800 by 600 canvas gives min(0.8, 0.75) = 0.75, a 750 by 600 field,
				// and offsets 25 and 0 that center it.
				scale = Math.min((double) width/game.getScreenWidth(),
						(double) height/game.getScreenHeight());
				if(scale > 1) scale = 1;
				int fieldWidth = (int) (game.getScreenWidth()*scale);
				int fieldHeight = (int) (game.getScreenHeight()*scale);
				int tx = (width - fieldWidth)/2;
				int ty = (height - fieldHeight)/2;
				xOffset = tx;
				yOffset = ty;
				g.translate(tx, ty);
				long time = System.nanoTime();
				synchronized(gameLock) {
					if(game != null) {
						game.draw(g, scale, true);
					}
					time = System.nanoTime() - time;
					drawTimes += time;
					drawCount++;
					// The translation is undone before the overlays, so the FPS counter, timings
					// and corner indicators use canvas coordinates.
					g.translate(-tx, -ty);
					if(showFPS) fpsCounter.hit(g, Color.WHITE, CONSOLE_FONT);
					if(DEBUG) {
						g.setColor(Color.WHITE);
						g.setFont(CONSOLE_FONT);
						// Draw time in milliseconds.
						double avg = (double) drawTimes/drawCount/1000000;
						avg = Math.round(avg*10) / 10d;
						g.drawString("Draw time: " + avg + " ms", 10, 40);
						avg = (double) frameTimes/frameCount/1000000;
						avg = Math.round(avg*10) / 10d;
						g.drawString("Frame time: " + avg + " ms", 10, 55);
					}
					if(!game.isOver()) {
						g.setFont(new Font("SansSerif", Font.BOLD, 32));
						g.setColor(Color.white);
						String s = game.getFormattedSurvivalTime();
						// Keeps the digits up to one place after the decimal point, so 12.345
						// becomes 12.3.
						s = s.substring(0, s.indexOf('.') + 2);
						g.drawString(s, 20,
								height - 20);
						// A won level shows the checkmark in the bottom-right corner. Otherwise a
						// 30 pixel dial there fills clockwise from twelve o'clock, because the arc
						// starts at 90 degrees with a negative extent: a fraction of 0.25 covers a
						// quarter.
						if(game.isVictorious()) {
							g.drawImage(CHECKMARK,
									width - 20 - CHECKMARK.getWidth(),
									height - 20 - CHECKMARK.getHeight(), null);
						} else {
							double fraction = game.getPercentDone();
							final int size = 30;
							g.setColor(Color.black);
							g.fillOval(width - 20 - size, height - 20 - size, size, size);
							g.setColor(Color.white);
							g.fillArc(width - 20 - size, height - 20 - size, size, size,
									90, -(int) (fraction*360));
							g.setColor(new Color(100, 100, 100));
							g.drawOval(width - 20 - size, height - 20 - size, size, size);
						}
					}
				}
			} else {
				// Draw a level selection menu.
				switch(mainMenuState) {
					case MAIN_MENU:
						// Level buttons are 60 pixel squares on a 90 pixel pitch inside a 30 pixel
						// margin. When they fit in one row they form a single row; otherwise the
						// block width is the largest multiple of 90 that fits.
						final int margin = 30;
						// Width and height of button.
						final int size = 60;
						// Width and height of button containers.
						final int per = size + margin;
						final Color fillColour = new Color(10, 10, 10);
						int mw, mh, lw, lh;
						mw = width - margin;
						mh = height - margin;
						// Initial width of the selector box. If it is larger than the
						// max width, the width will be shrunk to fit in maxWidth.
						if(per*levels.length < mw) {
							lw = per*levels.length;
							lh = per;
						} else {
							// Example: width 800 gives mw 770. With 20 levels, 1800 exceeds that,
							// so lw = 770 - 50 = 720 (8 columns) and lh = (20/8 + 1)*90 = 270,
							// three rows.
							lw = mw - mw%per;
							lh = (levels.length/(mw/per) + 1)*per;
						}
						// The block is centered inside the margin; tx of 25 in that example puts
						// the first button at x 55.
						int tx = (mw - lw)/2;
						int ty = (mh - lh)/2;
						int x = margin + tx, y = margin + ty;
						int finalY = 0;
						for(int i = 0; i < levels.length; i++) {
							// Wraps to a new row when the next button plus its margin would reach
							// the right edge; at width 800 the buttons land at x 55 to 685, eight
							// per row, matching lw.
							if(x + size + margin >= width) {
								x = margin + tx;
								y += per;
							}
							// Ends as the bottom edge of the last row and is used to place the
							// text buttons below the grid.
							finalY = y + size;
							buttons.add(levelInfo[i].button);
							levelInfo[i].button.rect = new Rectangle(x, y, size, size);
							// The glow is drawn first so the square's fill and outline sit on top
							// of it, and only for unlocked levels.
							if(levelInfo[i].button.mousedOver() && isLevelUnlocked(i)) {
								// Glow behind the hovered level.
								Utils.drawImageCentered(g, GLOW_IMG,
										x + size/2, y + size/2);
							}
							if(levels[i].isBossLevel()) {
								g.setColor(fillColour);
								g.fillRect(x, y, size, size);
							} else {
								g.setColor(fillColour);
								g.fillRect(x, y, size, size);
							}
							// A cleared level gets a red diagonal stroke from its bottom-left to
							// its top-right corner, drawn as a six-point polygon with rs as its
							// thickness.
							if(levelInfo[i].cleared) {
								int rs = 1;
								int[] arrx = {x, x+size-rs, x+size, x+size, x+rs, x};
								int[] arry = {y+size-rs, y, y, y+rs, y+size, y+size};
								Polygon poly = new Polygon(arrx, arry, arrx.length);
								g.setColor(new Color(200, 10, 10));
								g.fill(poly);
							}
							// Locked levels are outlined and numbered in grey; unlocked boss
							// levels also get a triple white border.
							if(isLevelUnlocked(i)) {
								g.setColor(Color.white);
							} else {
								g.setColor(new Color(100, 100, 100));
							}
							g.drawRect(x, y, size, size);
							g.setFont(new Font("SansSerif", Font.PLAIN, 24));
							FontMetrics m = g.getFontMetrics();
							String s = String.valueOf(levels[i].id);
							// The id is centered horizontally by half its width and vertically by
							// half the ascent, then nudged 4 pixels up.
							g.drawString(s, x + size/2 - m.stringWidth(s)/2,
									y + size/2 + m.getAscent()/2 - 4);
							if(isLevelUnlocked(i) && levels[i].isBossLevel()) {
								g.setColor(Color.white);
								g.drawRect(x + 1, y + 1, size - 2, size - 2);
								g.drawRect(x + 2, y + 2, size - 4, size - 4);
							}
							x += per;
						}
						// The title image is centered halfway between the top of the canvas and
						// the grid's top edge, which is at margin + ty.
						Utils.drawCentered(g, TITLE_IMG,
								width/2, (ty + margin)/2);
						g.setFont(new Font("SansSerif", Font.BOLD, 14));
						g.setColor(Color.white);
						FontMetrics m = g.getFontMetrics();
						// Drawn right-aligned 15 pixels in from the bottom-right corner.
						String s = bottomString;
						g.drawString(s, width - 15 - m.stringWidth(s), height - 15);
						// Draw the instructions, options, high scores, quit buttons.
						String[] texts = {"instructions", "options", "high scores", "quit"};
						Button[] buttons = {instructionsButton, optionsButton, highScoreButton, quitButton};
						// The text buttons sit at three quarters of the height, or lower when the
						// grid reaches further down: halfway between the grid's bottom and the
						// canvas bottom, minus 20.
						makeButtons(g, width/2, Math.max(height*3/4,
								(height-finalY)/2 + finalY - 20), texts, buttons);
						break;
					case INSTRUCTIONS:
						// The demo game is drawn unscaled at the canvas origin, under the back
						// button and the instructions image, which is centered in the space above
						// that button.
						instructionsGame.draw(g, 1.0, false);
						int h = makeMainMenuButton(g, width, height);
						Utils.drawImageCentered(g, INSTRUCTIONS_IMG,
								width/2, h/2);
						break;
					case OPTIONS:
						h = makeMainMenuButton(g, width, height);
						// The empty text paired with a null button leaves a blank row between the
						// toggles and reset progress; the reset label changes while a confirmation
						// is pending.
						texts = new String[] {"full screen: " + (isFullScreen() ? "yes" : "no"),
								"fps counter: " + (showFPS ? "yes" : "no"),
								"",
								(queryResetProgress ? "press Y to confirm" : "reset progress")};
						buttons = new Button[]{fullScreenButton, fpsButton, null, resetProgressButton};
						makeButtons(g, width/2, h/2, texts, buttons);
						break;
					case HIGH_SCORE:
						h = makeMainMenuButton(g, width, height);
						g.setFont(new Font("SansSerif", Font.PLAIN, 18));
						m = g.getFontMetrics();
						// The width of this sample line sets the left edge of the list, so entries
						// line up in a column centered on the screen; levels without a score show
						// a grey dash in their row.
						String calib = "Level 1: 000.000";
						int sw = m.stringWidth(calib);
						int sh = m.getHeight()*levels.length;
						for(int i = 0; i < levels.length; i++) {
							if(levelInfo[i].hasHighScore()) {
								g.setColor(Color.white);
								g.drawString("Level " + levels[i].id + ": " + levelInfo[i].getHighScore(),
											 width/2 - sw/2,
											 h/2 - sh/2 + m.getHeight()*i);
							} else {
								g.setColor(new Color(200, 200, 200));
								int ly = h/2 - sh/2 + m.getHeight()*i - m.getAscent()/2;
								g.drawLine(width/2 - sw/2, ly,
										   width/2 + sw/2, ly);
								
							}
						}
						break;
					default:
						break;
				}
			}
			// The banner shows for 3000 ms after a new record. It is fully opaque for the first
			// 2000 ms, then fades linearly: at 2500 ms alpha is (1000 - 500)*255/1000 = 127. It
			// appears only while the won game is still the current one.
			if(Math.abs(System.currentTimeMillis() - newHighScoreTime) < 3000 &&
					game != null && game.isVictorious()) {
				// Print a "new high score!" message that fades out.
				int alpha;
				if(System.currentTimeMillis() - newHighScoreTime > 2000) {
					alpha = (int) ((1000 - (System.currentTimeMillis() - newHighScoreTime - 2000))
							*255/1000);
				} else {
					alpha = 255;
				}
				g.setFont(new Font("SansSerif", Font.PLAIN, 60));
				g.setColor(Utils.changeAlpha(Color.black, alpha));
				// Four black copies offset by one pixel diagonally form an outline under the white
				// text.
				g.drawString("new high score!", 19, height - 20 - 1);
				g.drawString("new high score!", 19, height - 20 + 1);
				g.drawString("new high score!", 21, height - 20 - 1);
				g.drawString("new high score!", 21, height - 20 + 1);
				g.setColor(Utils.changeAlpha(Color.white, alpha));
				g.drawString("new high score!", 20, height - 20);
			}
		}
	}
	/**
	 * Lays out a vertical block of centered text buttons with its middle at y, one font line per
	 * entry. A null button draws nothing but still takes its row. Each button's rect becomes its
	 * text bounds for hit tests and hover color, and the button joins this frame's clickable list.
	 * texts and buttonArr must have the same length.
	 */
	private static void makeButtons(Graphics2D g, int x, int y, String[] texts, Button[] buttonArr) {
		g.setFont(MENU_FONT);
		FontMetrics m = g.getFontMetrics();
		int h = m.getHeight()*texts.length;
		assert texts.length == buttonArr.length;
		for(int i = 0; i < texts.length; i++) {
			if(buttonArr[i] == null) continue;
			String s = texts[i];
			int sw = m.stringWidth(s);
			buttonArr[i].rect = new Rectangle(x - sw/2, y - h/2 + i*m.getHeight(), sw, m.getHeight());
			g.setColor(buttonArr[i].mousedOver() ? active_color : Color.white);
			g.drawString(s, buttonArr[i].rect.x, buttonArr[i].rect.y + m.getAscent());
			buttons.add(buttonArr[i]);
		}
	}
	/**
	 * Draws the back button 30 pixels above the bottom with a black outline, registers it, and
	 * returns the y of its top edge; callers center their content above it using half that value.
	 */
	private static int makeMainMenuButton(Graphics2D g, int width, int height) {
		Button b = mainMenuButton;
		int h = height - 30;
		g.setFont(MENU_FONT);
		FontMetrics m = g.getFontMetrics();
		String s = "back to main menu";
		int sw = m.stringWidth(s);
		g.setColor(Color.black);
		// Outline the text.
		g.drawString(s, width/2 - sw/2 - 1, h - (m.getHeight() - m.getAscent()) - 1);
		g.drawString(s, width/2 - sw/2 - 1, h - (m.getHeight() - m.getAscent()) + 1);
		g.drawString(s, width/2 - sw/2 + 1, h - (m.getHeight() - m.getAscent()) - 1);
		g.drawString(s, width/2 - sw/2 + 1, h - (m.getHeight() - m.getAscent()) + 1);
		if(b.mousedOver()) {
			g.setColor(active_color);
		} else {
			g.setColor(Color.white);
		}
		g.drawString(s, width/2 - sw/2, h - (m.getHeight() - m.getAscent()));
		b.rect = new Rectangle(width/2 - sw/2, h - m.getHeight(), sw, m.getHeight());
		buttons.add(b);
		h -= m.getHeight();
		return h;
	}
	/** Renders the screen to an image. */
	public static void render(Graphics2D g) {
		render(g, canvas.getWidth(), canvas.getHeight());
	}
	/** Returns (making if necessary) a buffer strategy. The buffer strategy
	  * can be null if the window is not yet visible. */
	public static BufferStrategy getBufferStrategy() {
		// The cached strategy is reused until strategyValid is cleared by a resize or a full
		// screen change. A new two-buffer strategy is then requested with accelerated front and
		// back buffers, falling back to the default two-buffer strategy when those capabilities
		// are unavailable.
		if(strategyValid && strategy != null) return strategy;
		// The canvas may not be visible.
		try {
			canvas.createBufferStrategy(2, new BufferCapabilities(new ImageCapabilities(true),
					new ImageCapabilities(true), BufferCapabilities.FlipContents.UNDEFINED));
		} catch(AWTException ex) {
			canvas.createBufferStrategy(2);
		}
		strategyValid = true;
		return strategy = canvas.getBufferStrategy();
	}
	private static final Object drawLock = new Object();
	private static volatile VolatileImage renderImg;
	private static void updateScreen() {
		synchronized(drawLock) {
			// drawLock keeps a draw from overlapping setResolution or a full screen switch, which
			// take the same lock.
			BufferStrategy strategy = getBufferStrategy();
			try {
				Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
				render(g);
				g.dispose();
				strategy.show();
				// Toolkit sync flushes the window system's pending drawing so the shown frame
				// appears without delay on systems that buffer graphics.
				Toolkit.getDefaultToolkit().sync();
			} catch(Exception ex) {
				System.err.println("Exception in draw loop");
				Handler.handle(ex);
				if(DEBUG) System.exit(1);
			}
		}
	}
	/** Sets the resolution of the screen. */
	public static void setResolution(int w, int h) {
		// Replaces the volatile image with one of the new size, flushing the old one first; in
		// full screen the canvas size is left to the window.
		synchronized(drawLock) {
			if(renderImg != null) renderImg.flush();
			renderImg = configuration.createCompatibleVolatileImage(w, h);
			if(!isFullScreen()) {
				canvas.setSize(w, h);
				frame.pack();
			}
		}
	}
	/** Prints out the parameter if debug mode is turned on. */
	public static void trace(Object obj) {
		// obj is converted even when DEBUG is off, so it must not be null.
		String s = obj.toString();
		if(DEBUG) System.out.println(s);
	}
	/** Traces time with start time in nanoseconds converted to milliseconds. */
	public static void traceNano(long time) {
		// Takes a System.nanoTime start value and traces the elapsed milliseconds: 2,500,000 ns
		// shows as 2.5.
		trace(((double) (System.nanoTime() - time)) / 1000000);
	}
	public static void printDisplayMode(DisplayMode m) {
		System.out.println("Dimensions: " + m.getWidth() + "x" + m.getHeight());
		System.out.println("Refresh rate: " + m.getRefreshRate() + " Hz");
		System.out.println("Bit depth: " + m.getBitDepth());
	}
	/** Returns true when in full screen mode. */
	public static boolean isFullScreen() {
		// Full screen means the default device currently holds any full screen window.
		if(device.getFullScreenWindow() != null) {
			return true;
		}
		return false;
	}
	/** Controls full screen mode, waiting on the event dispatching thread (EDT)
	  * if not called on it. */
	public static void setFullScreen(final boolean val) {
		// Requests within FADE_TIME of the last toggle are ignored, so a second toggle 300 ms
		// after the first does nothing. The switch runs on the event dispatch thread, directly or
		// through invokeAndWait, and after a failed switch the frame is made visible again. The
		// FPS counter restarts and the strategy is invalidated. The render image is then resized
		// to the canvas whether or not the mode changed.
		if(System.currentTimeMillis() - fullScreenTime < FADE_TIME) {
			return;
		}
		synchronized(drawLock) {
			if(val != isFullScreen()) {
				fullScreenTime = System.currentTimeMillis();
				fpsCounter = new FPSCount();
				if(SwingUtilities.isEventDispatchThread()) {
					if(!__setFullScreen(val)) {
						frame.setVisible(true);
					}
					strategyValid = false;
				} else {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if(!__setFullScreen(val)) {
									frame.setVisible(true);
								}
								strategyValid = false;
							}
						});
					} catch(Exception ex) {}
				}
			}
			setResolution(getScreenWidth(), getScreenHeight());
		}
	}
	/** Tries to set full screen mode, returning true on success. */
	private static boolean __setFullScreen(boolean val) {
		// The frame is disposed before setUndecorated because decoration can only change while the
		// frame is not displayable; it is then shown again. A request for the current mode returns
		// true at once, and errors are printed and reported as false.
		if(val) {
			if(isFullScreen()) return true;
			try {
				frame.dispose();
				frame.setUndecorated(true);
				frame.setVisible(true);
				device.setFullScreenWindow(frame);
				strategyValid = false;
				return true;
			} catch(Exception ex) {
				System.err.println("Cannot set fullscreen: " + ex);
			}
			return false;
		} else {
			if(!isFullScreen()) return true;
			try {
				device.setFullScreenWindow(null);
				frame.dispose();
				frame.setUndecorated(false);
				frame.setVisible(true);
				strategyValid = false;
				return true;
			} catch(Exception ex) {
				System.err.println("Exception leaving fullscreen: " + ex);
			}
			return false;
		}
	}
	public static int getScreenWidth() {
		return canvas.getWidth();
	}
	public static int getScreenHeight() {
		return canvas.getHeight();
	}
	/**
	 * Ctrl+Q exits while holding drawLock, so no frame is mid-draw. K resets the draw time
	 * average. Other keys act under gameLock: P pauses, C goes on after a win, R restarts a
	 * running or lost game, T replays a won one, and M or Escape leave to the main menu.
	 * Backspace, I, H and O change menu screens only when no game is shown, and Y resets progress
	 * only once armed.
	 */
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		if(code == KeyEvent.VK_Q && e.isControlDown()) {
			// Quick shutdown function, holding the draw lock.
			synchronized(drawLock) {
				frame.dispose();
				System.exit(0);
			}
		}
		// Reset average time so far.
		if(code == KeyEvent.VK_K) {
			System.out.println("Average reset");
			drawCount = 0;
			drawTimes = 0;
		}
		synchronized(gameLock) {
			switch(code) {
				case KeyEvent.VK_P:
					if(game != null) game.setPaused(!game.isPaused());
					break;
				case KeyEvent.VK_C:
					if(game != null && game.isOver() && game.isVictorious()) {
						continueToNextLevel();
					}
					break;
				case KeyEvent.VK_R: {
					if(game != null && (!game.isOver() || !game.isVictorious())) {
						game = new Game(game.level, true);
					}
					break;
				}
				case KeyEvent.VK_T: {
					if(game != null && game.isOver() && game.isVictorious()) {
						game = new Game(game.level, true);
					}
					break;
				}
				case KeyEvent.VK_M: {
					game = null;
					mainMenuState = MainMenuState.MAIN_MENU;
					break;
				}
				case KeyEvent.VK_BACK_SPACE: {
					if(game == null) {
						mainMenuState = MainMenuState.MAIN_MENU;
					}
					break;
				}
				case KeyEvent.VK_ESCAPE: {
					game = null;
					mainMenuState = MainMenuState.MAIN_MENU;
					break;
				}
				case KeyEvent.VK_I: {
					if(game == null) {
						mainMenuState = MainMenuState.INSTRUCTIONS;
					}
					break;
				}
				case KeyEvent.VK_H: {
					if(game == null) {
						mainMenuState = MainMenuState.HIGH_SCORE;
					}
					break;
				}
				case KeyEvent.VK_O: {
					if(game == null) {
						mainMenuState = MainMenuState.OPTIONS;
					}
					break;
				}
				case KeyEvent.VK_Y: {
					if(queryResetProgress) {
						resetProgress();
					}
					break;
				}
			}
		}
	}
	/**
	 * Level ids start at 1, so levels[id] is the next level: finishing id 3 starts levels[3],
	 * which is level 4. After the last level the game is dropped and the menu returns. Callers
	 * hold gameLock.
	 */
	private static void continueToNextLevel() {
		int id = game.level.id;
		if(id >= levels.length) {
			game = null;
		} else {
			game = new Game(levels[id], false);
		}
	}
	/**
	 * Clears every cleared flag and high score, saves at once and disarms the confirmation.
	 */
	private static void resetProgress() {
		for(LevelInfo info : levelInfo) {
			info.cleared = false;
			info.clearHighScore();
		}
		updateSaveFile();
		queryResetProgress = false;
	}
	public void keyReleased(KeyEvent e) {}
	/**
	 * Run of consecutive q, a and z characters; any other typed character empties it.
	 */
	private static String typedString = "";
	/**
	 * Typing qazqaz marks every level cleared and zaqzaq marks every level uncleared, both saved
	 * at once; high scores are untouched. The run keeps growing, so each further character that
	 * ends a pattern fires it again.
	 */
	public void keyTyped(KeyEvent e) {
		synchronized(gameLock) {
			char c = Character.toLowerCase(e.getKeyChar());
			if("qaz".indexOf(c) < 0) {
				typedString = "";
			} else {
				typedString += c;
			}
			if(typedString.endsWith("qazqaz")) {
				for(LevelInfo info : levelInfo) {
					info.cleared = true;
				}
				updateSaveFile();
			} else if(typedString.endsWith("zaqzaq")) {
				for(LevelInfo info : levelInfo) {
					info.cleared = false;
				}
				updateSaveFile();
			}
		}
	}
	/**
	 * Screens of the menu shown while no game runs; render reads it, and keys and buttons change
	 * it.
	 */
	private static enum MainMenuState {
		MAIN_MENU, INSTRUCTIONS, OPTIONS, HIGH_SCORE
	}
	/** Called upon the end of a game. */
	public static void onGameOver() {
		// The survival time is parsed back from its formatted string and becomes the record only
		// if there is none or it is greater, so longer survival ranks higher. A new record starts
		// the banner timer and is saved. levelInfo is indexed by id - 1.
		synchronized(gameLock) {
			if(game != null && game.isVictorious()) {
				double time = Double.parseDouble(game.getFormattedSurvivalTime());
				LevelInfo info = levelInfo[game.level.id - 1];
				if(!info.hasHighScore() || time > info.getHighScore()) {
					newHighScoreTime = System.currentTimeMillis();
					info.setHighScore(time);
					updateSaveFile();
				}
			}
		}
	}
	/** Called upon game victory. */
	public static void onVictory() {
		synchronized(gameLock) {
			if(game != null && game.isVictorious()) {
				// Marking the level cleared can unlock later levels through isLevelUnlocked.
				levelInfo[game.level.id - 1].cleared = true;
				updateSaveFile();
			}
		}
	}
	/**
	 * Also records the current won game's time if it beats the stored score, so quitting through
	 * the shutdown hook keeps it. Cleared levels are stored as ids joined by spaces, like 1 2 5,
	 * and scores as id:score pairs joined by commas, like 1:30.5,3:42.0, the forms loadLevels
	 * parses. The full screen option stores the current mode.
	 */
	private static void updateSaveFile() {
		synchronized(gameLock) {
			if(game != null && game.isVictorious()) {
				double time = Double.parseDouble(game.getFormattedSurvivalTime());
				LevelInfo info = levelInfo[game.level.id - 1];
				if(!info.hasHighScore() || time > info.getHighScore()) {
					info.setHighScore(time);
				}
			}
			Preferences prefs = Preferences.userNodeForPackage(Main.class);
			String s = "";
			for(int i = 0; i < levels.length; i++) {
				if(levelInfo[i].cleared) {
					if(s.length() > 0) s += ' ';
					s += levels[i].id;
				}
			}
			prefs.put(LEVEL_SAVE_ID, s);
			prefs.putBoolean(START_IN_FULLSCREEN_ID, isFullScreen());
			prefs.putBoolean(SHOW_FPS_ID, showFPS);
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < levels.length; i++) {
				LevelInfo info = levelInfo[i];
				if(info.hasHighScore()) {
					if(sb.length() != 0) sb.append(',');
					sb.append(levels[i].id + ":" + info.getHighScore());
				}
			}
			prefs.put(HIGH_SCORE_ID, sb.toString());
			// Written through at once, as the shutdown hook may run after the preferences' own sync.
			try {
				prefs.flush();
			} catch(Exception ex) {}
		}
	}
	/**
	 * Stores the raw canvas position and passes it to the game at once; mouseDragged takes the
	 * same path.
	 */
	public void mouseMoved(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		updateMouse();
	}
	private static void updateMouse() {
		// Maps canvas to field coordinates by removing the centering offset and undoing the scale:
		// a pointer at x 400 with xOffset 25 and scale 0.75 reaches the game at x 500.
		final int x = mouseX - xOffset;
		final int y = mouseY - yOffset;
		synchronized(gameLock) {
			if(game != null) {
				game.mouseAt((int) (x/scale), (int) (y/scale));
			}
		}
	}
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	/**
	 * While a game is shown, a press only matters after it ends: a win moves to the next level and
	 * a loss restarts the same one, and menu buttons are not checked. Otherwise each shown button
	 * containing the point runs its action outside gameLock.
	 */
	public void mousePressed(MouseEvent e) {
		boolean isGame = false;
		ArrayList<Button> shown;
		synchronized(gameLock) {
			shown = new ArrayList<Button>(buttons);
			if(game != null) {
				isGame = true;
				if(game.isOver()) {
					if(game.isVictorious()) {
						continueToNextLevel();
					} else {
						game = new Game(game.level, true);
					}
				}
			}
		}
		if(isGame) return;
		// The buttons are copied under gameLock, as render rebuilds the list.
		for(Button b : shown) {
			if(b.rect.contains(e.getX(), e.getY())) {
				b.onClick();
			}
		}
	}
	public void mouseReleased(MouseEvent e) {}
	/** Tracks whether the window has focus. */
	public void windowActivated(WindowEvent e) {
		focus = true;
	}
	public void windowDeactivated(WindowEvent e) {
		// Losing focus pauses the game on the next tick and draws only every third signal.
		focus = false;
	}
	public void windowClosed(WindowEvent e) {}
	/** Override the default close operation so that the shutdown hook still
	  * runs and saves high scores and levels cleared. */
	public void windowClosing(WindowEvent e) {
		System.exit(0);
	}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void componentHidden(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentResized(ComponentEvent e) {
		// A resize makes the buffer strategy stale and holds off rendering for 75 ms.
		strategyValid = false;
		lastResizeTime = System.currentTimeMillis();
	}
	/** Creates an image capable of being used with the graphics configuration. */
	public static BufferedImage createImage(int w, int h) {
		// Translucent, so copies keep the source's alpha channel.
		return configuration.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
	}
	public static BufferedImage createImage(int w, int h, int trans) {
		return configuration.createCompatibleImage(w, h, trans);
	}
	/** Converts an image to a compatible (and accelerated) version of itself. */
	public static BufferedImage convertImage(BufferedImage src) {
		// A null source, as loadImage has after a failure, stays null; otherwise the pixels are
		// copied into a new compatible translucent image.
		if(src == null) return null;
		BufferedImage dst = createImage(src.getWidth(), src.getHeight());
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}
	public static void ssleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException ex) {
			// Restores the interrupt flag so the caller can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	/** Load the computer-dependent cursor. */
	private static Cursor makeCursor() {
		// Reads CURSOR, so images must be loaded first. If the toolkit's best size is not larger
		// in both directions, the image is used as it is; otherwise it is centered in a
		// transparent image of that size. Example: a 16 by 16 cursor with a best size of 32 by 32
		// is drawn at 8, 8, and the hotspot is 16, 16, the image center.
		int w = CURSOR.getWidth(), h = CURSOR.getHeight();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension size = toolkit.getBestCursorSize(w, h);
		if(size.width <= w || size.height <= h) {
			return toolkit.createCustomCursor(CURSOR,
					new Point(w/2, h/2), "Blue Point Cursor");
		} else {
			// Center the cursor in a larger image.
			BufferedImage img;
			img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(CURSOR, img.getWidth()/2 - w/2, img.getHeight()/2 - h/2, null);
			g.dispose();
			return toolkit.createCustomCursor(img,
					new Point(img.getWidth()/2, img.getHeight()/2), "Blue Point Cursor");
		}
	}
	/** Loads all the levels from the "levels" resource, then the saved progress,
	  * high scores and options. */
	private static void loadLevels(ClassLoader loader) {
		// A missing levels resource ends the program with status 1.
		InputStream in = null;
		try {
			in = loader.getResourceAsStream("levels");
		} catch(Exception ex) {}
		if(in == null) {
			System.err.println("Fatal error: could not load levels");
			System.exit(1);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		ArrayList<Level> arr = new ArrayList<Level>();
		// The loop ends only by an exception: an IOException is fatal, and any other stops reading
		// while keeping the levels parsed so far. Levels get ids from 1 in file order.
		try {
			while(true) arr.add(Level.parse(reader, arr.size() + 1));
		} catch(IOException ex) {
			System.err.println("Error in reading level: " + ex);
			System.exit(1);
		} catch (Exception ex) {}
		trace(arr.size() + " levels");
		levels = arr.toArray(new Level[0]);
		levelInfo = new LevelInfo[levels.length];
		for(int i = 0; i < levelInfo.length; i++) {
			levelInfo[i] = new LevelInfo(levels[i]);
		}
		// Saved options and progress are applied only after levelInfo exists. Bad or out-of-range
		// cleared ids are skipped one by one, while a malformed score entry stops reading the
		// remaining scores. The entry 2:31.5 sets the score of level 2, at levelInfo[1], to 31.5.
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		startsInFullscreen = prefs.getBoolean(START_IN_FULLSCREEN_ID, false);
		showFPS = prefs.getBoolean(SHOW_FPS_ID, false);
		String levelSave = prefs.get(LEVEL_SAVE_ID, "");
		String[] parts = levelSave.split(" ");
		for(String s : parts) {
			try {
				levelInfo[Integer.parseInt(s) - 1].cleared = true;
			} catch(Exception ex) {}
		}
		try {
			parts = prefs.get(HIGH_SCORE_ID, "").split(",");
			for(String s : parts) {
				if(s.length() == 0) continue;
				int index = s.indexOf(':');
				String levelText = s.substring(0, index);
				String scoreText = s.substring(index + 1);
				levelInfo[Integer.parseInt(levelText) - 1].setHighScore(Double.parseDouble(scoreText));
			}
		} catch(Exception ex) {}
		try {
			reader.close();
		} catch(IOException ex) {}
	}
	/** Loads the cursor, title, instructions and glow images. */
	private static void loadAllImages(ClassLoader loader) {
		CURSOR = loadImage(loader, "cursor.png");
		TITLE_IMG = loadImage(loader, "title.png");
		INSTRUCTIONS_IMG = loadImage(loader, "instructions.png");
		GLOW_IMG = loadImage(loader, "glow.png");
	}
	/** Loads an image resource through the given class loader and converts it
	  * to a compatible image. Images always contain an alpha channel. */
	public static BufferedImage loadImage(ClassLoader loader, String name) {
		// ImageIO.read throws IllegalArgumentException for a null stream, which
		// getResourceAsStream returns for a missing resource, and returns null for an unreadable
		// format. Those cases and any other error clear loadSuccess and leave the result null.
		InputStream in = null;
		BufferedImage img = null;
		try {
			in = loader.getResourceAsStream(name);
			img = ImageIO.read(in);
			if(img == null) loadSuccess = false;
		} catch(IllegalArgumentException ex) {
			// The resource was not found.
			System.err.println("Cannot find " + name);
			loadSuccess = false;
		} catch(Exception ex) {
			System.err.println("Exception loading image " + name + ": " + ex);
			loadSuccess = false;
		} finally {
			try {
				if(in != null) in.close();
			} catch(Exception ex) {}
		}
		return convertImage(img);
	}
	/* === CLASSES === */
	private static class Button {
		/** Rectangular area button covers. May change when the button
		  * is first shown. */
		public Rectangle rect;
		/**
		 * Action that onClick runs on whichever thread handles the press.
		 */
		private final Runnable clickListener;
		public Button(Runnable run) {
			this.rect = new Rectangle();
			this.clickListener = run;
		}
		public void onClick() {
			clickListener.run();
		}
		/** Returns true if a mouse hovers over the button. */
		public boolean mousedOver() {
			// Tested against raw canvas mouse coordinates, which match rects that render sets in
			// canvas space.
			return this.rect.contains(mouseX, mouseY);
		}
	}
	/**
	 * Progress for one level, kept parallel to levels by index. highScore of -1 means no score;
	 * hasHighScore needs a value above zero, and getHighScore throws IllegalStateException without
	 * one.
	 */
	static class LevelInfo {
		public final Button button;
		public boolean cleared = false;
		private double highScore = -1;
		public LevelInfo(final Level level) {
			// The button starts a new game of the level if it is unlocked.
			button = new Button(new Runnable() {
				public void run() {
					synchronized(gameLock) {
						// Starts a fresh game only if isLevelUnlocked allows it, checked under
						// gameLock at click time.
						if(isLevelUnlocked(level.id - 1)) {
							game = new Game(level, false);
						}
					}
				}
			});
		}
		public void clearHighScore() {
			highScore = -1;
		}
		public boolean hasHighScore() {
			if(highScore > 0) return true;
			return false;
		}
		public double getHighScore() {
			if(!hasHighScore()) throw new IllegalStateException();
			return this.highScore;
		}
		public void setHighScore(double val) {
			assert val > 0;
			this.highScore = val;
		}
	}
	/**
	 * Signal from the update thread to the draw thread, read and written only while holding its
	 * own monitor.
	 */
	private static class FrameLock {
		/** True when a frame has been processed and is waiting to be drawn. */
		public boolean drew = false;
	}
	/** Menu buttons. */
	private static final Button
			instructionsButton = new Button(new Runnable() {
			// Screen buttons only set mainMenuState; the new screen appears on the next render.
			public void run() {
				mainMenuState = MainMenuState.INSTRUCTIONS;
			}
		}),
			optionsButton = new Button(new Runnable() {
			public void run() {
				mainMenuState = MainMenuState.OPTIONS;
			}
		}),
			highScoreButton = new Button(new Runnable() {
			public void run() {
				mainMenuState = MainMenuState.HIGH_SCORE;
			}
		}),
			quitButton = new Button(new Runnable() {
			// Quit only raises shouldExit; processFrame calls System.exit on the next tick, and
			// the shutdown hook saves.
			public void run() {
				// Shutdown the program.
				shouldExit = true;
		}}),
			mainMenuButton = new Button(new Runnable() {
			public void run() {
				mainMenuState = MainMenuState.MAIN_MENU;
			}
		}),
			resetProgressButton = new Button(new Runnable() {
			public void run() {
				// Arms or disarms the reset; pressing Y while armed performs it, and leaving the
				// options screen disarms it.
				queryResetProgress = !queryResetProgress;
		}}),
			fpsButton = new Button(new Runnable() {
			// Options are saved as soon as they change.
			public void run() {
				showFPS = !showFPS;
				updateSaveFile();
		}}),
			fullScreenButton = new Button(new Runnable() {
			public void run() {
				setFullScreen(!isFullScreen());
				updateSaveFile();
		}});
	/** Accumulated draw and frame times in nanoseconds, shown in debug mode. */
	private static long drawTimes = 0, drawCount = 0;
	private static long frameTimes = 0, frameCount = 0;
	/** FPS counter drawn when enabled. */
	public static FPSCount fpsCounter = new FPSCount();
	public static final Font CONSOLE_FONT = new Font("Dialog", Font.PLAIN, 13);
	public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 36);
	/** Current screen of the main menu. */
	private static MainMenuState mainMenuState = MainMenuState.MAIN_MENU;
	/** Game shown on the instructions screen. */
	private static Game instructionsGame = new Game(Level.emptyLevel, true);
	/**
	 * Read from preferences in loadLevels and used once by init.
	 */
	private static boolean startsInFullscreen = false;
	/**
	 * True while a progress reset waits for Y.
	 */
	private static boolean queryResetProgress = false;
	private static boolean showFPS = false;
	/**
	 * Time the last record was set; it starts at load time, so the banner also needs a won game to
	 * appear.
	 */
	private static long newHighScoreTime = System.currentTimeMillis();
	/** Set to true when the program should quit. */
	private static volatile boolean shouldExit = false;
	/**
	 * Starts a second in the past so the first frames are not held back by the 75 ms resize pause.
	 */
	private static long lastResizeTime = System.currentTimeMillis() - 1000;
	/**
	 * An index outside levels is locked. A boss level in the trailing run of boss levels opens
	 * once the level before it is unlocked. Otherwise any earlier uncleared boss locks it, and at
	 * most one earlier level may be uncleared. Example: with levels 1 to 3 normal and level 4 a
	 * boss, level 3 at index 2 opens once level 1 or level 2 is cleared.
	 */
	static boolean isLevelUnlocked(int index) {
		if(index < 0 || index >= levelInfo.length) return false;
		if(isFinalSet(index) && isLevelUnlocked(index - 1)) {
			return true;
		}
		int count = 0;
		for(int i = 0; i < index; i++) {
			if(levelInfo[i].cleared == false) {
				count++;
				if(levels[i].isBossLevel()) return false;
			}
		}
		if(count < 2) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * True when the level at index is a boss and every level after it is one too, so a last level
	 * counts alone if it is a boss.
	 */
	private static boolean isFinalSet(int index) {
		if(!levels[index].isBossLevel()) return false;
		for(int i = index + 1; i < levelInfo.length; i++) {
			if(!levels[i].isBossLevel()) {
				return false;
			}
		}
		return true;
	}
}
