import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

public class Game {

    private static final Color hero_color = new Color(255, 106, 0);
    private static final int trail_length = 60;
    private static final int info_fade_time = 30;

    private static final double drag_factor = 6.0;
    private static final double acceleration = 1.4;
    
    /**
     * Terminal speed under the velocity rule: v' = v - v/6 + 1.4 is steady at v = 1.4*6 = 8.4.
     */
    public static final double max_player_speed = acceleration * drag_factor;

    private final int width, height;
    public final Dimension dimension;
    public  final Level level;

    private int mouseX, mouseY;
    private Deque<Point> trail = new ArrayDeque<>();
    
    
    private double heroX, heroY;
    private int heroRadius = 25;
    private double xVel = 0, yVel = 0;
    
    private boolean mirror;
    private Game mirrorGame;

    /**
     * Negative outside draw; getScale throws while it is -1.
     */
    private double scale = -1;

    private int frames = 0;
    private int showInfoTimer;
    private boolean over = false;
    private boolean paused = false;

    private int timeUntilSpawn;

    // lists containing the various objects that can be drawn
    // and are involved in movement, etc.
    private Collection<Enemy> enemies = new LinkedList<>();
    private Collection<Projectile> projectiles = new LinkedList<>();
    private Collection<FrameObj> frameObjs = new LinkedList<>();
    private TreeSet<Drawable> drawables = new TreeSet<>(Drawable.comparator);
    
    private Spinner spinner;

    public Game(Level level, boolean restart) {
        this(level, restart, false);
    }

    public Game(Level level, boolean restart, boolean subordinate) {
        this.level = level;

        // Three fade periods (90 frames) of level info on a fresh start; a restart skips straight
        // to play.
        this.showInfoTimer = restart ? 0 : 3*info_fade_time;

        this.width = level.width;
        this.height = level.height;
        this.dimension = new Dimension(width, height);
        this.timeUntilSpawn = level.minSpawn;
        
        // add special enemies
        if(level.hasFlag("seeker")) 
            add(SeekerEnemy.makeRandom(this, false));
        
        if(level.hasFlag("predict-seeker")) 
            add(SeekerEnemy.makeRandom(this, true));
        
        if(level.hasFlag("targeter-left"))
            add(TargeterEnemy.make(this, false, null));
        
        if(level.hasFlag("targeter-right"))
            add(TargeterEnemy.make(this, true, null));
        
        if(level.hasFlag("spinner")) {
            // init and add spinner
            
            // make spinners go different ways
            if(level.hasFlag("mirror"))
                spinner = new Spinner(this, subordinate);
            else
                spinner = new Spinner(this, Math.random()<.5);
            
            add(spinner);

            // init player center in corner so as not to dispurb spinner
            heroX = mouseX = width/4; 
            heroY = mouseY = height/4;
            
            if(subordinate) {
                heroX = mouseX = width*3/4;
            }
        }
        else {
            // normal center position
            heroX = mouseX = width/2;
            heroY = mouseY = height/2;
        }
        
        if(level.hasFlag("targeter-spinner")) {
            // targeter-spinner needs the spinner flag too, or the targeter gets a null spinner.
            assert spinner != null; 
            add(TargeterEnemy.make(this, true, spinner));
        }
        
        // Only the top-level game builds a mirror partner, so construction never recurses past one
        // level.
        if(level.hasFlag("mirror") && !subordinate) {
            // the master mirror game handles both halfs
            // it simply defers its logic to its subordinate game
            // when drawing, it splits into a double window
            // and calls on each window to draw 
            // the main game is unaware of this behind the scenes craziness
            mirror = true;
            mirrorGame = new Game(level, restart, true);
        }
    }
    
    // add an object to the game
    public void add(Object o) {
        if(o instanceof Enemy)
            enemies.add((Enemy)o);
        if(o instanceof Projectile) 
            projectiles.add((Projectile)o);
        if(o instanceof FrameObj) 
            frameObjs.add((FrameObj)o);
        if(o instanceof Drawable) 
            drawables.add((Drawable)o);
    }
    
