import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import sec.SEC;

/**
 * A (Java) Polygon that can quickly tell if it has collided with another.
 */
class CollisionPolygon extends Polygon {
    private static final AffineTransform IDENTITY = new AffineTransform();

    /* Centre of the smallest circle that encloses this polygon. */
    public final Point2D centre;
    /* Smallest radius of circle that encloses this polygon. */
    public final double radius;

    // Kinda hacky fast way of transforming points efficiently.
    private float[] points;
    /**
     * Two buffers let two shapes cached under different transforms be compared without overwriting
     * each other; collides uses buffer1 for this shape and buffer2 for the other, so colliding a
     * polygon with itself still has separate copies.
     */
    private double[] buffer1;
    private double[] buffer2;

    /**
     * Construct a polygon with the given x and y coordinates.
     * x and y must be identical in length.
     * Points must be in clockwise or anti-clockwise order or else you'll get undefined results.
     */
    public CollisionPolygon(int[] x, int[] y) {
        super(x, y, x.length);
        assert x.length == y.length;

        int len = x.length;

        // Calculate bounding circle.
        double[] circle = SEC.smallestEnclosingCircle(x, y, len);
        this.centre = new Point2D.Double(circle[0], circle[1]);
        this.radius = circle[2];

        this.points = new float[len*2];
        this.buffer1 = new double[len*2];
        this.buffer2 = new double[len*2];

        for(int i=0; i<len; ++i) {
            points[i*2] = x[i];
            points[i*2+1] = y[i];
        }
    }

    // People commonly transform the same thing twice
    // so just check to see if it's the same transform once
    // and return the previous transform.
    private AffineTransform oldCentreT = null;
    private Point2D oldCentre = new Point2D.Double();
    /**
     * Returns a shared mutable point that the next call with another transform overwrites; callers
     * must not keep it.
     */
    private Point2D transformCentre(AffineTransform t) {
        if(t.equals(oldCentreT)) {
            return oldCentre;
        }
        t.transform(centre, oldCentre);
        // The transform is copied so a caller changing its own object afterwards cannot make the
        // cache look valid.
        oldCentreT = new AffineTransform(t);
        return oldCentre;
    }

    private AffineTransform oldT1 = null;
    private void transformPoints1(AffineTransform t) {
        if(t.equals(oldT1)) {
            return;
        }
        t.transform(points, 0, buffer1, 0, points.length/2);
        oldT1 = new AffineTransform(t);
    }

    private AffineTransform oldT2 = null;
    private void transformPoints2(AffineTransform t) {
        if(t.equals(oldT2)) {
            return;
        }
        t.transform(points, 0, buffer2, 0, points.length/2);
        oldT2 = new AffineTransform(t);
    }

    public boolean collides(CollisionPolygon other) {
        return collides(other, IDENTITY, IDENTITY);
    }

    public boolean collidesCircle(int x, int y, int r) {
        return collidesCircle(x, y, r, IDENTITY, IDENTITY);
    }

    /**
     * A cheap bounding-circle test runs first; edge tests only happen when the circles overlap.
     */
    public boolean collides(CollisionPolygon other, AffineTransform at1, AffineTransform at2) {
        Point2D ca = transformCentre(at1);
        Point2D cb = other.transformCentre(at2);
        if(!Utils.withinRange(ca, cb, radius+other.radius)) {
            return false;
        }
        transformPoints1(at1);
        other.transformPoints2(at2);
        double[] a = buffer1;
        double[] b = other.buffer2;
        if(!(a.length == 0 || b.length == 0)) {
            // Check to see if any of the lines intersect.
            // O(n^2) in the number of points.
            for(int i=0; i<a.length; i+=2) {
                // Index 0 pairs with the last vertex so the closing edge of the polygon is also
                // tested.
                double ax = i==0? a[a.length-2] : a[i-2];
                double ay = i==0? a[a.length-1] : a[i-1];
                double bx = a[i];
                double by = a[i+1];
                // skip if degenerate
                if(ax == bx && ay == by) {
                    continue;
                }
                for(int j=0; j<b.length; j+=2) {
                    double cx = j==0? b[b.length-2] : b[j-2];
                    double cy = j==0? b[b.length-1] : b[j-1];
                    double dx = b[j];
                    double dy = b[j+1];
                    // skip if degenerate
                    if(cx == dx && cy == dy) {
                        continue;
                    }
                    double bax = bx-ax;
                    double bay = by-ay;
                    double cdx = cx-dx;
                    double cdy = cy-dy;
                    double cax = cx-ax;
                    double cay = cy-ay;
                    double det = Utils.determinant(bax, bay, cdx, cdy);
                    // if it is zero then there may be intersection but usually doesn't matter.
                    // Just treat it like no intersection for simplicity.
                    if(det != 0) {
                        // Cramer's rule: td and ud are the positions along each segment, and both
                        // in [0,1] means the segments cross.
                        double t = Utils.determinant(cax, cay, cdx, cdy);
                        double u = Utils.determinant(bax, bay, cax, cay);
                        double td = t/det;
                        double ud = u/det;
                        // The segments intersect if we're within range,
                        // otherwise same line just not intersecting segments.
                        if(td >= 0 && td <= 1 && ud >= 0 && ud <= 1) {
                            return true;
                        }
                    }
                }
            }
            // No edges crossing can still mean one polygon lies wholly inside the other, so one
            // vertex of each is tested against the other.
            if(pointInPolygon(a[0], a[1], b)) {
                return true;
            }
            if (pointInPolygon(b[0], b[1], a)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Even-odd ray cast to the left of the point: an odd count of edges crossed means inside.
     */
    private static boolean pointInPolygon(double x, double y, double[] p) {
        int count = 0;
        for(int i=0; i<p.length; i+=2) {
            double ax = i==0? p[p.length-2] : p[i-2];
            double ay = i==0? p[p.length-1] : p[i-1];
            double bx = p[i];
            double by = p[i+1];
            // The half-open test counts a vertex lying exactly on the ray once, and it skips
            // horizontal edges, so yDist is never zero.
            boolean yDiff = (ay <= y) ^ (by <= y);
            if(yDiff) {
                double yDist = by-ay;
                double n = (y-ay)/yDist;
                double intersection = ax+(bx-ax)*n;
                if(intersection < x) {
                    ++count;
                }
            }
        }
        if(count%2 == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean collidesCircle(int x, int y, int r, AffineTransform at1, AffineTransform at2) {
        // Skip points if none.
        if(points.length == 0) {
            return false;
        }

        Point2D ca = transformCentre(at1);
        // Only the centre is transformed, so a scale in at2 does not scale r.
        Point2D cb = at2.transform(new Point2D.Double(x, y), null);
        double px = cb.getX();
        double py = cb.getY();
        if(!Utils.withinRange(ca, cb, radius+r)) {
            return false;
        }
        transformPoints1(at1);
        double[] a = buffer1;
        for(int i=0; i<a.length; i+=2) {
            double ax = i==0? a[a.length-2] : a[i-2];
            double ay = i==0? a[a.length-1] : a[i-1];
            double bx = a[i];
            double by = a[i+1];
            // skip if point
            if(ax == bx && ay == by) {
                continue;
            }
            // Edges only, so a circle wholly inside the polygon and clear of every edge is not
            // reported as colliding.
            if(Utils.pointToLine(px, py, ax, ay, bx, by, true) < r) {
                return true;
            }
        }
        return false;
    }
}
