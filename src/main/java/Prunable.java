/**
 * A single check, isDead, for objects that can report that they are finished.
 */
public interface Prunable {
	boolean isDead();
}
