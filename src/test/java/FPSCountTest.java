/*
 * Tests the queue behind the FPS counter, which grows, wraps and then drops inserts, and checks
 * that the counter draws its rate only once its first timing window has passed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class FPSCountTest {
	@Test
	void queueWrapsAroundAndDropsInsertsWhenFull() {
		Queue q = new Queue(3);
		for(int i = 1; i <= 8; i++) q.insert(i);
		// Eight inserts into a queue made with 3 end at capacity 10, the size it is then held to.
		assertEquals(10, q.capacity());
		for(int i = 0; i < 6; i++) q.remove();
		// Two items are left after the removes, and eight more fill all ten slots from a head
		// moved along the array.
		for(int i = 9; i <= 16; i++) q.insert(i);
		assertEquals("[7,8,9,10,11,12,13,14,15,16]", q.toString());
		q.insert(17);
		assertEquals(10, q.size());
		assertEquals(7, q.peek());
		for(int i = 0; i < 10; i++) q.remove();
		assertTrue(q.empty());
		// An empty queue answers remove with -1.
		assertEquals(-1, q.remove());
	}

	private static boolean drawsSomething(FPSCount counter) {
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		counter.hit(g, Color.white, new Font("Dialog", Font.PLAIN, 13));
		g.dispose();
		for(int x = 0; x < img.getWidth(); x++) {
			for(int y = 0; y < img.getHeight(); y++) {
				if((img.getRGB(x, y) & 0xffffff) != 0) return true;
			}
		}
		return false;
	}

	@Test
	void showsTheRateOnlyAfterItsFirstWindow() {
		FPSCount counter = new FPSCount();
		assertEquals(false, drawsSomething(counter));
		// Moving start back by more than FPSCount.time makes the first window look over without
		// waiting.
		counter.start -= FPSCount.time + 1;
		assertEquals(true, drawsSomething(counter));
	}
}
