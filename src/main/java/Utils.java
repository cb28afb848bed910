/*
 * Provides static helpers for geometry, angles, randomness, colors and image building used across
 * the game. Distance checks compare squared values to avoid a square root. The intersection
 * methods build on lineToLine and accept a Point2D to refill instead of allocating a new one. The
 * angle-comparison helpers work in radians and first pass values through normalizeAngle, which
 * puts them in [0, TAU). Color helpers treat ints as packed 0xAARRGGBB values, and the drawing
 * helpers that change a Graphics2D composite put it back afterward.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Random;

import javax.naming.OperationNotSupportedException;

final class Utils {

	public static final double PI = Math.PI;

	public static final double TAU = Math.PI * 2;

	public static final Random rng = new Random();

	public static final AffineTransform identity = new AffineTransform();

	/**
	 * Throws so the class cannot be instantiated, even through reflection.
	 */
	private Utils() throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}

	public static boolean withinRange(Point2D p1, Point2D p2, double range) {
		return withinRange(p1.getX(), p1.getY(), p2.getX(), p2.getY(), range);
	}

	/**
	 * Compares squared distance with range squared to avoid a square root; a point exactly at
	 * range counts as within.
	 */
	public static boolean withinRange(double x1, double y1, double x2, double y2, double range) {
		if (distance2(x1, y1, x2, y2) <= range * range)
			return true;
		else
			return false;
	}

	public static boolean withinRange(int x1, int y1, int x2, int y2, int range) {
		if (distance2(x1, y1, x2, y2) <= range * range)
			return true;
		else
			return false;
	}

	public static double distance2(double x1, double y1, double x2, double y2) {
		final double xDiff = x2 - x1;
		final double yDiff = y2 - y1;
		return xDiff * xDiff + yDiff * yDiff;
	}

	public static int distance2(int x1, int y1, int x2, int y2) {
		final int xDiff = x2 - x1;
		final int yDiff = y2 - y1;
		return xDiff * xDiff + yDiff * yDiff;
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(distance2(x1, y1, x2, y2));
	}

	/**
	 * Squared length of the vector (a, b), for offsets rather than point pairs.
	 */
	public static double distance2(double a, double b) {
		return a * a + b * b;
	}

	public static double distance(double a, double b) {
		return Math.sqrt(distance2(a, b));
	}

	public static int sgn(double x) {
		if (x > 0) {
			return 1;
		} else if (x < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	public static Point2D lineToLine(Point2D a, Point2D b, Point2D c, Point2D d, Point2D result) {
		return lineToLine(a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY(), d.getX(), d.getY(), result);
	}

	/**
	 * Writes each line as A x + B y = C through its two points and solves the pair with Cramer's
	 * rule; delta is zero for parallel or coincident lines. Example: (0,0)-(1,1) and (0,2)-(2,0)
	 * give A1=1, B1=-1, C1=0, A2=-2, B2=-2, C2=-4, delta=-4, so x = -4/-4 = 1 and y = -4/-4 = 1.
	 */
	public static Point2D lineToLine(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, Point2D result) {
		double A1 = by - ay;
		double B1 = ax - bx;
		double C1 = A1 * ax + B1 * ay;

		double A2 = dy - cy;
		double B2 = cx - dx;
		double C2 = A2 * cx + B2 * cy;

		double delta = A1 * B2 - A2 * B1;

		if (delta == 0) { // lines are parallel
			return null;
		} else {
			double x = (B2 * C1 - B1 * C2) / delta;
			double y = (A1 * C2 - A2 * C1) / delta;

			// A null result gets a fresh Point2D.Double; otherwise the caller's point is
			// overwritten and returned.
			if (result == null) {
				result = new Point2D.Double();
			}
			result.setLocation(x, y);
			return result;
		}
	}

	/**
	 * Determines where, if at all, an infinite line intersects a line segment.
	 * 
	 * @param result
	 *            Reused if not null
	 */
	public static Point2D lineToLineSeg(Point2D line1, Point2D line2, Point2D seg1, Point2D seg2, Point2D result) {
		result = lineToLine(line1, line2, seg1, seg2, result);
		// if the lines are parallel
		if (result == null) {
			return null;
		}
		// if line segments aren't vertical
		if (seg1.getX() != seg2.getX()) {
			double min = Math.min(seg1.getX(), seg2.getX());
			double max = Math.max(seg1.getX(), seg2.getX());
			double x = result.getX();
			if (x >= min && x <= max) {
				return result;
			} else {
				return null;
			}
		} else { // if line segments are vertical
			double min = Math.min(seg1.getY(), seg2.getY());
			double max = Math.max(seg1.getY(), seg2.getY());
			double y = result.getY();
			if (y >= min && y <= max) {
				return result;
			} else {
				return null;
			}
		}
	}

	/**
	 * Determines where, if at all, an infinite line intersects a line segment.
	 * 
	 * @param result
	 *            Reused if not null
	 */
	public static Point2D lineToLineSeg(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy, Point2D result) {
		result = lineToLine(ax, ay, bx, by, cx, cy, dx, dy, result);
		// if the lines are parallel
		if (result == null) {
			return null;
		}
		// if line segments aren't vertical
		if (cx != dx) {
			double min = Math.min(cx, dx);
			double max = Math.max(cx, dx);
			double x = result.getX();
			if (x >= min && x <= max) {
				return result;
			} else {
				return null;
			}
		} else { // if line segments are vertical
			double min = Math.min(cy, dy);
			double max = Math.max(cy, dy);
			double y = result.getY();
			if (y >= min && y <= max) {
				return result;
			} else {
				return null;
			}
		}
	}

	public static double determinant(double x1, double y1, double x2, double y2) {
		return x1 * y2 - x2 * y1;
	}

	/**
	 * r is the projection of C onto AB as a fraction of AB (0 at A, 1 at B), and |s| times |AB| is
	 * the perpendicular distance. When r falls outside [0, 1], the segment distance goes to the
	 * nearer endpoint. Example: C=(3,4), A=(0,0), B=(2,0) gives r = 1.5, s = -2, line distance 4,
	 * and segment distance sqrt(17), about 4.12, to B.
	 */
	public static double pointToLine(double cx, double cy, double ax, double ay, double bx, double by, boolean segment) {
		final double r_numerator = (cx - ax) * (bx - ax) + (cy - ay) * (by - ay);
		final double r_denomenator = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
		final double r = r_numerator / r_denomenator;
		final double s = ((ay - cy) * (bx - ax) - (ax - cx) * (by - ay)) / r_denomenator;
		final double distanceLine = Math.abs(s) * Math.sqrt(r_denomenator);
		final double distanceSegment;
		if (r >= 0 && r <= 1) {
			distanceSegment = distanceLine;
		} else {
			final double dist1 = (cx - ax) * (cx - ax) + (cy - ay) * (cy - ay);
			final double dist2 = (cx - bx) * (cx - bx) + (cy - by) * (cy - by);
			if (dist1 < dist2) {
				distanceSegment = Math.sqrt(dist1);
			} else {
				distanceSegment = Math.sqrt(dist2);
			}
		}
		if (!segment) {
			return distanceLine;
		} else {
			return distanceSegment;
		}
	}

	/**
	 * Turns on anti-aliasing in a Graphics2D object.
	 * 
	 * @param g
	 *            Graphics2D object you want to turn anti-aliasing on.
	 */
	public static void antialias(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Sets the transparency (alpha) to the given transparency when drawing.
	 * 
	 * @param g
	 *            Graphics object you want to draw on
	 * @param alpha
	 *            Transparency, from 0 to 1
	 */
	public static void setAlpha(Graphics2D g, float alpha) {
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}

	/**
	 * Rounds to the nearest whole degree, then lifts negatives by enough multiples of 360 to be
	 * non-negative before the modulo, giving 0..359. Example: -450 degrees becomes -450 + 720 =
	 * 270.
	 */
	public static int toDegrees(double angle) {
		long n = Math.round(Math.toDegrees(angle));
		if (n < 0) {
			n += 360 * (-n / 360 + 1);
		}
		return (int) (n % 360);
	}

	/**
	 * Gives every element its own random draw and keeps the highest, so each is equally likely; d
	 * starts at -1 so the first element always takes the lead, and an empty Iterable returns null.
	 */
	public static <T> T randomFrom(Iterable<T> c) {
		double d = -1;
		T obj = null;
		for (T x : c) {
			double r = Math.random();
			if (r > d) {
				d = r;
				obj = x;
			}
		}
		return obj;
	}

	public static <T> T randomFrom(T[] arr) {
		// Scaling a value in [0, 1) by the length gives an index from 0 to length-1; an empty
		// array throws ArrayIndexOutOfBoundsException.
		return arr[(int) (Math.random() * arr.length)];
	}

	/**
	 * Move a from toward b without overshooting.
	 */
	public static double moveToward(double a, double b, double amount) {
		// Example: a = 5, b = 3, amount = 4 steps to 1, past b, so 3 is returned; when b equals a,
		// the else branch returns b for any non-negative amount.
		if (b < a) {
			a -= amount;
			if (a < b) {
				return b;
			}
			return a;
		} else {
			a += amount;
			if (a > b) {
				return b;
			}
			return a;
		}
	}

	/**
	 * Move a from toward b without overshooting.
	 */
	public static int moveToward(int a, int b, int amount) {
		if (b < a) {
			a -= amount;
			if (a < b) {
				return b;
			}
			return a;
		} else {
			a += amount;
			if (a > b) {
				return b;
			}
			return a;
		}
	}

	/**
	 * Steps amount along the shorter arc from a to b once both are in [0, TAU); the result is
	 * neither clamped at b nor normalized again. Example: a = 350 degrees, b = 10 degrees: a - b
	 * is 340 degrees, more than PI, so a grows past TAU toward b through 0.
	 */
	public static double moveAngleToward(double a, double b, double amount) {
		a = normalizeAngle(a);
		b = normalizeAngle(b);
		if (a < b) {
			if (b - a < Math.PI) {
				return a + amount;
			} else {
				return a - amount;
			}
		} else {
			if (a - b < Math.PI) {
				return a - amount;
			} else {
				return a + amount;
			}
		}
	}

	/**
	 * Get a random number in [a,b)
	 */
	public static double randBetween(double a, double b) {
		return Math.random() * (b - a) + a;
	}

	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
	}

	/**
	 * Red is forced to full while green and blue are inverted; alpha is dropped.
	 */
	public static Color invertWithRed(Color c) {
		return new Color(255, 255 - c.getGreen(), 255 - c.getBlue());
	}

	public static void drawCentered(Graphics2D g, BufferedImage img, int x, int y) {
		int w = img.getWidth();
		int h = img.getHeight();
		g.drawImage(img, x - w / 2, y - h / 2, null);
	}

	/**
	 * The composite is saved and restored so the alpha applies only to this image.
	 */
	public static void drawCenteredAlpha(Graphics2D g, BufferedImage img, int x, int y, float alpha) {
		Composite c = g.getComposite();
		setAlpha(g, alpha);
		int w = img.getWidth();
		int h = img.getHeight();
		g.drawImage(img, x - w / 2, y - h / 2, null);
		g.setComposite(c);
	}

	public static void drawAlpha(Graphics2D g, BufferedImage img, int x, int y, float alpha) {
		Composite c = g.getComposite();
		setAlpha(g, alpha);
		g.drawImage(img, x, y, null);
		g.setComposite(c);
	}

	public static Color intToColor(int c) {
		// Reads the RGB bytes of a packed 0xAARRGGBB int; the top byte is ignored, so the Color is
		// opaque.
		int r = c >> 16 & 0x000000FF;
		int g = c >> 8 & 0x000000FF;
		int b = c & 0x000000FF;
		return new Color(r, g, b);
	}

	public static Color intToColorA(int c) {
		int a = c >> 24 & 0x000000FF;
		int r = c >> 16 & 0x000000FF;
		int g = c >> 8 & 0x000000FF;
		int b = c & 0x000000FF;
		return new Color(r, g, b, a);
	}

	public static int colorToInt(Color c) {
		int a = c.getAlpha();
		int r = c.getRed();
		int b = c.getBlue();
		int g = c.getGreen();
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static int invertColor(int c) {
		// The arithmetic shift leaves sign bits above the alpha byte, but shifting back by 24
		// discards them, so alpha passes through unchanged while only RGB is inverted.
		int a = c >> 24;
		int r = c >> 16 & 0x000000FF;
		int g = c >> 8 & 0x000000FF;
		int b = c & 0x000000FF;
		r = 255 - r;
		g = 255 - g;
		b = 255 - b;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static Color invertColor(Color c) {
		// Going through intToColor drops alpha, so the inverted Color is always opaque.
		return intToColor(invertColor(colorToInt(c)));
	}

	public static void drawCircle(Graphics2D g, int x, int y, int r) {
		g.fillOval(x - r, y - r, r * 2, r * 2);
	}

	public static Color changeAlpha(Color c, int a) {
		// Negative alpha is clamped to 0; values above 255 go to Color, which rejects them with
		// IllegalArgumentException.
		if (a < 0) {
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
		} else {
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
		}
	}

	public static Color darken(Color c, int a) {
		// Scales each channel by a/255, so a = 128 turns red 200 into 100; alpha is dropped.
		float f = a / 255f;
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
	}

	public static double normalizeAngle(double a) {
		// Java's % keeps the sign of a, so a negative remainder is shifted up by TAU; for example,
		// -1 becomes about 5.28.
		a %= TAU;
		if (a < 0) {
			a += TAU;
		}
		return a;
	}

	public static double angleDist(double a, double b) {
		a = normalizeAngle(a);
		b = normalizeAngle(b);
		// After normalizing, a raw gap over PI means the short way wraps through 0: 350 and 10
		// degrees give 340, reported as 20.
		double d = Math.abs(a - b);
		if (d > Math.PI) {
			return TAU - d;
		} else {
			return d;
		}
	}

	public static BufferedImage createFade(int s, Color c) {
		return createFade(s, c, changeAlpha(c, 0));
	}

	/**
	 * Fills a circle inscribed in an s-by-s image with a radial gradient from c1 at the center to
	 * c2 at the rim; the one-color overload uses c with alpha 0 as c2, so the blob fades out.
	 */
	public static BufferedImage createFade(int s, Color c1, Color c2) {
		BufferedImage img = Main.createImage(s, s);
		Graphics2D g = img.createGraphics();
		float r = s / 2f;
		g.setPaint(new RadialGradientPaint(r, r, r, new float[] { 0, 1 }, new Color[] { c1, c2 }));
		int ir = (int) r;
		drawCircle(g, ir, ir, ir);
		g.dispose();
		return img;
	}

	public static void drawImageCentered(Graphics g, BufferedImage img, int x, int y) {
		g.drawImage(img, x - img.getWidth() / 2, y - img.getHeight() / 2, null);
	}

	public static CollisionPolygon makeShape(int s, int r) {
		double inc = TAU / s;
		// Starting half a step below the x axis places the first two vertices symmetric about it,
		// so the edge between them is vertical. For example, s = 4 gives vertices at -45, 45, 135
		// and 225 degrees, an axis-aligned square.
		double angle = -inc / 2;
		int[] x = new int[s];
		int[] y = new int[s];
		for (int i = 0; i < s; i++) {
			x[i] = (int) (Math.cos(angle) * r);
			y[i] = (int) (Math.sin(angle) * r);
			angle += inc;
		}
		return new CollisionPolygon(x, y);
	}

	public static BufferedImage makeImageFromShape(int w, int h, int[] xpts, int[] ypts, Color outline, Color fill) {
		return makeImageFromShape(w, h, xpts, ypts, outline, fill, 1);
	}

	public static BufferedImage makeImageFromShape(int w, int h, int[] xpts, int[] ypts, Color outline, Color fill, double scale) {
		// Scaled points go into copies so the caller's arrays are left as they were; values are
		// truncated to int.
		if (scale != 1) {
			xpts = Arrays.copyOf(xpts, xpts.length);
			ypts = Arrays.copyOf(ypts, ypts.length);
			for (int i = 0; i < xpts.length; i++) {
				xpts[i] = (int) (xpts[i] * scale);
				ypts[i] = (int) (ypts[i] * scale);
			}
		}
		// One pixel larger than w by h so points at coordinate w or h still fall inside the image;
		// the fill is painted before the outline so the outline stays on top.
		BufferedImage img = new BufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Polygon p = new Polygon(xpts, ypts, xpts.length);
		if (fill != null) {
			g.setColor(fill);
			g.fill(p);
		}
		if (outline != null) {
			g.setColor(outline);
			g.draw(p);
		}
		g.dispose();
		return img;
	}

	public static Rectangle expandRect(int x, int y, int w, int h, int ex) {
		// Grows the rectangle by ex on every side: (10, 10, 20, 20) with ex = 5 becomes (5, 5, 30,
		// 30).
		return new Rectangle(x - ex, y - ex, w + ex * 2, h + ex * 2);
	}

	public static Rectangle expandRect(Rectangle r, int ex) {
		return Utils.expandRect(r.x, r.y, r.width, r.height, ex);
	}

}
