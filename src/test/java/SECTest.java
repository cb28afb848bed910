/*
 * Checks SEC.smallestEnclosingCircle, which returns the centre x, centre y and radius of the
 * smallest circle around the first n points. One test checks seeded random sets for containment
 * and for at least two points on the circle. Two others check exact answers for fixed sets.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import sec.SEC;

class SECTest {
	@Test
	void holdsEveryPointAndTouchesTheSetOnItsBoundary() {
		Random random = new Random(7);
		for(int round = 0; round < 200; round++) {
			int n = 2 + random.nextInt(7);
			// The arrays hold three more random points than n, and only the first n are checked,
			// so the call has to honour n rather than the array length.
			int[] x = new int[n + 3], y = new int[n + 3];
			for(int i = 0; i < x.length; i++) {
				x[i] = random.nextInt(400) - 200;
				y[i] = random.nextInt(400) - 200;
			}
			double[] c = SEC.smallestEnclosingCircle(x, y, n);
			int onBoundary = 0;
			for(int i = 0; i < n; i++) {
				double d = Math.hypot(x[i] - c[0], y[i] - c[1]);
				assertTrue(d <= c[2] + 1e-6, "point " + i + " outside");
				if(d > c[2] - 1e-6) onBoundary++;
			}
			// A smallest circle is fixed by two or three points on it.
			assertTrue(onBoundary >= 2);
		}
	}

	@Test
	void twoPointsGiveTheirMidpointAndHalfTheirDistance() {
		// (0,0) and (13,0) give the centre (6.5,0) and the radius 13/2 = 6.5.
		assertArrayEquals(new double[] {6.5, 0, 6.5},
				SEC.smallestEnclosingCircle(new int[] {0, 13}, new int[] {0, 0}, 2), 1e-9);
	}

	@Test
	void anObtuseTriangleGivesItsLongestSide() {
		// The angle at (0,2) is obtuse, so the circle on the longest side, with centre (0,0) and
		// radius 10, already holds that point.
		double[] c = SEC.smallestEnclosingCircle(new int[] {-10, 10, 0}, new int[] {0, 0, 2}, 3);
		assertArrayEquals(new double[] {0, 0, 10}, c, 1e-9);
		// The circle with centre (3,0) and radius 3 passes through (0,0), (6,0) and (3,3), and
		// (3,1) lies inside it.
		assertEquals(3, SEC.smallestEnclosingCircle(new int[] {0, 6, 3, 3}, new int[] {0, 0, 3, 1}, 4)[2], 1e-9);
	}
}
