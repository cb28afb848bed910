/*
 * Models a stationary laser-firing enemy that keeps turning to face the player. While none of its
 * beams is alive, it counts frames. After fire_time frames, it emits six LaserBeams aimed at the
 * player's current and predicted positions. It spaces those angles apart first. When killed, it
 * bursts into particles. makeRandom places new ones away from the edges and away from the player.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Arrays;

public class LaserEnemy extends Enemy {
    /**
     * 115 + 65 = 180 frames between volleys, counted only while no beam is alive.
     */
    private static final int fire_time = LaserBeam.total_time + 65;
    private static final int radius = 25;
    
    private static final CollisionPolygon shape = 
        Utils.makeShape(3, radius);
    
    private static final Color colour = new Color(255, 100, 255);
    
    private double x, y;
    private double angle;
    private int fireTimer = 0;
    private LaserBeam laser = null;
    
    public LaserEnemy(Game game, int x, int y) {
        super(game);
        this.x = x;
        this.y = y;
        
        updateAngle();
    }
    
    private void updateAngle() {
        // point at the player's current position
        angle = getAngleToShip(0);
    }
    
    /**
     * t blends current and predicted aim. t=0 aims at the player now. t=1 aims where the current
     * velocity would carry the player over the beam's 85-frame charge. t=0.5 aims halfway between.
     */
    private double getAngleToShip(double t) {
        // predict future angle:
        
        double px = game.getPlayerX() + t 
            * game.getPlayerXVelocity()*LaserBeam.fire_time;
        double py = game.getPlayerY() + t 
            * game.getPlayerYVelocity()*LaserBeam.fire_time;
        
        return Math.atan2(py-y, px-x);
    }
    
    @Override
    public void nextFrame() {
        // laser holds only the last beam added. All six are made in the same frame with the same
        // source, so they die together.
        if(laser == null || laser.isDead()) {
            updateAngle();
            fireTimer++;
        }
        
        if(fireTimer >= fire_time)
            fire();
    }
    
    private void fire() {
        fireTimer = 0;
        
        // make zigzag laser beams between factors of zooming
        double r1, r2;
        
        // r1 and r2 stay in [0.15, 0.85] and differ by at least 0.25, so the intermediate aims do
        // not bunch together.
        r1 = Utils.randBetween(.15, .85);
        
        do {
            r2 = Utils.randBetween(.15, .85);
        } while(Math.abs(r1-r2) < 0.25);
        
        // sort list of angles so as to not intersect
        double[] angles = {
            getAngleToShip(1), // future<->present axis
            getAngleToShip(0), 
            getAngleToShip(r1), // future<->present axis when zoomed in
            getAngleToShip(1-r1), 
            getAngleToShip(r2),
            getAngleToShip(1-r2),
        };
        
        Arrays.sort(angles);
        
        // jitter the collinear angles because they get degenerate
        // resolve one at a time
        for(int i=1; i<angles.length; i++) {
            // When two sorted neighbours lie within 0.05 rad, one is nudged by up to ±0.15. The
            // array is re-sorted, and the scan restarts; setting i to 0 becomes 1 after the
            // increment.
            if(Utils.angleDist(angles[i], angles[i-1]) < 0.05) {
                // jitter either up or down by up to 0.15
                angles[i] += (Math.random()-0.5)*0.3;
                Arrays.sort(angles);
                i = 0; // restart checking from beginning of new angle list
            }
        }
        
        // Each beam gets this enemy as its source, so the beams vanish if this enemy dies.
        for(double angle: angles)
            game.add(laser = new LaserBeam(game, (int)x, (int)y, angle, this));
    }
    
    @Override
    public int getX() {
        return (int)x;
    }
    @Override
    public int getY() {
        return (int)y;
    }
    
    @Override
    public AffineTransform getTransform() {
        AffineTransform t = super.getTransform();
        // The rotation makes the drawn shape point along the current aim angle.
        t.rotate(angle);
        return t;
    }
    
    @Override
    public CollisionPolygon getCollisionShape() {
        return shape;
    }
    
    @Override
    public void draw(Graphics2D g) {
        AffineTransform t = g.getTransform();
        g.transform(getTransform());
        
        g.setColor(Color.black);
        g.fill(shape);
        
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke(3));
        
        g.setColor(colour);
        g.draw(shape);
        
        
        g.setStroke(s);
        g.setTransform(t);
    }
    
    @Override
    public void die() {
        game.explodeEffect(60, 
            Utils.changeAlpha(colour, 100), x, y, 14.0, 25);
        super.die();
    }
    
    public static LaserEnemy makeRandom(Game game) {
        int x, y;
        
        do {
            // Coordinates stay at least 100 pixels inside every edge. The loop re-rolls while the
            // point is within 450 of the player.
            x = 100 + (int)(Math.random()*(game.getWidth()-200));
            y = 100 + (int)(Math.random()*(game.getHeight()-200));
        } while(Utils.withinRange(x, y, 
            game.getPlayerX(), game.getPlayerY(), 400+50));
        
        return new LaserEnemy(game, x, y);
    }
    
    /**
     * Exposes makeRandom through the EnemyFactory interface.
     */
    public static EnemyFactory factory = new EnemyFactory() {
        @Override
        public Enemy make(Game game) {
            return LaserEnemy.makeRandom(game);
        }
    };
}