    /**
     * Removes through the iterator, so the collection must support Iterator.remove.
     */
    private static void prune(Iterable<? extends Prunable> c) {
        // iterate through the list
        Iterator<? extends Prunable> it = c.iterator();
        while(it.hasNext()) {
            // list the list and remove dead things
            Prunable p = it.next();
            if(p.isDead()) {
                it.remove();
            }
        }
    }

    public Iterable<Enemy> getEnemies() {
        return enemies;
    }

    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public int getScreenWidth() {
        if(mirror)
            return width*2;
        else
            return width;
    }
    public int getScreenHeight() {
        return height;
    }

    public boolean isOutside(double x, double y) {
        return isOutside(x, y, 0);
    }
    // is the given point out of bounds
    // but at least distance from boarder
    public boolean isOutside(double x, double y, int err) {
        return (
            x < 0-err ||
            y < 0-err ||
            x >= width+err ||
            y >= height+err
        );
    }
    // is the given point out of bounds
    public boolean isOutside(Point2D p) {
        return isOutside(p.getX(), p.getY());
    }

    // the next frame of the game
    public void nextFrame() {
        // Taken before the frame runs so victory is reported once, on the frame it is first
        // reached.
        boolean wasVictorious = isVictorious();

        // pass off to the mirror game if there is one
        if(mirror) {
            // Game over is shared both ways between the two mirror halves.
            if(isOver())
                mirrorGame.over = true;

            mirrorGame.nextFrame();

            if(mirrorGame.isOver())
                over = true;

            // parallel pause systems
            mirrorGame.setPaused(paused);

            // frame matched with child game
            frames = mirrorGame.frames;
        }

        // pause if info is being drawn
        if(showInfoTimer > 0) {
            // The info screen consumes frames without advancing the frame count or the spawn
            // timer.
            showInfoTimer--;
            return;
        }
           
        // don't do any frames if e.g. we're dead or paused
        if(over || paused) {
            return;
        }
        
        // maybe spawn an enemy
        if(timeUntilSpawn <= 0 && level.getSpawnTime(getSecondsSurvived()) < Integer.MAX_VALUE) {
            add(level.getRandomEnemy(this));
            timeUntilSpawn = level.getSpawnTime(getSecondsSurvived());
        }
        else {
            timeUntilSpawn--;
        }

        updateVelocity();
        updatePosition();

        // snake
        if(trail.size() == trail_length)
            trail.remove();
        trail.add(new Point((int)heroX, (int)heroY));

        // to allow for concurrent add / remove
        ArrayList<FrameObj> copyFrameObjs = new ArrayList<>(frameObjs);
        ArrayList<Projectile> copyProjectiles = new ArrayList<>(projectiles);
        ArrayList<Enemy> copyEnemies = new ArrayList<>(enemies);
        
        for(FrameObj o: copyFrameObjs) {
            o.nextFrame();
        }

        // enemy AI
        enemy_loop: for(int i=0; i<copyEnemies.size(); i++) {
            Enemy e1 = copyEnemies.get(i);
            
            if(e1.isDead())
                continue;
            
            // enemy to player collision
            if(e1.collidesCircle((int)heroX, (int)heroY, heroRadius)) {
                e1.onPlayerCollision();
            }
            
            if(e1.isDead())
                continue;

            // enemy to enemy collision
            for(int j=i+1; j<copyEnemies.size(); j++) {
                Enemy e2 = copyEnemies.get(j);

                // avoid double collision calls
                // but they can commit suicide whenever
                if(j > i) {
                    if(e1.collides(e2)) {
                        e1.onEnemyCollision(e2);
                        e2.onEnemyCollision(e1);
                    }
                    // after a collision e1 might have killed himself already
                    if(e1.isDead())
                        continue enemy_loop;
                }
            }

            // enemy to projectile collision
            for(Projectile p: copyProjectiles) {
                if(e1.collides(p)) {
                    e1.onProjectileCollision(p);
                }
            }
            if(e1.isDead())
                continue;
        }
        
        for(Projectile p: copyProjectiles) {
            if(p.isDead()) 
                continue;
            
            // projectile to player collision
            if(p.collidesCircle((int)heroX, (int)heroY, heroRadius)) {
                p.onPlayerCollision();
            }
        }
        
        // collide with the spinner
        if(spinner != null)
            if(spinner.getShape().collidesCircle((int)heroX, (int)heroY,  
                    heroRadius, spinner.getTransform(), Utils.identity)) {
                killPlayer();
            }

        // get rid of dead things
        prune(enemies);
        prune(projectiles);
        prune(frameObjs);
        // Drawables is a TreeSet ordered by a comparator, so its removal also goes through that
        // ordering.
        prune(drawables);

        frames++;

        // Main.onVictory fires once, on the frame that first crosses the level time.
        if(isVictorious() && !wasVictorious) {
            Main.onVictory();
        }
    }

