/*
 * Models one laser beam, a red segment running from a start point toward the play-area edge along
 * a fixed angle. Each call to nextFrame advances a frame counter. The beam fires once, at
 * fire_time, and hits either the player or the nearest enemy it crosses. draw shows it faint and
 * steady, then blinking, then fading out after it fires. The beam is dead once the counter passes
 * total_time, or as soon as the enemy that made it dies.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class LaserBeam extends Drawable {
    private static final int stay_time = 40;
    private static final int oscill_freq = 5;
    private static final int oscill_time = 45;
    private static final int linger_time = 30;
    
    public static final int fire_time = stay_time+oscill_time;
    public static final int total_time = stay_time+oscill_time+linger_time;
    
    private final Game game;
    private final int x, y;
    private int tx, ty;
    private final Enemy source;
    
    private int frame = 0;
    
    public LaserBeam(Game game, int x, int y, double angle, Enemy source) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.source = source;
        
        // The far end is set this distance out along the angle.
        double maxDist = Utils.distance(game.getWidth(), game.getHeight());
        tx = x + (int)(Math.cos(angle)*maxDist);
        ty = y + (int)(Math.sin(angle)*maxDist);
    }
    
    @Override
    public void nextFrame() {
        frame++;
        // Equality means firing happens exactly once, at frame 85 (40 + 45).
        if(fire_time == frame) {
            fire();
        }
    }
    
    private void fire() {
        // find first collision
        int[] ax = new int[2];
        int[] ay = new int[2];
        ax[0] = x; 
        ay[0] = y; 
        ax[1] = tx; 
        ay[1] = ty;
        
        CollisionPolygon shape = new CollisionPolygon(ax, ay);
        
        Enemy closest = null;
        int bestDist = Integer.MAX_VALUE;
        
        for(Enemy e: game.getEnemies()) {
            // The emitting enemy is excluded so the beam does not hit its own source.
            if(e.collides(shape) && e != source) {
                int dist = Utils.distance2(x, y, e.getX(), e.getY());
                if(closest==null || dist < bestDist) {
                    closest = e;
                    bestDist = dist;
                }
            }
        }
        
        // collision option 1: player
        if(Utils.distance2(x, y, game.getPlayerX(), game.getPlayerY()) < bestDist 
        && Utils.pointToLine(game.getPlayerX(), game.getPlayerY(), x, y, tx, ty, true)
        <= game.getPlayerRadius()) {
            // The player is hit only if closer than the nearest enemy hit. bestDist stays
            // Integer.MAX_VALUE when no enemy is crossed. The player must also lie within their
            // radius of the segment.
            game.killPlayer(x, y);
        }
        // collision option 2: another enemy
        else if(closest != null) {
            // The beam is cut short so it ends at the struck enemy's center.
            tx = closest.getX();
            ty = closest.getY();
            
            closest.die();
        }
    }
    
    @Override
    public double getLayer() {
        return 10.5;
    }
    
    @Override
    public boolean isDead() {
        // With total_time 115, the beam dies at frame 116.
        return frame > total_time || (source!=null && source.isDead());
    }
    
    @Override
    public void draw(Graphics2D g) {
        // After frame 40, the beam shows only on odd 5-frame blocks: frames 45–49 and 55–59 are
        // shown, while 40–44 are hidden. From frame 85 on, it always shows.
        if(frame < stay_time || (((frame-stay_time) / oscill_freq) % 2 == 1) || fire_time <= frame) {
            int alpha;
            if(this.frame < fire_time)
                alpha = 90;
            else {
                // Fades linearly after firing; for example, frame 100 gives 255 - 15*255/30 = 128.
                alpha = 255 - ((this.frame - stay_time - oscill_time) * 255 / linger_time);
            }
                
            g.setColor(Utils.changeAlpha(Color.red, alpha));
            
            Stroke s = g.getStroke();
            // Dividing by the scale that Game.draw sets keeps the line about one device pixel wide
            // under the scaled transform.
            g.setStroke(new BasicStroke((float)(1.0/game.getScale())));
            g.drawLine(x, y, tx, ty);
            g.setStroke(s);
        }
    }
}
