import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class SeekerEnemy extends Enemy {
	// Acceleration and drag
	// Terminal speed is about accel / (1 - drag) = accel * infinite_drag_factor
	private static final double drag_factor = 0.9875;
	/**
	 * With drag 0.9875 this is 80, giving terminal speeds near 0.7*80 = 56 and 0.8*80 = 64 per
	 * frame.
	 */
	private static final double infinite_drag_factor = 1 / (1 - drag_factor);
	
	private static final int radius = 14;
	private static final CollisionPolygon shape = Utils.makeShape(6, radius);
	
	// Position, velocity and angle.
	private double x, y,
		xVel = 0, yVel = 0,
		angle = 0;
	
	// Acceleration for this enemy.
	private final double accel;
	
	// Whether or not this is the type that
	// predicts the player's movement.
	private final boolean predict;
	
	private SeekerEnemy(Game game, int x, int y, boolean predict) {
		super(game);
		this.x = x;
		this.y = y;
		this.predict = predict;
		
		accel = predict ? 0.8 : 0.7;
	}
	
	public AffineTransform getTransform() {
		AffineTransform t = super.getTransform();
		t.rotate(angle);
		return t;
	}
	
	public void nextFrame() {
		double px, py;
		
		// Extra prediction.
		if (predict) {
			// Simulate the enemy's flight towards the player's
			// predicted positions every 5 frames, and pick the
			// position the enemy would get closest to.
			double ex = x, ey = y;
			double vex = xVel, vey = yVel;
			double vsx = game.getPlayerXVelocity();
			double vsy = game.getPlayerYVelocity();
			double a = accel;
			double d = infinite_drag_factor;
			// Where the enemy would coast to under drag alone, x + v*d.
			double epx = ex + d * vex;
			double epy = ey + d * vey;

			double bestdsqr = Double.MAX_VALUE;
			double bestsx = game.getPlayerX(), bestsy = game.getPlayerY();
			
			// Tries player positions 0..180 frames ahead, extrapolated at constant velocity, and
			// simulates the same per-frame update as below with fixed thrust toward each.
			for (int t = 0; t <= 180; t += 5) {
				double sx = game.getPlayerX() + vsx * t;
				double sy = game.getPlayerY() + vsy * t;

				// Acceleration angle; the direction it will go.
				double angle = Math.atan2(sy - epy, sx - epx);
				double ax = Math.cos(angle) * a;
				double ay = Math.sin(angle) * a;

				// The predicted position and velocity.
				double pex = ex, pey = ey;
				double pvex = vex, pvey = vey;
				for (int f = 0; f < t; f++) {
					pex = pex + pvex;
					pey = pey + pvey;
					pvex = pvex + ax;
					pvey = pvey + ay;
					pvex *= drag_factor;
					pvey *= drag_factor;
				}
				double dsqr = Utils.distance2(sx, sy, pex, pey);
				if (dsqr < bestdsqr) {
					bestdsqr = dsqr;
					bestsx = sx;
					bestsy = sy;
				}
			}
			
			px = bestsx;
			py = bestsy;
		} else {
			px = game.getPlayerX();
			py = game.getPlayerY();
		}
		
		double a1 = Math.atan2(py - y, px - x);
		// a2 aims from the coasting endpoint, correcting for current momentum; it is used only
		// when within 90 degrees of the direct bearing, so the enemy never steers away from the
		// target.
		double a2 = Math.atan2(py - (y + yVel * infinite_drag_factor),
			px - (x + xVel * infinite_drag_factor));
		if (Utils.angleDist(a1, a2) < Math.PI / 2) {
			angle = a2;
		} else {
			angle = a1;
		}
		
		xVel *= drag_factor;
		yVel *= drag_factor;
		
		// Accelerate at half rate if trying to turn too much.
		double av = Math.atan2(yVel, xVel);
		// Turning more than 90 degrees off the current heading gets half thrust, but full thrust
		// is allowed while outside the field so it can come back in.
		if (Utils.angleDist(angle, av) < Math.PI / 2 || game.isOutside(x, y, radius)) {
			xVel += accel * Math.cos(angle);
			yVel += accel * Math.sin(angle);
		} else {
			xVel += accel * Math.cos(angle) / 2;
			yVel += accel * Math.sin(angle) / 2;
		}
		
		x += xVel;
		y += yVel;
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
		g.transform(getTransform());
		
		if (predict) {
			g.setColor(Color.yellow);
		} else {
			g.setColor(Color.magenta);
		}
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(3));
		g.draw(shape);
		g.setStroke(s);
		
		g.setTransform(t);
	}
	
	public void die() {}
	
	public static SeekerEnemy makeRandom(Game game, boolean predict) {
		// Spawns just off the corner diagonally opposite the player's quadrant.
		boolean qx = game.getPlayerX() <= game.getWidth() / 2;
		boolean qy = game.getPlayerY() <= game.getHeight() / 2;
		int x = qx ? game.getWidth() + radius : -radius;
		int y = qy ? game.getHeight() + radius : -radius;
		return new SeekerEnemy(game, x, y, predict);
	}
}
