import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.jupiter.api.Test;

class GameRulesTest {
	/** A 1920x1080 game with no spawns and the player in the middle, at (960, 540). */
	private Game game = new Game(Level.emptyLevel, true);

	private void step(int frames) {
		for(int i = 0; i < frames; i++) game.nextFrame();
	}

	@Test
	void survivalTimeIsPaddedToThreeDecimals() {
		step(3);
		// The values fit 1000/60 ms per frame with the fraction dropped: 61 frames are 1016.67 ms,
		// shown as 1.016.
		assertEquals("0.050", game.getFormattedSurvivalTime());
		step(3);
		assertEquals("0.100", game.getFormattedSurvivalTime());
		step(55);
		assertEquals("1.016", game.getFormattedSurvivalTime());
	}

	@Test
	void theMouseIsHeldInsideTheField() {
		// A mouse outside the field holds the player on its edge. 300 frames give the player time
		// to get there.
		game.mouseAt(-50, 5000);
		step(300);
		assertEquals(0, game.getPlayerX());
		assertEquals(1080, game.getPlayerY());
		game.mouseAt(5000, -50);
		step(300);
		assertEquals(1920, game.getPlayerX());
		assertEquals(0, game.getPlayerY());
	}

	/** Fires a beam from the left edge through the player, with an enemy between them. */
	private boolean beamKillsPlayer(Enemy between, Enemy source) {
		if(between != null) game.add(between);
		// From (100, 540) at angle 0 the beam runs through the player at (960, 540).
		game.add(new LaserBeam(game, 100, 540, 0, source));
		step(LaserBeam.fire_time);
		return game.isOver();
	}

	@Test
	void laserBeamKillsTheFirstInItsPathButNotItsSource() {
		assertTrue(beamKillsPlayer(null, null));

		// Each case gets a fresh game; the enemy at x=500 lies between the beam's start and the
		// player.
		Enemy enemy = new LaserEnemy(game = new Game(Level.emptyLevel, true), 500, 540);
		assertFalse(beamKillsPlayer(enemy, null));
		assertTrue(enemy.isDead());

		enemy = new LaserEnemy(game = new Game(Level.emptyLevel, true), 500, 540);
		// As the beam's own source, the enemy is passed over and the player is hit.
		assertTrue(beamKillsPlayer(enemy, enemy));
		assertFalse(enemy.isDead());
	}

	@Test
	void shooterIsNotHitByItsOwnShots() {
		ShooterEnemy shooter = new ShooterEnemy(game, 300, 540);
		game.add(shooter);
		// Its first shot leaves through its edge some frames after frame 70.
		step(80);
		assertFalse(shooter.isDead());
		// A shot from elsewhere, placed on the shooter's centre, kills it within one frame.
		game.add(new BasicProjectile(game, shooter.getX(), shooter.getY(), 20, 0, 0));
		step(1);
		assertTrue(shooter.isDead());
	}

	@Test
	void chargerParticlesTrailBackAlongItsPath() throws Exception {
		Constructor<ChargerEnemy> make = ChargerEnemy.class.getDeclaredConstructor(Game.class, int.class, int.class);
		make.setAccessible(true);
		ChargerEnemy charger;
		do {
			// One charger in five aims straight at the player, here straight to the right.
			charger = make.newInstance(game, -22, 540);
		} while((Double) Driver.field(charger, "angle") != 0);
		for(int i = 0; i < 5; i++) charger.nextFrame();
		double speed = (Double) Driver.field(charger, "speed");
		charger.die();
		int particles = 0;
		for(Object o : (Collection<?>) Driver.field(game, "drawables")) {
			if(o instanceof Particle) {
				Particle p = (Particle) o;
				// Particles move along the charger's path, at most 2 slower than it.
				assertTrue(p.xVel <= speed && p.xVel >= speed - 2, "x velocity " + p.xVel);
				assertEquals(0, p.yVel);
				particles++;
			}
		}
		assertTrue(particles > 0);
	}

	@Test
	void targeterLearnsOffsetsFromTheDirectBearing() throws Exception {
		// From (70, 540) the still player is straight to the right, so each shot finds it at 0
		// degrees from the bearing, whether or not the shot used the learned 30 degrees.
		TargeterEnemy targeter = TargeterEnemy.make(game, false, null);
		int[] freq = (int[]) Driver.field(targeter, "freq");
		// A large count in bin 30 keeps new reports distinguishable from the seed.
		freq[30] = 1000;
		for(int i = 0; i < 500; i++) {
			targeter.nextFrame();
			// A copy, so enemies added or removed during a frame do not disturb the loop.
			for(Object o : new ArrayList<>((Collection<?>) Driver.field(game, "enemies"))) {
				((Enemy) o).nextFrame();
			}
		}
		int reports = 0;
		for(int count : freq) reports += count;
		assertTrue(reports - 1000 > 20, "reports " + reports);
		// Every new report lands at 0 degrees.
		assertEquals(reports - 1000, freq[0]);
	}

	@Test
	void anglesBecomeWholeDegreesWithinOneTurn() {
		assertEquals(330, Utils.toDegrees(Math.toRadians(-30)));
		// -400° is taken into one turn: -400 + 720 = 320.
		assertEquals(320, Utils.toDegrees(Math.toRadians(-400)));
		// A whole turn gives 0, never 360.
		assertEquals(0, Utils.toDegrees(Math.toRadians(-360)));
	}
}