    // 1) decelerate player like wind resistance
    // 2) &then accelerate player in direction of mouse
    private void updateVelocity() {
        // Steering needs a distance to the cursor; at zero the velocity stays as it is.
        double dist = Utils.distance(mouseX, mouseY, heroX, heroY);
        
        // don't update when totally on mouse
        if(dist == 0)
            return;

        double vel = Utils.distance(xVel, yVel);
        
        // player drag

        // don't bother to wind resistance if not moving
        if(vel != 0) {
            // Drag takes a sixth of the speed: speed 6 becomes 5, and both parts are scaled by 5/6
            // to keep the heading.
            double resist = windResistance(vel);
            double newVel = vel-resist;
            double ratio = newVel / vel;
            xVel *= ratio;
            yVel *= ratio;
        }
        
        // acceleration

        double angle = Math.atan2(mouseY-heroY, mouseX-heroX);

        xVel += Math.cos(angle) * acceleration;
        yVel += Math.sin(angle) * acceleration;

    }

    // get the deceleration for a given velocity
    private static double windResistance(double vel) {
        return vel / drag_factor;
    }

    // trivial addition of velocity to the position
    // truncate if you pass the destination
    private void updatePosition() {
        double dist = Utils.distance(mouseX, mouseY, heroX, heroY);
        if(dist == 0) // already on
            return;

        double vel = Utils.distance(xVel, yVel);

        // If one step would pass the cursor, the hero lands on it and stops, with no overshoot.
        if(dist < vel) {
            // pass destination, stop on destination so as not to overshoot
            heroX = mouseX; 
            heroY = mouseY;

            yVel = 0;
            xVel = 0;
        }
        else {
            // trivial movement
            heroX += xVel;
            heroY += yVel;
        }
    }

    // move the cursor to the given location
    public void mouseAt(int x, int y) {
        // The right half mirrors the left: with width 800, x=900 becomes 800-100=700.
        if(mirror && x >= width) {
            // mirror for mouse movement
            x -= width;
            x = width - x;
        }

        // have to do this for mirror mode, to track the mouse in the offscreen view
        if(mirror)
            mirrorGame.mouseAt(width-x, y);

        mouseX = x;
        mouseY = y;
        // screw off screen mouse positions
        mouseX = Math.max(mouseX, 0);
        mouseY = Math.max(mouseY, 0);
        mouseX = Math.min(mouseX, width);
        mouseY = Math.min(mouseY, height);
    }

