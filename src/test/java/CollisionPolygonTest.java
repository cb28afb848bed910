/*
 * Checks CollisionPolygon's two tests on squares placed by translations: polygon against polygon,
 * where crossing edges or one shape wholly inside the other both count, and polygon against a
 * circle.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

class CollisionPolygonTest {
	private static CollisionPolygon square(int half) {
		return new CollisionPolygon(new int[] {-half, half, half, -half}, new int[] {-half, -half, half, half});
	}

	private static AffineTransform at(double x, double y) {
		return AffineTransform.getTranslateInstance(x, y);
	}

	@Test
	void shapesCollideWhenEdgesCrossOrOneHoldsTheOther() {
		CollisionPolygon big = square(50), small = square(5);
		assertTrue(big.collides(small, at(0, 0), at(50, 50)), "crossing edges");
		// The small square at (10, 10) spans 5 to 15, wholly inside -50 to 50, so no edges cross
		// and only containment can report this hit.
		assertTrue(big.collides(small, at(0, 0), at(10, 10)), "small inside big");
		assertTrue(small.collides(big, at(10, 10), at(0, 0)), "big around small");
		assertFalse(big.collides(small, at(0, 0), at(60, 0)), "apart");
	}

	@Test
	void aCircleCollidesWhenItReachesAnEdge() {
		CollisionPolygon shape = square(50);
		// Square edge at x=50: a circle at 60 with radius 11 reaches 49 and crosses it, while
		// radius 9 stops at 51.
		assertTrue(shape.collidesCircle(60, 0, 11, at(0, 0), at(0, 0)));
		assertFalse(shape.collidesCircle(60, 0, 9, at(0, 0), at(0, 0)));
	}
}
