/*
 * A drifting point or short streak that moves by its velocity once per frame and dies after a
 * random lifespan or on leaving the area given by dim. When dim is null only the lifespan counts.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class Particle extends Drawable {
	public final Dimension dim;
	public final Color color;
	
	// Position and velocity.
	protected double x, y, xVel, yVel;
	
	private final boolean isLine;
	
	/**
	 * Lifespan of 30 to 89 frames.
	 */
	private int timeLeft = 30 + (int) (Math.random() * 60);
	
	public Particle(Dimension dim, Color color,
		int x, int y, double xVel, double yVel, boolean line) {
		assert color != null;
		
		this.dim = dim;
		this.color = color;
		this.x = x;
		this.y = y;
		this.xVel = xVel;
		this.yVel = yVel;
		this.isLine = line;
	}
	
	/**
	 * Converts an angle and speed into x and y velocity; particles made this way are always
	 * streaks.
	 */
	public Particle(Dimension dim, Color color, int x, int y, double angle, double velocity) {
		this(dim, color, x, y,
			Math.cos(angle) * velocity,
			Math.sin(angle) * velocity,
			true);
	}
	
	public double getLayer() {
		return BACKGROUND_LAYER;
	}
	
	public void draw(Graphics2D g) {
		g.setColor(color);
		int x = (int) this.x, y = (int) this.y;
		if (isLine) {
			// The streak points back along the velocity, twice one frame's movement long.
			int ex = (int) -(xVel * 2), ey = (int) -(yVel * 2);
			g.drawLine(x, y, ex + x, ey + y);
		} else {
			// A zero-length line, drawn as a single point.
			g.drawLine(x, y, x, y);
		}
	}
	
	public boolean isDead() {
		// A 5-pixel margin past each edge is allowed before the particle counts as gone.
		return timeLeft <= 0 ||
			dim != null && (
				x < -5 || y < -5 ||
				x >= dim.width + 5 || y >= dim.height + 5);
	}
	
	public void nextFrame() {
		x += xVel;
		y += yVel;
		timeLeft--;
	}
}
