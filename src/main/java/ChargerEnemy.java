/*
 * An enemy that appears just beyond a random screen edge and picks a fixed heading, either
 * straight at the player or at a random point within 100 pixels of them. It then speeds up along
 * that heading on every frame. Both drawing and getTransform rotate it to face that heading. If it
 * leaves the area after its first 30 frames, it is removed without particles. Other deaths scatter
 * a disc of green particles that carry its current velocity. The static factory lets spawning code
 * create it without naming the class.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class ChargerEnemy extends Enemy {
    private static final double min_accel = 0.17;
    private static final double max_accel = 0.4;
    private static final int radius = 17;
    /**
     * Static, so every instance shares this single shape and never rebuilds it.
     */
    private static final CollisionPolygon shape = Utils.makeShape(6, radius);
    private double x, y;
    private final double xVel, yVel;
    private double speed = 0;
    private final double accel;

    private final double angle;

    private final double cos, sin;

    // Amount of frames since made.
    private int frames = 0;

    private ChargerEnemy(Game game, int x, int y) {
        super(game);

        int px = game.getPlayerX();
        int py = game.getPlayerY();

        double pex, pey;

        // Sometimes aim straight at the player instead of somewhere near them.
        if(Math.random() < 0.2) {
            pex = px;
            pey = py;
        } else {
            pex = Utils.randBetween(px-100, px+100);
            pey = Utils.randBetween(py-100, py+100);
        }

        this.x = x;
        this.y = y;
        // Heading from the spawn point to the chosen target; for example, a spawn at (0,0) with a
        // target at (100,100) gives pi/4.
        this.angle = Math.atan2(pey-y, pex-x);
        this.accel = Utils.randBetween(min_accel, max_accel);
        // These are a unit direction, and speed scales them in nextFrame; cos and sin keep the
        // same values for the particles.
        this.xVel = Math.cos(angle);
        this.yVel = Math.sin(angle);
        this.cos = xVel;
        this.sin = yVel;
    }

    public AffineTransform getTransform() {
        AffineTransform t = super.getTransform();
        t.rotate(angle);
        return t;
    }

    public void nextFrame() {
        frames += 1;

        // Speed grows linearly, so after n frames it is n*accel; with accel 0.2, the tenth frame
        // moves it 2 pixels.
        speed += accel;
        x += xVel*speed;
        y += yVel*speed;
        // It spawns beyond the edge, so the outside check waits 30 frames to give it time to come
        // on screen first.
        if(frames >= 30 && game.isOutside(x, y, radius)) {
            dieSilently();
        }
    }

    public int getX() {
        return (int)x;
    }

    public int getY() {
        return (int)y;
    }

    public CollisionPolygon getCollisionShape() {
        return shape;
    }

    public void draw(Graphics2D g) {
        // The graphics transform is saved and restored so that the rotation does not leak into
        // later drawing.
        AffineTransform t = g.getTransform();

        g.transform(getTransform());

        g.setColor(Color.green);
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke(3));
        g.draw(shape);
        g.setStroke(s);

        g.setTransform(t);
    }

    public static ChargerEnemy makeRandom(Game game) {
        int x, y;
        // Half the time it uses the left or right edge with a random y, otherwise the top or
        // bottom edge with a random x, always offset by radius plus 5 so that it starts fully off
        // screen.
        if(Math.random() < 0.5) {
            y = (int)(Math.random()*game.getHeight());
            if(Math.random() < 0.5) {
                x = -radius-5;
            } else {
                x = game.getWidth()+radius+5;
            }
        } else {
            x = (int)(Math.random()*game.getWidth());
            if(Math.random() < 0.5) {
                y = -radius-5;
            } else {
                y = game.getHeight()+radius+5;
            }
        }

        // Don't spawn too close to the player.
        if(Utils.distance(x, y, game.getPlayerX(), game.getPlayerY()) <= 300.0) {
            // Retries recursively until the spawn point is more than 300 pixels from the player.
            return makeRandom(game);
        }
        return new ChargerEnemy(game, x, y);
    }

    /**
     * Die without creating particle effects.
     * Used when leaving the screen.
     */
    public void dieSilently() {
        super.die();
    }

    public void die() {
        super.die();

        int psize = 2;

        // Walks one eighth of a grid with step 2 (j >= i) and mirrors each point into the other
        // octants; diagonal points skip the swapped copies.
        for(int i=0; i<radius; i+=psize) {
            for(int j=i; j<radius; j+=psize) {
                if(Utils.withinRange(0, 0, i, j, radius)) {
                    putParticle(i, j);
                    putParticle(-i, j);
                    putParticle(i, -j);
                    putParticle(-i, -j);
                    if(i != j) {
                        putParticle(j, i);
                        putParticle(-j, i);
                        putParticle(j, -i);
                        putParticle(-j, -i);
                    }
                }
            }
        }
    }

    private void putParticle(int x, int y) {
        // The particle's velocity is the enemy's current velocity minus up to twice its unit
        // heading, so particles trail behind.
        game.add(new Particle(
                game.dimension, new Color(0, 255, 0, 127),
                getX()+x, getY()+y,
                xVel*speed-cos*2*Math.random(), yVel*speed-sin*2*Math.random(),
                false
        ));
    }

    public static EnemyFactory factory = new EnemyFactory() {
        public Enemy make(Game game) {
            return makeRandom(game);
        }
    };
}