    // draw the game to a graphics context
    public void draw(Graphics2D g, double scale, boolean showOutsideLines) {
        this.scale = scale;

        // in mirror mode, we just pass this draw call to the subordinate
        // game and it draws itself shifted over
        // so that it gets the double-window effect

        if(mirror) {
            // The subordinate draws one scaled board width to the right, giving the side-by-side
            // view.
            g.translate((int)(width*scale), 0);
            mirrorGame.draw(g, scale, showOutsideLines);
            g.translate(-(int)(width*scale), 0);
        }
      
        // perform scaling
        AffineTransform at = g.getTransform();
      
        // Scaling is skipped when scale is within 1e-5 of 1.
        if(Math.abs(scale-1.0) > 1e-5)
            g.scale(scale, scale);

        if(showOutsideLines) {
            // draw a border just outside the play area
            // so you can see where zero is
            g.setColor(new Color(255, 255, 255, 80));
            g.drawRect(-1, -1, width+2, height+2);
        }

        Shape clip = g.getClip();

        g.setClip(new Rectangle(0, 0, width, height));

        g.setColor(Color.black);
        g.fillRect(0, 0, width, height);

        // level intro info: level number and survival target
        if(showInfoTimer > 0) {
            int y = height/4;
            g.setColor(Color.white);
            g.setFont(new Font("SansSerif", Font.BOLD, 140));
            FontMetrics m = g.getFontMetrics();
            String s = String.valueOf(level.id);
            g.drawString(s, width/2 - m.stringWidth(s)/2, y);

            g.setFont(new Font("Serif", Font.ITALIC, 60));
            m = g.getFontMetrics();
            y += 40;
           
            if(level.isBossLevel()) {
                s = "boss level";
                g.drawString(s, width/2 - m.stringWidth(s)/2, y+m.getHeight());
                y+= m.getHeight();
            }

            s = "survive for "+level.time+" seconds";
            g.drawString(s, width/2 - m.stringWidth(s)/2, y+m.getHeight());
        }

        if(!over && !paused) {
            // During the last fade period the board fades in under the info text: alpha 1 -
            // timer/30.
            if(showInfoTimer <= info_fade_time) {
                // snake
                int alpha;
                Composite c = g.getComposite();
  
                // fade out the game if needs be
                if(showInfoTimer != 0)
                    Utils.setAlpha(g, 1 - ((float)showInfoTimer)/info_fade_time);
                
                g.setColor(Color.black);
                g.fillRect(0, 0, width, height); 
  
                int pos = 0;
                for(Point p: trail) {
                    // Trail brightness grows with age index: newest of 60 points gives 255/8 = 31,
                    // the oldest 4/8 = 0.
                    alpha = ((pos+1)*255/trail_length) / 8;
                    g.setColor(Utils.darken(hero_color, alpha));
                    Utils.drawCircle(g, p.x, p.y, heroRadius);

                    pos++;
                }
                // draw all the drawables (enemies, spinner, etc.)
                for(Drawable d: drawables) {
                    d.draw(g);
                }

                // hero
                g.setColor(hero_color);
                Utils.drawCircle(g, (int)heroX, (int)heroY, heroRadius);
                
                g.setComposite(c);
            }
        }
        else if(over) {
            // draw victory or defeat screen
            int height = Math.max(this.height, width * 2/5);
            
            g.setClip(clip);
            g.translate(0, -Main.yOffset/2);

            g.setFont(new Font("SansSerif", Font.BOLD, 160));
            FontMetrics m = g.getFontMetrics();

            // draw survival time
            g.setColor(Color.white);
            // Shifts the text block relative to a 1080-high layout: height 1080 gives no shift.
            int ty = (height-1080)/4;
            g.translate(0, ty);
            
            String s = getFormattedSurvivalTime();
            g.drawString(s, width/2 - m.stringWidth(s)/2, height/2);

            if(isVictorious()) {
                g.setColor(Color.white);
                g.setFont(new Font("SansSerif", Font.PLAIN, 60));
                s = "level "+level.id+" complete";
                m = g.getFontMetrics();
                g.drawString(s, width/2 - m.stringWidth(s)/2, height*3/4 - m.getHeight());

                g.setFont(new Font("SansSerif", Font.PLAIN, 24));
                g.setColor(Color.white);
                m = g.getFontMetrics();

                s = "target: "+level.time;
                g.drawString(s, width/2 - m.stringWidth(s)/2, height/2+m.getHeight());

                // instructions to continue on
                g.setColor(Color.white);
                g.setFont(new Font("SansSerif", Font.BOLD, 60));
                m = g.getFontMetrics();

                // The shift is undone so the instructions sit at the bottom edge.
                g.translate(0, -ty);
                s = "click to continue";
                g.drawString(s, width/2 - m.stringWidth(s)/2, height-40);

                s = "t to try again";
                g.drawString(s, width/2 - m.stringWidth(s)/2, height-40-m.getHeight());
            }
            else {
                // Share of the target time reached at 60 frames a second; drawn as a clockwise arc
                // from 12 o'clock.
                double fraction = (double)frames/level.time/60; // 60 fps 
                int size = 100;
                int gy = 80;

                // draw black in background
                g.setColor(Color.black);
                g.fillOval(width/2-size/2, height/2+gy, size, size);

                // draw progress as a filled arc
                g.setColor(Color.white);
                g.fillArc(width/2-size/2, height/2+gy, size, size, 90,
                    -(int)(fraction*360));

                g.setColor(new Color(100,100,100));
                g.drawOval(width/2-size/2, height/2+gy, size, size);

                gy += 134;

                // target time
                g.setFont(new Font("SansSerif", Font.PLAIN, 24));
                g.setColor(Color.white);
                m = g.getFontMetrics();
                s = "target: "+(level.time);
                g.drawString(s, width/2 - m.stringWidth(s)/2, height/2+gy);


                // instructions to continue on
                g.setColor(Color.white);
                g.setFont(new Font("SansSerif", Font.BOLD, 60));
                m = g.getFontMetrics();

                g.translate(0, -ty);
                s = "m for main menu";
                g.drawString(s, width/2 - m.stringWidth(s)/2, height-40);

                s = "click to try again";
                g.drawString(s, width/2 - m.stringWidth(s)/2, height-40-m.getHeight());
            }

            g.translate(0, Main.yOffset/2);
	    }
        else if(paused) {
            g.setFont(new Font("SansSerif", Font.BOLD, 160));
            FontMetrics m = g.getFontMetrics();

            g.setColor(Color.white);
            String s = "paused";
            g.drawString(s, width/2 - m.stringWidth(s)/2, height/2);

            s = "p to unpause";
            g.setFont(new Font("SansSerif", Font.BOLD, 60));
            m = g.getFontMetrics();
            g.drawString(s, width/2 - m.stringWidth(s)/2, height-40);
        }

        // Transform, clip and scale are restored so the caller's state is unchanged after drawing.
        g.setTransform(at);
        g.setClip(clip);
        this.scale = -1;
    }

