/*
 * Rotating eight-pointed star fixed at the centre of the field, used as a hazard for the whole
 * game. Its long arms reach Utils.distance of the half width and half height, less the player's
 * radius, and its short arms reach 35. Each frame it turns by 0.005 plus 0.007 times
 * game.getPercentDone(), then rebuilds its transform from the angle. On levels flagged
 * "laser-spinner" it fires a laser from the centre at the player every 20 frames during the last 6
 * seconds. getShape gives the unrotated polygon, and getTransform places and rotates it.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class Spinner extends Drawable {
	public final Game game;
	private final int radius;
	private final CollisionPolygon shape;
	
	private AffineTransform transform;
	private double angle = 0;
	private boolean clockwise;
	
	private int frames = 0;
	
	public Spinner(Game game, boolean clockwise) {
		this.game = game;
		radius = (int) Utils.distance(game.getWidth() / 2, game.getHeight() / 2);
		this.clockwise = clockwise;
		
		// Make star points: long arms alternating with short ones.
		int[] x = new int[8], y = new int[8];
		for (int i = 0; i < 8; i++) {
			double angle = i * Math.PI / 4;
			// Even points are the long arms and odd points the short ones, alternating every
			// eighth of a turn.
			double r = i % 2 == 0 ? radius - game.getPlayerRadius() : 35;
			x[i] = (int) (Math.cos(angle) * r);
			y[i] = (int) (Math.sin(angle) * r);
		}
		
		shape = new CollisionPolygon(x, y);
		// Sets the transform before any draw, so it is never null.
		updateTransform();
	}
	
	/**
	 * Built fresh from the angle each time, so rotations don't pile up from frame to frame.
	 */
	private void updateTransform() {
		transform = new AffineTransform();
		transform.translate(game.getWidth() / 2, game.getHeight() / 2);
		transform.rotate(angle);
	}
	
	public double getAngle() {
		return angle;
	}
	
	public AffineTransform getTransform() {
		return transform;
	}
	
	public void nextFrame() {
		double angleVel = 0.005 + 0.007 * game.getPercentDone();
		if (clockwise) {
			angle += angleVel;
		} else {
			angle -= angleVel;
		}
		
		updateTransform();
		frames++;
		
		// The frame counter limits lasers to one every 20 frames within the final 6 seconds.
		if (game.getSecondsRemaining() <= 6 &&
			frames % 20 == 0 &&
			game.level.hasFlag("laser-spinner")) {
			fireLaser();
		}
	}
	
	private void fireLaser() {
		int x = game.getWidth() / 2;
		int y = game.getHeight() / 2;
		// Aims straight from the centre at the player's current position.
		game.add(new LaserBeam(game, x, y,
			Math.atan2(game.getPlayerY() - y, game.getPlayerX() - x),
			null));
	}
	
	public boolean isDead() {
		// This lasts for the duration of the game.
		return false;
	}
	
	public void draw(Graphics2D g) {
		AffineTransform t = g.getTransform();
		
		g.transform(transform);
		g.setColor(Color.black);
		g.fill(shape);
		g.setColor(new Color(255, 40, 40));
		Stroke s = g.getStroke();
		g.setStroke(new BasicStroke(4));
		g.draw(shape);
		g.setStroke(s);
		
		g.setTransform(t);
	}
	
	public double getLayer() {
		return 6;
	}
	
	public CollisionPolygon getShape() {
		return shape;
	}
	
	public int getX() {
		return game.getWidth() / 2;
	}
	
	public int getY() {
		return game.getHeight() / 2;
	}
}
