import java.awt.Graphics2D;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Something that can be added to a set of things to draw.
 */
public abstract class Drawable implements FrameObj {
    public static final double ENEMY_LAYER = 10;
    public static final double PROJECTILE_LAYER = 5;
    public static final double BACKGROUND_LAYER = 15;
    // Used for determining unique drawables.
    private static final AtomicInteger idGiver = new AtomicInteger();
    /**
     * IDs are handed out from a shared atomic counter, so they stay unique and increasing even if
     * objects are made on several threads.
     */
    private int id = idGiver.getAndIncrement();

    public Drawable() {}

    /**
     * Draw things to the screen. Assume the state of the graphics is undefined
     * before and after this method is called.
     *
     * See getLayer()
     */
    public abstract void draw(Graphics2D g);

    /**
     * What layer to draw the drawable to. Higher values are lower layers
     * (lower layers are drawn on top of higher layers).
     *
     * If the values are identical, the objects are ordered by ID.
     */
    public abstract double getLayer();

    /**
     * Unique ID, works similar to (python) identity, except the ID's
     * are handed out in increasing order.
     */
    public final int getID() {
        return id;
    }

    public static final Comparator<Drawable> comparator =
    new Comparator<Drawable>() {
        // Orders by higher layer first, so higher layers are drawn first and end up underneath;
        // ties are broken by ID, oldest first, so only the same object compares equal.
        public int compare(Drawable a, Drawable b) {
            double l1 = a.getLayer();
            double l2 = b.getLayer();
            if(l1 < l2) {
                return 1;
            } else if(l1 > l2) {
                return -1;
            }
            int id1 = a.getID();
            int id2 = b.getID();
            if(id1 < id2) {
                return -1;
            } else if(id1 > id2) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}
