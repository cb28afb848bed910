/*
 * A circular projectile that moves by a fixed velocity on every frame, is drawn as a white circle,
 * and dies once the game reports it lies outside the play area.
 */
import java.awt.Color;
import java.awt.Graphics2D;

public class BasicProjectile extends Projectile {
    /**
     * Position is kept as a double so that fractional steps build up over frames; it is cut to an
     * int only when read or drawn.
     */
    private double x, y;
    private final double xVel, yVel;
    private final int radius;

    public BasicProjectile(Game game, int x, int y, int r, double xVel, double yVel) {
        super(game);
        this.x = x;
        this.y = y;
        this.radius = r;
        this.xVel = xVel;
        this.yVel = yVel;
    }

    public static BasicProjectile makeWithAngle(Game game, int x, int y, int r, double angle, double velocity) {
        // Splits the speed into x and y parts using an angle in radians; for example, angle 0 with
        // velocity 5 gives xVel 5 and yVel 0.
        return new BasicProjectile(game, x, y, r, Math.cos(angle)*velocity, Math.sin(angle)*velocity);
    }

    public int getX() {
        return (int)x;
    }

    public int getY() {
        return (int)y;
    }

    public int getRadius() {
        return radius;
    }

    public void nextFrame() {
        x += xVel;
        y += yVel;
        if(game.isOutside(x, y, radius)) {
            die();
        }
    }

    public void draw(Graphics2D g) {
        g.setColor(Color.white);
        Utils.drawCircle(g, (int)x, (int)y, radius);
    }
}
