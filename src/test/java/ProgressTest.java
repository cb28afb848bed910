import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Runs of the whole program in child JVMs, each with saved progress of its own under target/. */
class ProgressTest {
	private static Path prefs(String name) throws Exception {
		Path dir = Path.of("target", "child-prefs", name);
		if(Files.exists(dir)) {
			// Longest paths first, so files and subfolders go before the folders holding them.
			for(File f : Files.walk(dir).map(Path::toFile).sorted((a, b) -> b.compareTo(a)).toArray(File[]::new)) {
				f.delete();
			}
		}
		Files.createDirectories(dir);
		return dir;
	}

	/** Starts a JVM with the given arguments (options, then the main class and its own). */
	private static Process start(Path prefs, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.prefs.userRoot=" + prefs, "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Stdout goes to out.txt for reading back; stderr shows in the test output.
		return new ProcessBuilder(command).redirectOutput(prefs.resolve("out.txt").toFile())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Runs Driver with these actions on the easy levels; returns the exit code. */
	private static int drive(Path prefs, String... actions) throws Exception {
		List<String> args = new ArrayList<>(List.of("Driver"));
		args.addAll(Arrays.asList(actions));
		Process p = start(prefs, args.toArray(new String[0]));
		// Driver ends itself at most three seconds after its actions, so 60 s is only a guard.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private static double savedHighScore(Path prefs) throws Exception {
		String xml = Files.readString(prefs.resolve(".java/.userPrefs/<unnamed>/prefs.xml"));
		// The saved score for level id 1 reads "1:" and then a number.
		Matcher m = Pattern.compile("key=\"high_scores\" value=\"1:([0-9.]+)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return Double.parseDouble(m.group(1));
	}

	@Test
	void progressSavedByOneRunIsReadByTheNext() throws Exception {
		Path prefs = prefs("progress");
		// One run sets options, clears every level and wins level 1; the next run only reads.
		assertEquals(0, drive(prefs, "fps", "fullscreen", "qazqaz", "win", "close"));
		assertEquals(0, drive(prefs, "show", "close"));
		String[] shown = Files.readString(prefs.resolve("out.txt")).trim().split(" ");
		assertEquals("c", shown[0].substring(0, 1));
		// Level 1 was played on to 1.5 s in the "win" step.
		assertTrue(Double.parseDouble(shown[0].substring(1)) >= 1.5);
		// Levels 2 and 3 were cleared by the code, so they have no score.
		assertEquals(List.of("c-", "c-", "fps=true", "fullscreen=true"), List.of(shown).subList(1, 5));
	}

	@Test
	void quitCtrlQAndClosingTheWindowEndTheProgramAndSave() throws Exception {
		for(String path : new String[] {"quit", "ctrl-q", "close"}) {
			Path prefs = prefs(path);
			assertEquals(0, drive(prefs, "win", path), path);
			// Quitting from the menu leaves the game at its victory; the others save its longer time.
			assertTrue(savedHighScore(prefs) >= (path.equals("quit") ? 1.0 : 1.5), path);
		}
	}

	/** Starts the game itself, waits until it has read the saved progress, and ends it. */
	private static String startAndEnd(Path prefs, String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(options));
		args.add("Main");
		Process p = start(prefs, args.toArray(new String[0]));
		// Waits up to 30 s for the store's folder to appear, then half a second for the rest.
		for(int i = 0; i < 600 && !Files.exists(prefs.resolve(".java")); i++) Thread.sleep(50);
		Thread.sleep(500);
		// Ends the child without going through the game's own quit paths.
		p.destroy();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return Files.readString(prefs.resolve("out.txt"));
	}

	@Test
	void debugModePrintsTraceLinesOnlyWhenAskedFor() throws Exception {
		List<String> lines = Arrays.asList(startAndEnd(prefs("debug"), "-Ddebug=true").split("\n"));
		assertEquals(Main.TITLE + " v" + Main.VERSION, lines.get(0));
		assertTrue(lines.contains("10 levels"), lines.toString());
		// Without the debug property nothing is printed.
		assertEquals("", startAndEnd(prefs("quiet")));
	}
}
