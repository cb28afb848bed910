/*
 * Square enemy that moves forward at a fixed speed while always turning one way, chosen at random.
 * It turns faster while the point 200 steps ahead lies outside the field, within fixed limits.
 * Every 70 frames it fires a projectile aimed at a predicted player position, and ignores hits
 * from projectiles it fired itself. It explodes when it dies, and the factory places it at random
 * at least 450 pixels from the player.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.TreeSet;

public class ShooterEnemy extends Enemy {
	private static final double speed = 0.9;
	private static final double projectile_speed = 5.5;
	private static final double min_ang_vel = 0.003;
	private static final double max_ang_vel = 0.03;
	private static final double ang_accel = 0.0005;
	
	private static final int radius = 14;
	private static final int fire_time = 70;
	private static final CollisionPolygon shape = new CollisionPolygon(
		new int[] { -radius, radius, radius, -radius },
		new int[] { -radius, -radius, radius, radius });
	
	private double x, y, angle;
	private double angleVel = min_ang_vel;
	private boolean clockwise = Math.random() < 0.5;
	private int fireTimer = 0;
	
	/**
	 * Projectiles this enemy fired, kept so onProjectileCollision can skip them; ordered by
	 * Drawable.comparator.
	 */
	private TreeSet<Projectile> firedProjectiles = new TreeSet<Projectile>(Drawable.comparator);
	
	public ShooterEnemy(Game game, int x, int y) {
		super(game);
		this.x = x;
		this.y = y;
		// Initial heading points at the field centre plus a random offset of up to a quarter turn
		// either way.
		this.angle = Math.atan2(game.getHeight() / 2 - y, game.getWidth() / 2 - x) +
			(Math.random() - 0.5) * Math.PI;
	}
	
	public void nextFrame() {
		if (clockwise) {
			angle += angleVel;
		} else {
			angle -= angleVel;
		}
		
		double dx = Math.cos(angle) * speed;
		double dy = Math.sin(angle) * speed;
		
		x += dx;
		y += dy;
		
		// Increase/decrease angular velocity based
		// on whether or not the position 200 steps
		// ahead lies outside the field.
		if (game.isOutside(x + dx * 200, y + dy * 200)) {
			angleVel += ang_accel;
		} else {
			angleVel -= ang_accel;
		}
		
		// Clamps the turn rate to between 0.003 and 0.03 radians per frame.
		angleVel = Math.max(min_ang_vel, angleVel);
		angleVel = Math.min(max_ang_vel, angleVel);
		
		fireTimer++;
		if (fireTimer >= fire_time) fire();
	}
	
	public void fire() {
		// Firing resets the timer, so shots come every 70 frames.
		fireTimer = 0;
		
		double angle = getTargetingAngle();
		Projectile p =
			BasicProjectile.makeWithAngle(game,
				(int) x, (int) y, 3, angle, projectile_speed);
		
		firedProjectiles.add(p);
		game.add(p);
	}
	
	private double getTargetingAngle() {
		int sx = game.getPlayerX();
		int sy = game.getPlayerY();
		double vsx = game.getPlayerXVelocity();
		double vsy = game.getPlayerYVelocity();
		
		// Velocity of the projectile.
		double vp = projectile_speed;
		
		// This enemy's position.
		int ex = (int) x;
		int ey = (int) y;
		
		// Iterate over different times.
		int bestT = 0;
		// A starting mismatch of 1000 lets nearly any first step be accepted.
		double bestDiff = 1000;
		// Tries lead times in 5-frame steps and keeps the one where the projectile's flight time
		// best matches the time the player needs to reach that point. It stops at the first step
		// that doesn't improve or that puts the player outside, so it takes the first local best.
		// Example: a still player 110 away needs 20 frames of flight; the mismatch falls to 0 at t
		// = 20 and rises at 25, so bestT is 20.
		for (int t = -5; t <= 180; t += 5) {
			// Position of the target at the given time.
			double x = sx + vsx * t;
			double y = sy + vsy * t;
			
			double d2 = (ex - x) * (ex - x) + (ey - y) * (ey - y);
			// Euclidean distance.
			double d = Math.sqrt(d2);
			// The time it would take for the projectile to get there,
			// if it was fired this time.
			double pt = d / vp;
			
			// Mismatch between the target's time and the projectile's travel time.
			double diff = Math.abs(t - pt);
			
			// Stop if the target went outside the border,
			// or if the difference was worse than the best.
			if (game.isOutside(x, y) || !(diff < bestDiff)) break;
			
			bestT = t;
			bestDiff = diff;
		}
		
		double g1 = Math.abs(Utils.rng.nextGaussian()) / 2;
		double g2 = Math.abs(Utils.rng.nextGaussian()) / 2;
		// Scales the lead by 1 + g1 - g2, using two half-normal values halved. Example: g1 0.1, g2
		// 0.3 and bestT 20 give 16.
		double t = g1 * bestT + (1 - g2) * bestT;
		
		// The lead is never longer than bestT, and 40% of shots use it exactly, so misses come
		// from aiming with less lead.
		if (t > bestT || Math.random() < 0.4) t = bestT;
		
		double x = sx + vsx * t;
		double y = sy + vsy * t;
		
		return Math.atan2(y - this.y, x - this.x);
	}
	
	public void onProjectileCollision(Projectile p) {
		if (!firedProjectiles.contains(p)) {
			super.onProjectileCollision(p);
		}
	}
	
	public AffineTransform getTransform() {
		AffineTransform t = super.getTransform();
		t.rotate(angle);
		return t;
	}
	
	public int getX() {
		return (int) x;
	}
	
	public int getY() {
		return (int) y;
	}
	
	public CollisionPolygon getCollisionShape() {
		return shape;
	}
	
	public void draw(Graphics2D g) {
		AffineTransform t = g.getTransform();
		Stroke s = g.getStroke();
		
		g.transform(getTransform());
		
		g.setColor(Color.red);
		g.setStroke(new BasicStroke(3));
		g.draw(shape);
		
		g.setStroke(s);
		g.setTransform(t);
	}
	
	public static ShooterEnemy makeRandom(Game game) {
		int x, y;
		do {
			// Keeps a 100-pixel margin from each edge and retries any point within 450 pixels of
			// the player.
			x = 100 + (int) (Math.random() * (game.getWidth() - 200));
			y = 100 + (int) (Math.random() * (game.getHeight() - 200));
		} while (Utils.withinRange(x, y, game.getPlayerX(), game.getPlayerY(), 450));
		
		return new ShooterEnemy(game, x, y);
	}
	
	public void die() {
		// Shows the explosion at the current position before the base class handles the death.
		game.explodeEffect(60, new Color(255, 0, 0, 100), x, y, 7.0, radius);
		super.die();
	}
	
	public static EnemyFactory factory = new EnemyFactory() {
		public Enemy make(Game game) {
			return ShooterEnemy.makeRandom(game);
		}
	};
}
