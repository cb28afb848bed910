/**
 * Base for round hazards that kill the player at the projectile's own position when they touch.
 * Subclasses supply centre and radius; collidesCircle checks whether two circles are within their
 * summed radii, and die only sets the flag that isDead reports.
 */
public abstract class Projectile extends Drawable {
	public final Game game;
	
	private boolean dead = false;
	
	public Projectile(Game game) {
		this.game = game;
	}
	
	public abstract int getX();
	public abstract int getY();
	public abstract int getRadius();
	
	public void onPlayerCollision() {
		game.killPlayer(getX(), getY());
	}
	
	public boolean isDead() {
		return dead;
	}
	
	public void die() {
		dead = true;
	}
	
	public boolean collidesCircle(int x, int y, int r) {
		return Utils.withinRange(getX(), getY(), x, y, getRadius() + r);
	}
	
	public double getLayer() {
		return PROJECTILE_LAYER;
	}
}
