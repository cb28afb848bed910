import java.awt.geom.AffineTransform;

public abstract class Enemy extends Drawable {
    public final Game game;
    // Whether it's gotta die or not.
    private boolean dead = false;

    public Enemy(Game game) {
        this.game = game;
    }

    public abstract int getX();

    public abstract int getY();

    public abstract CollisionPolygon getCollisionShape();

    public AffineTransform getTransform() {
        // The default transform is a translation to the current position; subclasses add rotation
        // on top of it.
        AffineTransform t = new AffineTransform();
        t.translate(getX(), getY());
        return t;
    }

    public boolean collidesCircle(int x, int y, int r) {
        // The circle is in world coordinates, so it gets the identity transform while the shape is
        // moved to the enemy's position.
        return getCollisionShape().collidesCircle(x, y, r, getTransform(), Utils.identity);
    }

    public boolean collides(Projectile p) {
        return getCollisionShape().collidesCircle(p.getX(), p.getY(), p.getRadius(), getTransform(), Utils.identity);
    }

    public boolean collides(Enemy e) {
        // Colliding with itself would always report a hit, so callers must skip the same enemy.
        assert e != this;
        CollisionPolygon s1 = getCollisionShape();
        CollisionPolygon s2 = e.getCollisionShape();
        return s1.collides(s2, getTransform(), e.getTransform());
    }

    public boolean collides(CollisionPolygon shape) {
        return getCollisionShape().collides(shape, getTransform(), Utils.identity);
    }

    /**
     * Tell the enemy that it's collided with a projectile.
     * By default both the projectile and the enemy die.
     */
    public void onProjectileCollision(Projectile p) {
        p.die();
        die();
    }

    /**
     * Same as on onProjectileCollision but for enemies.
     */
    public void onEnemyCollision(Enemy e) {
        die();
    }

    /**
     * What to do when the enemy collides with the player.
     * By default the player is killed.
     * This might be undesired however if the enemy is friendly.
     */
    public void onPlayerCollision() {
        game.killPlayer(getX(), getY());
    }

    public boolean isDead() {
        return dead;
    }

    public void die() {
        // Only sets a flag; removal is expected to happen elsewhere through isDead.
        dead = true;
    }

    public double getLayer() {
        return ENEMY_LAYER;
    }
}
