/*
 * Counts frames over a sliding two-second window and, once two seconds have passed since creation,
 * draws the rate in the top-left corner. Each hit records the current time in a queue, drops
 * timestamps older than the window, then restores the graphics colour and font after drawing.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class FPSCount {
    static final int time = 2000;
    static final int maxn = 20000;
    Queue q = new Queue(maxn);
    long sum=0;
    long len=0;
    long start = System.currentTimeMillis();
    public void hit(Graphics g, Color color, Font font) {
        long t = System.currentTimeMillis();
        long mt = t-time;
        // Queue times are in increasing order, so stale entries are removed from the front until
        // the oldest one is inside the window.
        while(!q.empty() && q.peek() < mt) {
            long ot = q.remove();
            sum -= ot;
            --len;
        }
        q.insert(t);
        sum += t;
        ++len;
        // The display waits for the first full window, since a partial window would show too low a
        // rate.
        if(t-start > time) {
            Color c = g.getColor();
            Font f = g.getFont();
            g.setColor(color);
            g.setFont(font);
            // Frames per second is len / time * 1000, cut to a whole number; e.g. 120
            // frames over 2000 ms shows 60.
            String s = "FPS: "+String.valueOf((int)((len*100000.0)/time/100.0));
            FontMetrics m = g.getFontMetrics();
            g.setColor(color);
            g.drawString(s, 10, 5+m.getHeight());
            g.setColor(c);
            g.setFont(f);
        }
    }
}