    public double getScale() {
        if(scale < 0)
            throw new IllegalStateException();
        else
            return scale;
    }

    public int getSurvivalTime() {
        // Milliseconds at 60 fps: 120 frames give 2000.
        return (int)(frames*(1000.0/60));
    }
    public int getSecondsSurvived() {
        return frames/60;
    }
    // @ret  seconds the player must still survive to win this level
    public int getSecondsRemaining() {
        if(isVictorious())
            return 0;
        else
            return level.time - getSecondsSurvived();
    }

    public boolean isVictorious() {
        // Whole seconds, so victory comes on frame 60*level.time.
        if(frames/60 >= level.time)
            return true;
        else
            return false;
    }

    // 45678 -> 45.678
    public String getFormattedSurvivalTime() {
        int t = getSurvivalTime();
        double x = t / 1000.0;
        String s = String.valueOf(x);
        int index = s.lastIndexOf('.');
        int len = s.length()-index;

        for(int i=len; i<4; i++)
            s += "0";

        return s;
    }

    public void killPlayer() {
        killPlayer((int)heroX, (int)heroY);
    }
    /**
     * The coordinates are not used; the end state is the same either way.
     */
    public void killPlayer(int x, int y) {
        over = true;
        Main.onGameOver();
    }

    public boolean isOver() {
        return over;
    }
    public boolean isPaused() {
        return paused;
    }
    public void setPaused(boolean val) {
        paused = val;
    }

    public int getPlayerX() {
        return (int)heroX;
    }
    public int getPlayerY() {
        return (int)heroY;
    }

    // used to make the good ol' explosion particle effect
    public void explodeEffect(int count, Color c, double x, double y, double maxVelocity, double maxMagnitude) {
        assert count >= 0;
        
        for(int i=0; i<count; i++) {
            double a = Math.random() * Math.PI * 2;
            double v = maxVelocity*Math.random();
            double m = maxMagnitude*Math.random();
            double sin = Math.sin(a), cos = Math.cos(a);
            // Particles start up to maxMagnitude from the centre along a random angle, moving
            // outward at up to maxVelocity.
            add(new Particle(new Dimension(width, height), c, (int)(x+m*cos), (int)(y+m*sin), cos*v, sin*v, true));
        }
    }

    public double getPlayerXVelocity() {
        return xVel;
    }
    public double getPlayerYVelocity() {
        return yVel;
    }

    public int getPlayerRadius() {
        return heroRadius;
    }

    // how far between current and next goal (time-wise)?
    // @ret     0 -> 1
    public double getPercentDone() {
        // Can exceed 1 once the player survives past the target time.
        return (double)frames / level.time / 60;
    }
}
