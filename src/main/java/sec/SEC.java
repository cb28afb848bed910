package sec;

/**
 * Smallest enclosing circle of a set of points, by Welzl's randomised incremental algorithm.
 */
public final class SEC {
    // Slack for rounding when testing whether a point lies in a circle.
    private static final double EPSILON = 1e-7;

    private SEC() {}

    /**
     * Returns {centreX, centreY, radius} of the smallest circle that holds the first n points.
     */
    public static double[] smallestEnclosingCircle(int[] x, int[] y, int n) {
        // Visiting the points in random order gives the expected linear running time.
        double[] px = new double[n];
        double[] py = new double[n];
        // Inside-out shuffle: slot j's point moves to i and point i takes slot j. When j equals i,
        // the second pair of writes puts point i in its own slot.
        for(int i=0; i<n; i++) {
            int j = (int)(Math.random()*(i+1));
            px[i] = px[j];
            py[i] = py[j];
            px[j] = x[i];
            py[j] = y[i];
        }

        // With n of 0 this zero circle is returned as is. The first point never tests against it
        // and always replaces it.
        double[] c = {0, 0, 0};
        for(int i=0; i<n; i++) {
            if(i > 0 && contains(c, px[i], py[i])) {
                continue;
            }
            // Point i is on the boundary of the circle of the first i+1 points.
            c = new double[] {px[i], py[i], 0};
            for(int j=0; j<i; j++) {
                if(contains(c, px[j], py[j])) {
                    continue;
                }
                // Points i and j are both on the boundary.
                c = diameter(px[i], py[i], px[j], py[j]);
                for(int k=0; k<j; k++) {
                    if(!contains(c, px[k], py[k])) {
                        c = circumcircle(px[i], py[i], px[j], py[j], px[k], py[k]);
                    }
                }
            }
        }
        return c;
    }

    private static boolean contains(double[] c, double x, double y) {
        double dx = x-c[0];
        double dy = y-c[1];
        // The slack grows with the radius: 1e-7 up to radius 1, 1e-4 at radius 1000.
        return Math.sqrt(dx*dx + dy*dy) <= c[2] + EPSILON*Math.max(1, c[2]);
    }

    private static double[] diameter(double ax, double ay, double bx, double by) {
        double cx = (ax+bx)/2;
        double cy = (ay+by)/2;
        return new double[] {cx, cy, Math.hypot(ax-cx, ay-cy)};
    }

    private static double[] circumcircle(double ax, double ay, double bx, double by, double cx, double cy) {
        double bax = bx-ax, bay = by-ay;
        double cax = cx-ax, cay = cy-ay;
        // Twice the cross product of b-a and c-a; zero when the three points are collinear or two
        // coincide.
        double d = 2*(bax*cay - bay*cax);
        if(d == 0) {
            // Collinear: the two points farthest apart span the circle.
            double[] ab = diameter(ax, ay, bx, by);
            double[] ac = diameter(ax, ay, cx, cy);
            double[] bc = diameter(bx, by, cx, cy);
            // On ties, ab is kept over ac and best over bc.
            double[] best = ab[2] >= ac[2] ? ab : ac;
            return best[2] >= bc[2] ? best : bc;
        }
        double b2 = bax*bax + bay*bay;
        double c2 = cax*cax + cay*cay;
        // Centre relative to a. For a=(0,0), b=(2,0), c=(0,2): d=8 and b2=c2=4, so u=(1,1) and
        // radius √2.
        double ux = (cay*b2 - bay*c2)/d;
        double uy = (bax*c2 - cax*b2)/d;
        return new double[] {ax+ux, ay+uy, Math.hypot(ux, uy)};
    }
}
