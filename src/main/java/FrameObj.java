/**
 * An object that is updated every frame.
 */
public interface FrameObj extends Prunable {
    /** Tell the object to prepare the next frame. */
    public void nextFrame();
}
