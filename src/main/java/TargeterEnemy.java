/*
 * Implements a spinning star-shaped enemy that fires at the player and skews later shots toward
 * where the player has tended to be. Each frame, nextFrame may carry the ship around a Spinner,
 * turns it 2 degrees and counts down to fire(). fire() aims at the player's direct bearing and,
 * 70% of the time, adds an offset drawn from the freq histogram. Each nested Bullet keeps that
 * direct bearing and its firing point; once it is farther from that point than the player is,
 * report() adds the player's current angular offset to its source's freq. Ships and these bullets
 * pass over each other's collisions, and the ship's die() does nothing.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class TargeterEnemy extends Enemy {

	/**
	 * Pixels a Bullet moves along its aim each frame.
	 */
	private static final double bullet_velocity = 13.5;

	// cooldown before firing another bullet
	private static final int fire_cooldown = 15;

	// how far the ship rotates every frame (2 degrees, in radians)
	private static final double v_angle = Math.toRadians(2);

	private static final Color color = Color.green;

	private static final int radius = 40;

	private static final CollisionPolygon shape;

	static {
		// make the shape
		int sides = 5;
		int[] x = new int[sides];
		int[] y = new int[sides];
		for (int j = 0; j < sides; j++) {
			// Stepping by two fifths of a turn (144 degrees) visits vertices at 0, 144, 288, 72
			// and 216 degrees, so joining them in order draws a five-pointed star rather than a
			// pentagon; the int casts truncate toward zero.
			double angle = j * Utils.TAU * 2 / sides;
			x[j] = (int) (Math.cos(angle) * radius);
			y[j] = (int) (Math.sin(angle) * radius);
		}
		shape = new CollisionPolygon(x, y);
	}

	private double x, y;
	/**
	 * Rotation of the drawn star in radians, kept in [0, TAU) by nextFrame; fire() aims from
	 * position alone and never reads it.
	 */
	private double angle;
	/**
	 * Histogram indexed by whole degrees 0..359: how often the player ended up that far
	 * counter-clockwise of its direct bearing when a bullet was fired.
	 */
	private int[] freq = new int[360];
	/**
	 * Counts down once per frame; fire() runs on a frame where it is already 0 and resets it to
	 * 15, so a shot comes every 16 frames.
	 */
	private int fireTimer = fire_cooldown;
	private final Spinner spinner;
	/**
	 * Set only when a spinner is given: the starting bearing and distance from the spinner, so
	 * nextFrame can hold the ship on a circle of that radius, offset by the spinner's current
	 * angle.
	 */
	private double initialSpinAngle;
	private double spinRadius;

	public TargeterEnemy(Game game, int x, int y, Spinner s) {
		super(game);
		this.x = x;
		this.y = y;
		angle = Math.random() * Utils.TAU;
		this.spinner = s;
		if (s != null) {
			initialSpinAngle = Math.atan2(y - s.getY(), x - s.getX());
			spinRadius = Utils.distance(x, y, s.getX(), s.getY());
		}
	}

	@Override
	public void nextFrame() {
		// it might move
		if (spinner != null) {
			double angle = spinner.getAngle() + initialSpinAngle;
			x = Math.cos(angle) * spinRadius + spinner.getX();
			y = Math.sin(angle) * spinRadius + spinner.getY();
		}

		// spin around
		angle += v_angle;
		angle %= Utils.TAU;

		// maybe fire a bullet
		if (fireTimer <= 0) {
			fire();
		} else {
			fireTimer--;
		}
	}

	private void fire() {
		fireTimer = fire_cooldown;
		double shipAngle = Math.atan2(game.getPlayerY() - y, game.getPlayerX() - x);
		double aim = shipAngle;
		// sometimes fire at a specific angle
		if (Math.random() < 0.7) {
			// With an empty histogram randomWeighted returns -1 and the shot stays on the direct
			// bearing. Example: if index 354 is drawn, aim turns by about -6 degrees, clockwise of
			// the player's bearing.
			int rand = randomWeighted(freq);
			if (rand >= 0) {
				aim += Math.toRadians(rand);
			}
		}
		// The Bullet also gets the unadjusted bearing, so report() measures offsets from the same
		// reference that fire() adds them to.
		game.add(new Bullet(this, shipAngle, aim));
	}

	/**
	 * Picks index i with probability arr[i]/sum by drawing t in [0, sum) and subtracting weights
	 * until t goes negative. Example: {2, 0, 3} with t = 3 gives 1, 1, then -2, so index 2.
	 * Zero-weight entries are never chosen, and when the sum is 0 t never goes negative, so -1
	 * comes back.
	 */
	private static int randomWeighted(int[] arr) {
		int sum = 0;
		for (int x : arr) {
			sum += x;
		}
		int t = (int) (Math.random() * sum);
		for (int i = 0; i < arr.length; i++) {
			t -= arr[i];
			if (t < 0) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void draw(Graphics2D g) {
		// Transform and stroke are saved and restored so the rotation and 3-pixel stroke don't
		// carry over to whatever draws next with g.
		AffineTransform t = g.getTransform();
		g.transform(getTransform());
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(3));
		g.setColor(color);
		g.draw(shape);
		g.setStroke(s);
		g.setTransform(t);
	}

	@Override
	public CollisionPolygon getCollisionShape() {
		return shape;
	}

	@Override
	public AffineTransform getTransform() {
		// Adds this ship's spin to the transform Enemy supplies; draw uses it to turn the star.
		AffineTransform t = super.getTransform();
		t.rotate(angle);
		return t;
	}

	@Override
	public int getX() {
		return (int) x;
	}

	@Override
	public int getY() {
		return (int) y;
	}

	@Override
	public void die() {
		// never dies
	}

	@Override
	public void onEnemyCollision(Enemy e) {
		// Collisions with any Bullet of this class are dropped, so a ship is never hit by shots
		// that start at its own position.
		if (!(e instanceof Bullet)) {
			super.onEnemyCollision(e);
		}
	}

	/**
	 * Without a spinner the ship sits halfway down the screen with its edge 30 pixels from the
	 * left (side false) or right wall, so x = 70 or width - 70. With a spinner it starts at 4/5 of
	 * width and height, and the constructor turns that point into an orbit around the spinner.
	 */
	public static TargeterEnemy make(Game game, boolean side, Spinner s) {
		int x, y;
		if (s == null) {
			y = game.getHeight() / 2;
			if (!side) {
				x = 30 + radius;
			} else {
				x = game.getWidth() - 30 - radius;
			}
		} else {
			x = game.getWidth() * 4 / 5;
			y = game.getHeight() * 4 / 5;
		}
		return new TargeterEnemy(game, x, y, s);
	}

	private static class Bullet extends Enemy {

		/**
		 * A 13-pixel segment from the bullet's position along +x; getTransform turns it to point
		 * back along the flight path.
		 */
		private static final CollisionPolygon shape = new CollisionPolygon(new int[] { 0, 13 }, new int[] { 0, 0 });

		private final TargeterEnemy source;
		private double x, y;
		private final double shipAngle;
		private final double angle;
		private final double cos, sin;
		private final int trailX, trailY;
		private boolean reported = false;
		/**
		 * Firing point, copied at construction because the source may orbit away before report()
		 * measures bearings from here.
		 */
		private double sourceX, sourceY;

		public Bullet(TargeterEnemy source, double shipAngle, double angle) {
			super(source.game);
			this.source = source;
			this.x = source.x;
			this.y = source.y;
			this.shipAngle = shipAngle;
			this.angle = angle;
			cos = Math.cos(angle);
			sin = Math.sin(angle);
			trailX = (int) (-14.5 * cos);
			trailY = (int) (-14.5 * sin);
			sourceX = source.x;
			sourceY = source.y;
		}

		@Override
		public int getX() {
			return (int) x;
		}

		@Override
		public int getY() {
			return (int) y;
		}

		@Override
		public void nextFrame() {
			x += cos * bullet_velocity;
			y += sin * bullet_velocity;
			if (!reported) {
				// Compares squared distances from the firing point, so no square root is needed;
				// the report happens once, on the first frame the bullet is farther out than the
				// player.
				if (Utils.distance2(sourceX, sourceY, x, y) > Utils.distance2(sourceX, sourceY, game.getPlayerX(), game.getPlayerY())) {
					report();
				}
			}
			if (game.isOutside(x, y, 13)) {
				die();
			}
		}

		@Override
		public void onEnemyCollision(Enemy e) {
			// Bullets pass over any TargeterEnemy, matching the ship's own check on its side.
			if (!(e instanceof TargeterEnemy)) {
				super.onEnemyCollision(e);
			}
		}

		@Override
		public boolean collides(Enemy e) {
			if (e instanceof Bullet) {
				return false;
			}
			return super.collides(e);
		}

		@Override
		public CollisionPolygon getCollisionShape() {
			return shape;
		}

		@Override
		public AffineTransform getTransform() {
			AffineTransform t = super.getTransform();
			t.rotate(angle + Math.PI);
			return t;
		}

		private void report() {
			reported = true;
			// Records the angle from the direct bearing at firing to the player's current bearing
			// from the firing point, normalized to [0, TAU). Casting it to degrees gives 0..359,
			// which is a valid index into freq.
			double a1 = Utils.normalizeAngle(shipAngle);
			double a2 = Utils.normalizeAngle(Math.atan2(game.getPlayerY() - sourceY, game.getPlayerX() - sourceX));
			// Example: fired with shipAngle 0.1 and the player now at bearing 0, a3 = TAU - 0.1,
			// about 354.3 degrees, so freq[354] grows.
			double a3 = Utils.normalizeAngle(a2 - a1);
			int d = (int) Math.toDegrees(a3);
			source.freq[d]++;
		}

		@Override
		public void draw(Graphics2D g) {
			g.setColor(color);
			Stroke s = g.getStroke();
			g.setStroke(new BasicStroke(5));
			int ix = (int) x;
			int iy = (int) y;
			// The trail runs 14.5 pixels back from the bullet, opposite its travel; only the
			// stroke is restored afterward, and the color stays set on g.
			g.drawLine(ix, iy, ix + trailX, iy + trailY);
			g.setStroke(s);
		}

	}

}
